/*
 * Analyses ECG records on a background thread. enqueue saves each record and queues it with its
 * signals, and the thread from start takes them oldest first. analyze runs beat detection on
 * channel 0, carries leftover samples into the next block, and sets ecgType on the record for
 * abnormal rhythms. It then hands records to the uploader depending on GlobalData flags. Queue and
 * sample state are changed only while holding the detector monitor, on which the thread, enqueue
 * and stop all synchronize.
 */
package tesla.ucmed.com.bluetoothkit.yKCare;

import java.util.ArrayList;
import java.util.Collections;

import tesla.ucmed.com.bluetoothkit.yKCare.ECGDetect.ECGModel;
import tesla.ucmed.com.bluetoothkit.yKCare.ecg.Signals;
import tesla.ucmed.com.bluetoothkit.yKCare.soap.TelemonitorEcgTb;
import tesla.ucmed.com.bluetoothkit.yKCare.utils.ECGDetect;

public class ECGAnalysis {
    /**
     * Limits used by analyze: heart rates in beats per minute, and the longest allowed beat gap in
     * seconds.
     */
    static int maxHeartRate = 120;
    static int minHeartRate = 50;
    static int minBeatInterval = 2;
    private TelemonitorEcgTb currentEcg = null;
    private Signals signals = null;
    // Records and their signals waiting for the thread, oldest first
    private final ArrayList<TelemonitorEcgTb> ecgQueue = new ArrayList<TelemonitorEcgTb>();
    private final ArrayList<Signals> signalsQueue = new ArrayList<Signals>();
    // Samples after the last detected beat, carried over to the next block
    private double[] pendingSamples = null;
    boolean running = false;
    /**
     * measureTime of the last abnormal record; enqueue uploads records that fall within
     * saveSeconds after it.
     */
    private long lastTime = 0;
    ECGDetect detector = new ECGDetect();

    final void analyze() {
        boolean abnormal = false;

        int frequency = signals.sampleRate;
        int sampleNumber = signals.channels[0].data.length;
        // The leftover of the previous block goes in front, so a beat split across two blocks can
        // be detected whole; for example 200 leftover plus 2500 new samples gives 2700.
        if (pendingSamples != null)
            sampleNumber += pendingSamples.length;

        double[] samples = new double[sampleNumber];
        int offset = 0;
        if (pendingSamples != null) {
            offset = pendingSamples.length;
            System.arraycopy(pendingSamples, 0, samples, 0, offset);
        }

        for (int i = 0; i < signals.channels[0].data.length; i++)
        {
            samples[offset + i] = signals.channels[0].data[i];
        }

        ArrayList<ECGModel> beats = detector.detect(samples, frequency);
        if (beats != null) {
            for (ECGModel beat : beats) {
                if (beat.abnormal) {
                    abnormal = true;
                    currentEcg.ecgType = 5;
                }
            }
            // Samples after the last beat's end plus 10 are kept for the next block, and an
            // endIndex of 0 counts as the whole buffer used. For example, sampleNumber 2700 and
            // endIndex 2600 give offset 2610, so 90 samples are kept.
            offset = beats.get(beats.size() - 1).endIndex;
            if (offset == 0)
                offset = sampleNumber;
            offset = offset + 10;
            if (offset >= sampleNumber)
                pendingSamples = null;
            else {
                pendingSamples = new double[sampleNumber - offset];
                System.arraycopy(samples, offset, pendingSamples, 0, sampleNumber - offset);
            }
        } else
        {
            abnormal = true;
            currentEcg.ecgType = 50;
            pendingSamples = null;
        }
        // Intervals are peak to peak in samples and n is their integer mean. Intervals are checked
        // in order and the first match sets ecgType: at least 1.5n gives 4, at most 0.75n gives 5,
        // a rate of 120 or more gives 2, 50 or less gives 3, and a gap of 2 s or more gives 50.
        // For example, at 250 Hz with n = 200, an interval of 100 is at most 150, giving 5.
        if (!abnormal) {
            int intervalCount = beats.size() - 1;
            if (intervalCount > 0)
            {
                int[] intervals = new int[intervalCount];
                int n = 0;
                for (int i = 0; i < intervalCount; i++) {
                    intervals[i] = beats.get(i + 1).peakIndex - beats.get(i).peakIndex;
                    n+= intervals[i];
                }
                n /= intervalCount;
                for (int i = 0; i < intervalCount; i++) {
                    // Integer arithmetic: at 250 Hz an interval of 200 gives 75 bpm and 800 ms.
                    int heartRate = frequency * 60 / intervals[i];
                    int beatInterval = intervals[i] * 1000 / frequency;
                    if (intervals[i] >= 1.5 * n) {
                        currentEcg.ecgType = 4;
                        abnormal = true;
                        break;
                    }else if (intervals[i] <= 0.75 * n)
                    {
                        currentEcg.ecgType = 5;
                        abnormal = true;
                        break;
                    }
                    else if (heartRate >= maxHeartRate) {
                        currentEcg.ecgType = 2;
                        abnormal = true;
                        break;
                    } else if ( heartRate <= minHeartRate) {
                        currentEcg.ecgType = 3;
                        abnormal = true;
                        break;
                    } else if ( beatInterval >= minBeatInterval * 1000) {
                        currentEcg.ecgType = 50;
                        abnormal = true;
                        break;
                    }
                }
            }
        }
        if ( !abnormal) {
            // Minimum expected beat count for the record's duration in ms. For example, 10000 ms
            // at 50 bpm gives 8. beats is non-null here, because a null result already
            // set abnormal.
            int minHeart = currentEcg.duration * minHeartRate / (60 * 1000);
            if ( beats.size() < minHeart) {
                abnormal = true;
                currentEcg.ecgType = 50;
            }
        }
        if (beats != null) {
            beats.clear();
            beats.trimToSize();
        }

        // With uploadAll set or analysis disabled, each record not yet uploaded is queued with
        // flag true and marked state 1. Otherwise only an abnormal record causes uploads, together
        // with earlier stored records, and these are added with flag false and then flushed.
        if (GlobalData.getInstance().uploadAll) {
            if (currentEcg.uploadState == 0) {
                GlobalData.getInstance().uploader.add(1, currentEcg, true);
                currentEcg.uploadState = 1;
            }
        } else if (!GlobalData.getInstance().analysisEnabled) {
            if (currentEcg.uploadState == 0) {
                GlobalData.getInstance().uploader.add(1, currentEcg, true);
                currentEcg.uploadState = 1;
            }
        }
        else {
            if (abnormal) {
                lastTime = currentEcg.measureTime;
                TelemonitorEcgTb ecg = this.currentEcg;

                // Also keep the records preceding the abnormal one
                ArrayList<TelemonitorEcgTb> relatedEcgs = new ArrayList<TelemonitorEcgTb>();
                relatedEcgs.add(ecg);
                // For example, saveSeconds 30 gives up to 3 earlier records, found one by one with
                // findPrevious; the search stops early when none is left.
                int saveNum = GlobalData.getInstance().saveSeconds / 10;
                while (saveNum > 0) {
                    TelemonitorEcgTb temp = GlobalData.getInstance().ecgStore.findPrevious(ecg.userId, ecg.measureTime, true);
                    if (temp == null)
                        break;
                    ecg = temp;
                    relatedEcgs.add(ecg);
                    saveNum--;
                }

                boolean modified = false;
                // Reversed so the uploader receives the records oldest first; uploadState is not
                // changed here.
                Collections.reverse(relatedEcgs);
                for (int i = 0; i < relatedEcgs.size(); i++) {
                    TelemonitorEcgTb temp = relatedEcgs.get(i);
                    if (temp.uploadState == 0) {
                        GlobalData.getInstance().uploader.add(1, temp, false);
                        modified = true;
                    }
                }
                relatedEcgs.clear();
                if (modified)
                    GlobalData.getInstance().uploader.flush();

            }
        }
    }

    /**
     * The thread analyses each queued record in turn, and waits on detector while none is queued.
     * stop() clears running and notifies so the loop exits.
     */
    public void start() {
        // The thread holds the detector monitor while it drains the queue, so enqueue and stop
        // block until it waits again.
        this.running = true;
        new Thread(new Runnable() {
            public void run() {
                while (running) {
                    synchronized (detector) {
                        try {
                            // Records queued while this thread was busy are not waited for.
                            if (running && ecgQueue.isEmpty())
                                detector.wait();
                            while (running && !ecgQueue.isEmpty()) {
                                currentEcg = ecgQueue.remove(0);
                                signals = signalsQueue.remove(0);
                                analyze();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    public void stop() {
        synchronized (detector) {
            this.running = false;
            detector.notify();
        }
    }

    /**
     * A record within saveSeconds after the last abnormal one is uploaded at once and marked state
     * 1. With simple set, only the carried-over samples are dropped, and the record is neither
     * saved nor analysed. Otherwise it is saved to ecgStore before it is queued, and notify wakes
     * the thread.
     */
    public void enqueue(TelemonitorEcgTb ecg, Signals signals, boolean simple) {
        synchronized (detector) {
            if (lastTime + GlobalData.getInstance().saveSeconds * 1000 >= ecg.measureTime) {
                if (ecg.uploadState == 0) {
                    GlobalData.getInstance().uploader.add(1, ecg, true);
                    ecg.uploadState = 1;
                }
            }
            if (simple) {
                pendingSamples = null;
            } else {
                GlobalData.getInstance().ecgStore.save(ecg);
                this.ecgQueue.add(ecg);
                this.signalsQueue.add(signals);
                this.detector.notify();
            }
        }
    }

}
