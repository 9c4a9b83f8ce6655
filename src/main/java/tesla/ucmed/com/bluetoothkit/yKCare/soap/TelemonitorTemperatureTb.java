package tesla.ucmed.com.bluetoothkit.yKCare.soap;

/**
 * Body temperature reading in degrees Celsius.
 */
public class TelemonitorTemperatureTb {
    public double temperature;
}
