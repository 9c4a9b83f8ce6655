package tesla.ucmed.com.bluetoothkit.yKCare.ecg;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The leads of one recording with their common sample rate and resolution.
 */
public class Signals {
    /** Scale of one sample unit (device units per sample step). */
    public double resolution;
    /** Samples per second. */
    public int sampleRate;
    public Signal[] channels;

    /** Allocates room for count channels. */
    public void setChannelCount(byte count) {
        channels = new Signal[count];
    }

    /**
     * Writes big-endian (DataOutputStream): byte channel count, double resolution, int sample rate,
     * then per channel: byte lead ordinal, int start, int length and length shorts of samples.
     */
    public static void write(Signals signals, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeByte(signals.channels.length);
        data.writeDouble(signals.resolution);
        data.writeInt(signals.sampleRate);
        for (Signal signal : signals.channels) {
            data.writeByte(signal.leadType.ordinal());
            data.writeInt(signal.start);
            data.writeInt(signal.length);
            for (int i = 0; i < signal.length; i++) {
                data.writeShort(signal.data[i]);
            }
        }
        data.flush();
    }
}
