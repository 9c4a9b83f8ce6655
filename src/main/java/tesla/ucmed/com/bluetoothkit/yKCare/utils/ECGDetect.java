package tesla.ucmed.com.bluetoothkit.yKCare.utils;

import java.util.ArrayList;

import tesla.ucmed.com.bluetoothkit.yKCare.ECGDetect.ECGModel;

/**
 * QRS detector in the manner of Pan and Tompkins: smoothing (25 ms), five-point derivative,
 * squaring and 150 ms moving-window integration; every peak of the integrated signal above an
 * adaptive threshold (noise level + a quarter of the distance to the signal level, both learnt
 * from the first two seconds and then from each peak) is a beat, and a higher peak within the
 * 200 ms refractory period replaces the beat before it.
 * <p>
 * The QRS of a beat spans the outermost samples within 120 ms of it whose slope reaches a fifth
 * of the beat's largest slope; beats whose 120 ms reach leaves the block are left out, so that
 * the caller can carry them to the next block. Rule: a beat is abnormal when its QRS lasts longer
 * than 120 ms.
 */
public class ECGDetect {
    static final int MAX_QRS_MS = 120;

    /** Returns the beats in sample order, or null when there are none. */
    public ArrayList<ECGModel> detect(double[] samples, int sampleRate) {
        int n = samples.length;
        double[] smooth = movingMean(samples, sampleRate * 25 / 1000);
        double[] slope = new double[n];
        double[] energy = new double[n];
        for (int i = 2; i < n - 2; i++) {
            slope[i] = (2 * smooth[i + 1] + smooth[i + 2] - 2 * smooth[i - 1] - smooth[i - 2]) / 8;
            energy[i] = slope[i] * slope[i];
        }
        double[] integrated = movingMean(energy, sampleRate * 150 / 1000);

        int learn = Math.min(n, 2 * sampleRate);
        double max = 0;
        double sum = 0;
        for (int i = 0; i < learn; i++) {
            max = Math.max(max, integrated[i]);
            sum += integrated[i];
        }
        double signalLevel = max / 3;
        double noiseLevel = learn == 0 ? 0 : sum / learn / 2;
        double threshold = signalLevel;
        int refractory = sampleRate / 5;

        ArrayList<Integer> peaks = new ArrayList<Integer>();
        for (int i = 1; i < n - 1; i++) {
            double h = integrated[i];
            if (h <= integrated[i - 1] || h < integrated[i + 1]) {
                continue;
            }
            int last = peaks.isEmpty() ? -1 : peaks.get(peaks.size() - 1);
            if (last >= 0 && i - last < refractory) {
                if (h > integrated[last]) {
                    peaks.set(peaks.size() - 1, i);
                }
                continue;
            }
            if (h >= threshold) {
                peaks.add(i);
                signalLevel = 0.125 * h + 0.875 * signalLevel;
            } else {
                noiseLevel = 0.125 * h + 0.875 * noiseLevel;
            }
            threshold = noiseLevel + 0.25 * (signalLevel - noiseLevel);
        }

        int reach = sampleRate * 120 / 1000;
        ArrayList<ECGModel> beats = new ArrayList<ECGModel>();
        for (int p : peaks) {
            if (p - reach < 0 || p + reach >= n) {
                continue;
            }
            double maxSlope = 0;
            for (int i = p - reach; i <= p + reach; i++) {
                maxSlope = Math.max(maxSlope, Math.abs(slope[i]));
            }
            int onset = p - reach;
            while (Math.abs(slope[onset]) < maxSlope / 5) {
                onset++;
            }
            int end = p + reach;
            while (Math.abs(slope[end]) < maxSlope / 5) {
                end--;
            }
            ECGModel beat = new ECGModel();
            beat.peakIndex = onset;
            for (int i = onset; i <= end; i++) {
                if (Math.abs(smooth[i] - smooth[onset]) > Math.abs(smooth[beat.peakIndex] - smooth[onset])) {
                    beat.peakIndex = i;
                }
            }
            beat.endIndex = end;
            beat.abnormal = (end - onset + 1) * 1000 > MAX_QRS_MS * sampleRate;
            beats.add(beat);
        }
        return beats.isEmpty() ? null : beats;
    }

    /** Mean over the window of width samples centred on each sample, cut at the ends. */
    private static double[] movingMean(double[] x, int width) {
        int half = width / 2;
        double[] out = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            int from = Math.max(0, i - half);
            int to = Math.min(x.length - 1, i + half);
            double sum = 0;
            for (int j = from; j <= to; j++) {
                sum += x[j];
            }
            out[i] = sum / (to - from + 1);
        }
        return out;
    }
}
