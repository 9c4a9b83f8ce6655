package tesla.ucmed.com.bluetoothkit.yKCare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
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

/** Issue 9: a synthetic ECG device played through the Bluetooth shadows into MachineManger and GoMore. */
@RunWith(RobolectricTestRunner.class)
public class EcgTest {
    static final int FS = 255;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final GlobalData g = GlobalData.getInstance();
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
        manager.setHandler(1, new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                return messages.add(msg);
            }
        });
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:EC:01");
        manager.connect(1, device, false);
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(GlobalData.ECG_SERVICE_UUID, 0));
        shadowOf(gatt).notifyConnection(device.getAddress());
        settle("GoMore$1", "ECGAnalysis$1");
    }

    @After
    public void tearDown() throws Exception {
        manager.clear();
        settle();
        server.stop();
        g.uploadAll = false;
        g.eventRequested = false;
    }

    /**
     * Waits (5 s at most) until the workers running the named runnables sit in wait(), so that a
     * notify reaches them; with no names, until no GoMore or ECGAnalysis worker is left.
     */
    static void settle(String... runnables) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(2)) {
            int found = 0;
            boolean idle = true;
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement frame : e.getValue()) {
                    String name = frame.getClassName();
                    if (name.endsWith("GoMore$1") || name.endsWith("ECGAnalysis$1")) {
                        found += Arrays.asList(runnables).contains(name.substring(name.lastIndexOf('.') + 1)) ? 1 : 0;
                        idle &= runnables.length > 0 && e.getKey().getState() == Thread.State.WAITING;
                    }
                }
            }
            if (idle && found >= runnables.length) {
                return;
            }
            assertTrue("workers busy", System.currentTimeMillis() < end);
        }
    }

    void send(UUID uuid, int... bytes) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, 0, 0);
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        c.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
    }

    /** A heart rate notification, then one second of raw samples as 20 packets [-20, level 1, index, 17 Base64 bytes]. */
    void second(int[] raw, int from, int flags, int hr, int skip) throws InterruptedException {
        send(GlobalData.HEART_RATE_UUID, flags, hr);
        byte[] bytes = new byte[FS];
        for (int i = 0; i < FS; i++) {
            bytes[i] = (byte) raw[from + i];
        }
        byte[] text = Base64.encode(bytes, Base64.NO_WRAP);
        for (int k = 1; k <= 20; k++) {
            int[] packet = {-20, 1, k, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            for (int i = 0; i < 17; i++) {
                packet[3 + i] = text[(k - 1) * 17 + i];
            }
            if (k != skip) {
                send(GlobalData.ECG_DATA_UUID, packet);
            }
        }
        settle("GoMore$1", "ECGAnalysis$1");
    }

    void feed(int[] raw, int fromSecond, int toSecond) throws InterruptedException {
        for (int s = fromSecond; s < toSecond; s++) {
            second(raw, s * FS, 0, 70, 0);
        }
    }

    /** Raw ECG, 128 + 100 per mV, at 255 Hz; beats every 60/bpm s from 0.3 s on, pvc wide and early, skips left out. */
    static int[] ecg(int seconds, double bpm, int pvc, Integer... skips) {
        int[] raw = new int[seconds * FS];
        for (int n = 0; 0.3 + n * 60 / bpm < seconds; n++) {
            double at = 0.3 + (n == pvc ? n - 0.4 : n) * 60 / bpm;
            for (int i = 0; i < raw.length && !Arrays.asList(skips).contains(n); i++) {
                double t = (double) i / FS - at;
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
        double d = (t * 1000 - atMs) / sdMs;
        return mv * Math.exp(-d * d / 2);
    }

    /** The stored records, oldest first. */
    List<TelemonitorEcgTb> records() {
        List<TelemonitorEcgTb> list = new ArrayList<TelemonitorEcgTb>();
        for (TelemonitorEcgTb r = g.ecgStore.findPrevious("u1", Long.MAX_VALUE, false); r != null;
                r = g.ecgStore.findPrevious("u1", r.measureTime, false)) {
            list.add(0, r);
        }
        return list;
    }

    /** Whether the server got, in order and once each, exactly records from..to-1 (10 s at most). */
    void assertPosted(int from, int to) throws Exception {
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
        assertEquals(expected, posted);
    }

    @Test
    public void orderedFramesReachTheHandlerAndAGapDropsOne() throws Exception {
        int[] raw = ecg(3, 70, -1);
        send(GlobalData.BATTERY_LEVEL_UUID, 80);
        second(raw, 0, 2, 72, 0);
        second(raw, FS, 2, 72, 5);
        second(raw, 2 * FS, 2, 72, 0);
        List<Message> live = new ArrayList<Message>();
        for (Message m : messages) {
            if (m.what == 10) {
                live.add(m);
            }
        }
        assertEquals(2, live.size());
        Message last = live.get(1);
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
    public void tenSecondsMakeARecord() throws Exception {
        g.clockOffset = 3600000;
        long before = System.currentTimeMillis() + g.clockOffset;
        int[] raw = ecg(10, 70, -1);
        for (int s = 0; s < 10; s++) {
            second(raw, s * FS, 0, s % 2 == 0 ? 70 : 75, 0);
        }
        TelemonitorEcgTb record = records().get(0);
        assertEquals(0, record.measureTime % 1000);
        assertTrue(record.measureTime > before - 1000 && record.measureTime < before + 5000);
        assertEquals(73, record.heartRate);
        assertEquals(10000, record.duration);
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
    public void anAbnormalRecordIsUploadedWithTheThreeBeforeItOnceEach() throws Exception {
        feed(ecg(60, 75, -1, 55, 68), 0, 60);
        assertPosted(1, 6);
        for (int i = 0; i < 4; i++) {
            assertEquals(0, records().get(i).ecgType);
        }
        assertEquals(4, records().get(4).ecgType);
    }

    @Test
    public void uploadAllUploadsEveryRecord() throws Exception {
        g.uploadAll = true;
        feed(ecg(20, 70, -1), 0, 20);
        assertPosted(0, 2);
    }

    @Test
    public void anEventUploadsTheRecordsAroundItAndEndsWithMessage8() throws Exception {
        int[] raw = ecg(60, 70, -1);
        feed(raw, 0, 20);
        g.eventRequested = true;
        feed(raw, 20, 60);
        assertPosted(0, 6);
        assertEquals(99, records().get(2).ecgType);
        int ends = 0;
        for (Message m : messages) {
            ends += m.what == 8 ? 1 : 0;
        }
        assertEquals(1, ends);
        assertFalse(g.eventRequested);
    }

    static class CountingDetect extends ECGDetect {
        final Semaphore runs = new Semaphore(0);

        @Override
        public ArrayList<ECGModel> detect(double[] samples, int sampleRate) {
            runs.release();
            return super.detect(samples, sampleRate);
        }
    }

    /** The ecgType ECGAnalysis gives a 10 s record of raw. */
    int analyse(String user, int[] raw) throws Exception {
        ECGAnalysis analysis = new ECGAnalysis();
        CountingDetect detector = new CountingDetect();
        analysis.detector = detector;
        analysis.start2();
        settle("ECGAnalysis$1");
        Signals signals = new Signals();
        signals.setChannelCount((byte) 1);
        signals.sampleRate = FS;
        signals.channels[0] = new Signal();
        signals.channels[0].data = new short[raw.length];
        for (int i = 0; i < raw.length; i++) {
            signals.channels[0].data[i] = (short) (raw[i] * 16);
        }
        TelemonitorEcgTb record = new TelemonitorEcgTb();
        record.userId = user;
        record.duration = 10000;
        analysis.enqueue(record, signals, false);
        assertTrue(detector.runs.tryAcquire(5, TimeUnit.SECONDS));
        synchronized (detector) {
            // the worker holds the detector until the analysis is done
        }
        settle("ECGAnalysis$1");
        analysis.stop();
        settle();
        return record.ecgType;
    }

    @Test
    public void analysisTypesRhythmFaults() throws Exception {
        manager.clear();
        settle();
        assertEquals(0, analyse("regular", ecg(10, 70, -1)));
        assertEquals(4, analyse("pause", ecg(10, 70, -1, 5)));
        assertEquals(5, analyse("premature", ecg(10, 70, 5)));
        assertEquals(2, analyse("fast", ecg(10, 130, -1)));
        assertEquals(3, analyse("slow", ecg(10, 45, -1)));
        assertEquals(50, analyse("flat", new int[10 * FS]));
    }
}
