package tesla.ucmed.com.bluetoothkit.yKCare.ECGDetect;

/**
 * One detected beat; indexes count samples of the block given to the detector.
 */
public class ECGModel {
    public boolean abnormal;
    /** Index of the R wave (the largest deflection of the QRS). */
    public int peakIndex;
    /** Index of the last sample of the QRS complex. */
    public int endIndex;
}
