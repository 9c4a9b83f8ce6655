package tesla.ucmed.com.bluetoothkit.yKCare.ecg;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Measurements over a whole recording.
 */
public class GlobalMeasurements {
    private char heartRate;

    public void setHeartRate(char heartRate) {
        this.heartRate = heartRate;
    }

    /** Beats per minute. */
    public char getHeartRate() {
        return heartRate;
    }

    /** Writes the heart rate as one big-endian unsigned short (DataOutputStream.writeChar). */
    public static void write(GlobalMeasurements meas, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeChar(meas.heartRate);
        data.flush();
    }
}
