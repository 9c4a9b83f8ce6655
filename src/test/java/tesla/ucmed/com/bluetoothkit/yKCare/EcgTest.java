/*
 * Plays a synthetic ECG device through Robolectric's Bluetooth shadows into MachineManger, and
 * from there into storage, analysis and upload. setUp fills the GlobalData singleton with a fresh
 * store and uploader and starts a StubServer. It starts channel 1 with a handler that captures
 * messages instead of dispatching them, connects a device, and waits until two GoMore/ECGAnalysis
 * workers sit in wait(). Tests push notifications straight into the GATT callback, one second at a
 * time through second(), and settle after each second so that stored records, captured messages
 * and server posts are complete before they are checked. The flags that tests set on the shared
 * GlobalData are reset in tearDown.
 */
package tesla.ucmed.com.bluetoothkit.yKCare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.lanrelor.stubs.StubServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tesla.ucmed.com.bluetoothkit.yKCare.ECGDetect.ECGModel;
import tesla.ucmed.com.bluetoothkit.yKCare.ecg.LeadType;
import tesla.ucmed.com.bluetoothkit.yKCare.ecg.Signal;
import tesla.ucmed.com.bluetoothkit.yKCare.ecg.Signals;
import tesla.ucmed.com.bluetoothkit.yKCare.soap.TelemonitorEcgTb;
import tesla.ucmed.com.bluetoothkit.yKCare.utils.ECGDetect;

/** A synthetic ECG device played through the Bluetooth shadows, MachineManger and GoMore. */
@RunWith(RobolectricTestRunner.class)
public class EcgTest {
    /**
     * At 255 samples a second, one second is 255 bytes, which Base64 turns into 340 characters:
     * exactly 20 packets of 17.
     */
    static final int FS = 255;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final GlobalData g = GlobalData.getInstance();
    /**
     * A concurrent list lets workers add messages while the test iterates over them.
     */
    final List<Message> messages = new CopyOnWriteArrayList<Message>();
    StubServer server;
    MachineManger manager = new MachineManger(RuntimeEnvironment.getApplication());
    BluetoothGatt gatt;

    @Before
    public void setUp() throws Exception {
        g.init(RuntimeEnvironment.getApplication());
        g.ecgStore = new EcgStore();
        g.uploader = new EcgUploader(RuntimeEnvironment.getApplication());
        g.currentUserId = "u1";
        server = new StubServer(18080, tmp.getRoot());
        server.start();
        manager.start(1);
        // sendMessage and sendMessageDelayed both funnel into sendMessageAtTime, so this override
        // captures those messages and nothing is ever dispatched.
        manager.setHandler(1, new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                return messages.add(msg);
            }
        });
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:EC:01");
        manager.connect(1, device, false);
        // This is the GATT object the manager opened for the device; the service added next has no
        // characteristics.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(GlobalData.ECG_SERVICE_UUID, 0));
        shadowOf(gatt).notifyConnection(device.getAddress());
        // Waits for the connection work to finish, leaving two idle workers.
        settle(2);
    }

    @After
    public void tearDown() throws Exception {
        // Clearing the manager and waiting for zero workers keeps leftover threads from being
        // counted by the next test's settle.
        manager.clear();
        settle(0);
        server.stop();
        g.uploadAll = false;
        g.eventRequested = false;
    }

    /** Waits (5 s at most) until n workers of GoMore and ECGAnalysis are left, each in wait(), where a notify reaches it. */
    static void settle(int n) throws InterruptedException {
        // Polls every 2 ms; a worker that is sleeping or running keeps the loop going.
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(2)) {
            int found = 0, idle = 0;
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement frame : e.getValue()) {
                    // Counts stack frames of the anonymous classes GoMore$1 and ECGAnalysis$1, and
                    // how many of those frames belong to threads in the WAITING state.
                    if (frame.getClassName().matches(".*(GoMore|ECGAnalysis)\\$1")) {
                        found++;
                        idle += e.getKey().getState() == Thread.State.WAITING ? 1 : 0;
                    }
                }
            }
            if (found == n && idle == n) {
                return;
            }
            // Fails once 5 s have passed without exactly n waiting workers.
            assertTrue("workers busy", System.currentTimeMillis() < end);
        }
    }

    void send(UUID uuid, byte... value) {
        // The characteristic carries only the UUID and value and is handed straight to the
        // registered callback, as a device notification would be.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, 0, 0);
        c.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
    }

    /** A heart rate notification (none for hr 0), then one second of raw samples as 20 packets [-20, level 1, index, 17 Base64 bytes]. */
    void second(int[] raw, int from, int flags, int hr, int skip) throws InterruptedException {
        if (hr > 0) {
            // The heart rate notification is two bytes: flags, then the rate.
            send(GlobalData.HEART_RATE_UUID, (byte) flags, (byte) hr);
        }
        byte[] bytes = new byte[FS];
        for (int i = 0; i < FS; i++) {
            bytes[i] = (byte) raw[from + i];
        }
        byte[] text = Base64.encode(bytes, Base64.NO_WRAP);
        for (int k = 1; k <= 20; k++) {
            // Each packet is the header -20, 1, then its index 1 to 20, followed by its
            // 17-character slice of the Base64 text.
            byte[] packet = {-20, 1, (byte) k, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            System.arraycopy(text, (k - 1) * 17, packet, 3, 17);
            // A non-zero skip leaves that one packet out; 0 sends all 20.
            if (k != skip) {
                send(GlobalData.ECG_DATA_UUID, packet);
            }
        }
        settle(2);
    }

    void feed(int[] raw, int fromSecond, int toSecond) throws InterruptedException {
        for (int s = fromSecond; s < toSecond; s++) {
            second(raw, s * FS, 0, 70, 0);
        }
    }

    /** Raw ECG, 128 + 100 per mV, at 255 Hz; beats every 60/bpm s from 0.3 s on, pvc wide and early, skips left out. */
    static int[] ecg(int seconds, double bpm, int pvc, Integer... skips) {
        int[] raw = new int[seconds * FS];
        // Beat n falls at 0.3 + n·60/bpm s, and beats stop once that time reaches the end. At 70
        // bpm over 10 s that gives beats 0 to 11, the last at about 9.73 s.
        for (int n = 0; 0.3 + n * 60 / bpm < seconds; n++) {
            // The premature beat comes 0.15 of an interval early.
            double at = 0.3 + (n == pvc ? n - 0.15 : n) * 60 / bpm;
            // For a skipped beat the inner loop never runs, so that beat adds nothing.
            for (int i = 0; i < raw.length && !Arrays.asList(skips).contains(n); i++) {
                double t = (double) i / FS - at;
                // A normal beat sums five Gaussians at −180, −25, 0, 25 and 250 ms (0.15, −0.1, 1,
                // −0.25 and 0.3 mV). The premature beat sums a wide 1.2 mV wave and a −0.4 mV wave
                // at 320 ms. An R peak of 1 mV gives 100 + 128 = 228, which the display shows as
                // 228·16 = 3648.
                raw[i] += Math.round(100 * (n == pvc ? w(t, 0, 1.2, 35) + w(t, 320, -0.4, 50) : w(t, -180, 0.15, 25)
                        + w(t, -25, -0.1, 8) + w(t, 0, 1, 12) + w(t, 25, -0.25, 10) + w(t, 250, 0.3, 40)));
            }
        }
        for (int i = 0; i < raw.length; i++) {
            raw[i] += 128;
        }
        return raw;
    }

    static double w(double t, double atMs, double mv, double sdMs) {
        // t is in seconds and the offsets are in ms, so t is scaled by 1000 before measuring
        // distance in standard deviations.
        double d = (t * 1000 - atMs) / sdMs;
        return mv * Math.exp(-d * d / 2);
    }

    int what(int what) {
        int count = 0;
        for (Message m : messages) {
            count += m.what == what ? 1 : 0;
        }
        return count;
    }

    /** The stored records, oldest first. */
    List<TelemonitorEcgTb> records() {
        List<TelemonitorEcgTb> list = new ArrayList<TelemonitorEcgTb>();
        // Steps backwards from Long.MAX_VALUE, using each record's measureTime as the next cursor,
        // and inserts at the front to get the oldest first.
        for (TelemonitorEcgTb r = g.ecgStore.findPrevious("u1", Long.MAX_VALUE, false); r != null;
                r = g.ecgStore.findPrevious("u1", r.measureTime, false)) {
            list.add(0, r);
        }
        return list;
    }

    /** Whether the server got, in order and once each, exactly records from..to-1 (10 s at most). */
    void assertPosted(int from, int to) throws Exception {
        // Waits for at least to−from posts, then sleeps 300 ms so that any extra post would show
        // up in the list comparison.
        for (long end = System.currentTimeMillis() + 10000; server.posts().size() < to - from; Thread.sleep(20)) {
            assertTrue(server.posts().toString(), System.currentTimeMillis() < end);
        }
        Thread.sleep(300);
        List<Long> expected = new ArrayList<Long>(), posted = new ArrayList<Long>();
        for (TelemonitorEcgTb r : records().subList(from, to)) {
            expected.add(r.measureTime);
        }
        for (StubServer.Request post : server.posts()) {
            assertEquals("/telemonitor/ecg", post.path);
            posted.add(new JSONObject(post.body).getLong("measureTime"));
        }
        // Comparing whole lists checks the count, the order and that no record was posted twice.
        assertEquals(expected, posted);
    }

    @Test
    public void orderedFramesReachTheHandlerAndAGapDropsOne() throws Exception {
        int[] raw = ecg(3, 70, -1);
        // The battery level sent first is carried on later frames as "battery_power".
        send(GlobalData.BATTERY_LEVEL_UUID, (byte) 80);
        second(raw, 0, 2, 72, 0);
        // Packet 5 of the middle second is missing, so that whole second is dropped. Only the
        // first and third seconds, scaled by 16, reach the handler as two type 10 messages.
        second(raw, FS, 2, 72, 5);
        second(raw, 2 * FS, 2, 72, 0);
        Message last = messages.get(messages.size() - 1);
        assertEquals(2, what(10));
        assertEquals(1, last.arg1);
        assertEquals(72, last.arg2);
        assertEquals(80, last.getData().getInt("battery_power"));
        short[] shown = ((Signals) last.obj).channels[0].data;
        assertEquals(2 * FS, shown.length);
        for (int i = 0; i < FS; i++) {
            assertEquals(raw[i] * 16, shown[i]);
            assertEquals(raw[2 * FS + i] * 16, shown[FS + i]);
        }
    }

    @Test
    public void withoutHeartRatesTenSecondsStillMakeARecord() throws Exception {
        int[] raw = ecg(10, 70, -1);
        for (int s = 0; s < 10; s++) {
            // A rate of 0 sends no heart rate notifications, and the record still appears with
            // heartRate 0.
            second(raw, s * FS, 0, 0, 0);
        }
        assertEquals(0, records().get(0).heartRate);
    }

    @Test
    public void theStartCommandIsWrittenWhenEachRequestIsAnsweredAtOnce() throws Exception {
        // A readable battery level and an ECG service with a data characteristic (plus its client
        // config descriptor) and a writable command characteristic. The test waits up to 3 s for
        // the start command byte −19 to be written.
        BluetoothGattService battery = new BluetoothGattService(GlobalData.BATTERY_SERVICE_UUID, 0);
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(GlobalData.BATTERY_LEVEL_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, 0);
        level.setValue(new byte[] {80});
        battery.addCharacteristic(level);
        BluetoothGattService service = new BluetoothGattService(GlobalData.ECG_SERVICE_UUID, 0);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(GlobalData.ECG_DATA_UUID, 0, 0);
        data.addDescriptor(new BluetoothGattDescriptor(GlobalData.CLIENT_CONFIG_UUID, 0));
        service.addCharacteristic(data);
        service.addCharacteristic(new BluetoothGattCharacteristic(GlobalData.ECG_COMMAND_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        shadowOf(gatt).addDiscoverableService(battery);
        shadowOf(gatt).addDiscoverableService(service);
        gatt.discoverServices();
        for (long end = System.currentTimeMillis() + 3000;
                !Arrays.equals(new byte[] {-19}, shadowOf(gatt).getLatestWrittenBytes()); Thread.sleep(20)) {
            assertTrue("start command written", System.currentTimeMillis() < end);
        }
    }

    @Test
    public void tenSecondsMakeARecordAndStopStoresTheRest() throws Exception {
        // A one-hour clock offset must show up in measureTime, which falls on a whole second near
        // the offset clock.
        g.clockOffset = 3600000;
        long before = System.currentTimeMillis() + g.clockOffset;
        int[] raw = ecg(13, 70, -1);
        for (int s = 0; s < 13; s++) {
            // Rates alternate, giving five seconds at 70 and five at 75 in the first record; their
            // mean of 72.5 is stored as 73.
            second(raw, s * FS, 0, s % 2 == 0 ? 70 : 75, 0);
        }
        // Stopping stores the remaining 3 s as a second record starting 10 s after the first.
        manager.stop(1);
        for (long end = System.currentTimeMillis() + 5000; records().size() < 2; Thread.sleep(20)) {
            assertTrue("stop() stores the rest", System.currentTimeMillis() < end);
        }
        TelemonitorEcgTb record = records().get(0);
        assertEquals(3000, records().get(1).duration);
        assertEquals(record.measureTime + 10000, records().get(1).measureTime);
        assertEquals(0, record.measureTime % 1000);
        assertTrue(record.measureTime > before - 1000 && record.measureTime < before + 5000);
        assertEquals(73, record.heartRate);
        assertEquals(10000, record.duration);
        // The content holds the rate as a char, a byte 1, a double 2.9, the sample rate, the lead
        // II ordinal, an int 0 and the sample count 2550. Then come 2550 shorts of raw·16 and
        // nothing more.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record.content));
        assertEquals(73, in.readChar());
        assertEquals(1, in.readByte());
        assertEquals(2.9, in.readDouble(), 0);
        assertEquals(FS, in.readInt());
        assertEquals(LeadType.II.ordinal(), in.readByte());
        assertEquals(0, in.readInt());
        assertEquals(10 * FS, in.readInt());
        for (int i = 0; i < 10 * FS; i++) {
            assertEquals(raw[i] * 16, in.readShort());
        }
        assertEquals(0, in.available());
    }

    @Test
    public void anAbnormalRecordIsUploadedWithTheThreeBeforeItOnceEachAfterAnOutage() throws Exception {
        // At 75 bpm beats are 0.8 s apart. Omitted beat 55 falls at 44.3 s (record 4) and beat 68
        // at 54.7 s (record 5).
        int[] raw = ecg(70, 75, -1, 55, 68);
        // With the server down for the first 60 s, uploads fail. After the restart, records 1 to 6
        // arrive once each and in order.
        server.stop();
        feed(raw, 0, 60);
        server = new StubServer(18080, tmp.getRoot());
        server.start();
        feed(raw, 60, 70);
        assertPosted(1, 7);
        for (int i = 0; i < 4; i++) {
            assertEquals(0, records().get(i).ecgType);
        }
        assertEquals(4, records().get(4).ecgType);
    }

    @Test
    public void uploadAllUploadsEveryRecord() throws Exception {
        g.uploadAll = true;
        // 20 s make two records, and with uploadAll both are posted.
        feed(ecg(20, 70, -1), 0, 20);
        assertPosted(0, 2);
    }

    @Test
    public void anEventUploadsTheRecordsAroundItAndEndsWithMessage8() throws Exception {
        int[] raw = ecg(60, 70, -1);
        feed(raw, 0, 20);
        // The event is raised during the third record (20 to 30 s). That record gets type 99, all
        // six records are posted, one message 8 is sent and the flag is cleared.
        g.eventRequested = true;
        feed(raw, 20, 60);
        assertPosted(0, 6);
        assertEquals(99, records().get(2).ecgType);
        assertEquals(1, what(8));
        assertFalse(g.eventRequested);
    }

    static class CountingDetect extends ECGDetect {
        final Semaphore runs = new Semaphore(0);

        @Override
        public ArrayList<ECGModel> detect(double[] samples, int sampleRate) {
            // Each detect call releases one permit, so the test can count analysis runs.
            runs.release();
            return super.detect(samples, sampleRate);
        }
    }

    /** The ecgType ECGAnalysis gives the last of copies 10 s records of raw, all queued before its worker wakes. */
    int analyse(String user, int[] raw, int copies) throws Exception {
        ECGAnalysis analysis = new ECGAnalysis();
        CountingDetect detector = new CountingDetect();
        analysis.detector = detector;
        analysis.start();
        // Only this analysis worker should exist here, so the test waits for exactly one idle
        // worker.
        settle(1);
        Signals signals = new Signals();
        signals.setChannelCount((byte) 1);
        signals.sampleRate = FS;
        signals.channels[0] = new Signal();
        signals.channels[0].data = new short[raw.length];
        for (int i = 0; i < raw.length; i++) {
            signals.channels[0].data[i] = (short) (raw[i] * 16);
        }
        TelemonitorEcgTb record = null;
        // Holding the detector's monitor, which the worker also takes, keeps the worker from
        // analysing until every copy is queued.
        synchronized (detector) {
            for (int i = 0; i < copies; i++) {
                record = new TelemonitorEcgTb();
                record.userId = user;
                record.duration = 10000;
                analysis.enqueue(record, signals, false);
            }
        }
        // Every copy must have been passed to detect within 5 s.
        assertTrue(detector.runs.tryAcquire(copies, 5, TimeUnit.SECONDS));
        synchronized (detector) {
            // held by the worker until the analysis is done
        }
        // Stops the worker and waits until no worker thread is left, so the next call starts
        // clean.
        settle(1);
        analysis.stop();
        settle(0);
        return record.ecgType;
    }

    @Test
    public void analysisTypesRhythmFaults() throws Exception {
        // The manager's own workers are stopped first so that analyse's settle(1) counts only its
        // analysis worker.
        manager.clear();
        settle(0);
        // One omitted beat gives 4, a premature beat 5, 130 bpm 2, 45 bpm 3, and an all-zero
        // signal 50. For "twice", two copies must each reach detect.
        assertEquals(4, analyse("pause", ecg(10, 70, -1, 5), 1));
        assertEquals(5, analyse("premature", ecg(10, 70, 5), 1));
        assertEquals(2, analyse("fast", ecg(10, 130, -1), 1));
        assertEquals(3, analyse("slow", ecg(10, 45, -1), 1));
        assertEquals(50, analyse("flat", new int[10 * FS], 1));
        analyse("twice", ecg(10, 70, -1), 2);
    }
}
