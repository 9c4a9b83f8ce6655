package tesla.ucmed.com.bluetoothkit.yKCare.soap;

/**
 * Blood pressure reading in mmHg.
 */
public class TelemonitorBphTb {
    public int systolic;
    public int diastolic;
}
