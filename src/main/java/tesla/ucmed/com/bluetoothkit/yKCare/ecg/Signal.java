package tesla.ucmed.com.bluetoothkit.yKCare.ecg;

/**
 * The samples of one lead.
 */
public class Signal {
    public LeadType leadType;
    /** Index of the first sample within the recording. */
    public int start;
    /** Number of samples. */
    public int length;
    public short[] data;
}
