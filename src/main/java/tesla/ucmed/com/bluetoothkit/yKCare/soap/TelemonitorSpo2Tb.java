package tesla.ucmed.com.bluetoothkit.yKCare.soap;

/**
 * Blood oxygen reading: saturation in percent, pulse rate per minute.
 */
public class TelemonitorSpo2Tb {
    public int spo2;
    public int heartRate;
}
