package tesla.ucmed.com.bluetoothkit.yKCare.soap;

/**
 * One ECG record (normally 10 seconds) as stored and uploaded to the telemonitor server. Interval
 * values of 29999 mean "not measured".
 */
public class TelemonitorEcgTb {
    public String userId;
    /** Mean heart rate over the record, beats per minute. */
    public int heartRate;
    public int prInterval;
    public int qrsDuration;
    public int qtInterval;
    public int qtcInterval;
    /** P, QRS and T axes in degrees, space separated; 999 means "not measured". */
    public String axes;
    public int channelCount;
    public String deviceId;
    /** Global measurements followed by the signals (see GlobalMeasurements.write, Signals.write). */
    public byte[] content;
    /** Start of the record, ms since the epoch. */
    public long measureTime;
    /** Length of the record in ms. */
    public int duration;
    /** 0 normal, 2 fast, 3 slow, 4 pause, 5 premature or abnormal beat, 50 no usable beats, 99 event. */
    public int ecgType;
    /** 0 not queued, 1 queued for upload, 2 uploaded. */
    public int uploadState;
}
