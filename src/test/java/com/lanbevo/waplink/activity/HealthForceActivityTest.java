/*
 * Tests HealthForceActivity end to end, with Robolectric shadows playing the Bluetooth device and
 * a local StubServer on port 18080 receiving the readings. Each test opens the screen with patient
 * extras and taps submit, which starts discovery. found and discoveryFinished send the adapter
 * broadcasts, and connect taps the listed row and brings up a GATT link that exposes the serial
 * characteristic. notify then feeds raw bytes through the GATT callback as if the device had sent
 * them, and posts waits for the server's uploads and indexes them by their type field. The link's
 * watchdog threads run for real alongside, so tests wait for them to sleep before changing the
 * connection.
 */
package com.lanbevo.waplink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanbevo.waplink.R;
import com.lanrelor.stubs.StubServer;
import com.tencent.qcloud.suixinbo.task.RequestDataTask;
import com.yanzhenjie.permission.PermissionActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import tesla.ucmed.com.bluetoothkit.yKCare.GlobalData;
import tesla.ucmed.com.bluetoothkit.yKCare.MachineManger;

/** HealthForceActivity with the tests playing the measuring device through the shadows. */
@RunWith(RobolectricTestRunner.class)
public class HealthForceActivityTest {
    /**
     * Points at the StubServer started in setUp; open passes it as apiUrl so the screen uploads
     * readings there.
     */
    static final String API = "http://127.0.0.1:18080/health";
    static final String ADDR = "00:11:22:33:AA:BB";
    static final int[] SUGAR = {0xAA, 0x55, 0x04, 0x02, 0x00, 0x38, 0x26}; // 5.6 mmol/L

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    StubServer server;
    ActivityController<HealthForceActivity> controller;
    HealthForceActivity activity;
    BluetoothGatt gatt;
    BluetoothGattCharacteristic serial;

    @Before
    public void setUp() throws Exception {
        // The server's root is the per-test temporary folder.
        // aReplyThatIsNotJsonComesBackAsAnEmptyObject writes a file named health there before
        // posting to /health.
        server = new StubServer(18080, tmp.getRoot());
        server.start();
        // With these permissions granted up front, the scan starts without a permission screen.
        // Only onAFreshInstallTheScanAsksForPermissionsThroughAnActivityOfTheApp denies them
        // again.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        // activity stays null in aReplyThatIsNotJsonComesBackAsAnEmptyObject, which never opens
        // the screen, so the links are disconnected and closed only when there is one.
        if (activity != null) {
            activity.bluetooth.disconnectAll();
            activity.bluetooth.close();
        }
        server.stop();
    }

    /**
     * Robolectric runs posted main-thread work only when the looper is idled, so each simulated
     * event is followed by idle to let the screen react before the test reads it.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen and taps submit, which starts discovery. */
    void open(String apiUrl) {
        // hosId, idCard and patientId are expected back in the uploaded JSON as hospital_id,
        // id_card and patient_id. open(null) leaves apiUrl out.
        Intent intent = new Intent(app, HealthForceActivity.class).putExtra("apiUrl", apiUrl)
                .putExtra("hosId", "h1").putExtra("idCard", "c1").putExtra("patientId", "p1").putExtra("token", "t1");
        controller = Robolectric.buildActivity(HealthForceActivity.class, intent).setup();
        activity = controller.get();
        activity.findViewById(R.id.submit).performClick();
        idle();
    }

    BluetoothDevice found(String address, String name) {
        // The device for an address comes from the default adapter, so calling found twice with
        // one address reports that address twice; that is how the duplicate case is built.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
        return device;
    }

    void discoveryFinished() {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
    }

    /**
     * Waits until each link's watchdog thread has made its first check and sleeps: one that checks
     * after a test's disconnection would reconnect at once.
     */
    static void watchdogAsleep() throws InterruptedException {
        // Polls every 10 ms for at most 5 s and returns quietly on timeout instead of failing. A
        // thread counts as asleep when its class name does not end with BLEWatchDogThread, or when
        // it is TIMED_WAITING, the state Thread.sleep leaves it in. With no watchdog thread
        // running, it returns at once.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            boolean asleep = true;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                asleep &= !thread.getClass().getName().endsWith("BLEWatchDogThread")
                        || thread.getState() == Thread.State.TIMED_WAITING;
            }
            if (asleep) {
                return;
            }
        }
    }

    /** Finds the device, taps its row and brings the link up with the serial service. */
    void connect() throws InterruptedException {
        BluetoothDevice device = found(ADDR, "PC_300SNT");
        discoveryFinished();
        // The row for the device just found is the only one, and tapping it makes the activity
        // open a GATT link, which the shadow records on the device.
        activity.scanView.getChildAt(0).performClick();
        idle();
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The serial service and its notify-only data characteristic are registered before
        // notifyConnection, so they are there when the connected link looks for them.
        BluetoothGattService service = new BluetoothGattService(MachineManger.SERIAL_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        serial = new BluetoothGattCharacteristic(MachineManger.SERIAL_DATA_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        service.addCharacteristic(serial);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(ADDR);
        idle();
        watchdogAsleep();
    }

    /**
     * Taking ints keeps the frames readable in hex; the cast keeps the low 8 bits, so 0xAA becomes
     * the byte -86. The bytes are set on the characteristic and handed to the link's own callback,
     * which is the same path a device notification takes.
     */
    void notify(int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        serial.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, serial);
        idle();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The posts once count have come (10 s at most), by type. */
    Map<String, JSONObject> posts(int count) throws Exception {
        // Polls every 20 ms for at most 10 s, then asserts the exact count, so an extra upload
        // fails as well as a missing one. Uploads with the same type overwrite each other in the
        // map, which the tests allow for by sending one reading per type.
        for (long end = System.currentTimeMillis() + 10000; server.posts().size() < count
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        List<StubServer.Request> posts = server.posts();
        assertEquals(count, posts.size());
        Map<String, JSONObject> byType = new HashMap<String, JSONObject>();
        for (StubServer.Request post : posts) {
            assertEquals("/health", post.path);
            JSONObject json = new JSONObject(post.body);
            byType.put(json.getString("type"), json);
        }
        return byType;
    }

    @Test
    public void scanListsMatchingDevicesOncePerAddressWhenDiscoveryEnds() {
        open(API);
        found(ADDR, "pc_300snt-01");
        found(ADDR, "pc_300snt-01");
        found("00:11:22:33:AA:CC", "OTHER-1");
        assertEquals(0, activity.scanView.getChildCount());
        discoveryFinished();
        assertEquals(1, activity.scanView.getChildCount());
        assertEquals("PC_300SNT-01", text(activity.scanView.getChildAt(0).findViewById(R.id.device_name)));

        activity.findViewById(R.id.submit).performClick();
        idle();
        discoveryFinished();
        assertEquals(1, activity.scanView.getChildCount());
    }

    @Test
    public void onAFreshInstallTheScanAsksForPermissionsThroughAnActivityOfTheApp() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        open(API);
        // With the permissions denied, the next started activity must resolve to
        // PermissionActivity in this app's own package, which holds only if the app's manifest
        // declares it.
        ResolveInfo request = app.getPackageManager().resolveActivity(shadowOf(activity).getNextStartedActivity(), 0);
        assertEquals(PermissionActivity.class.getName(), request.activityInfo.name);
        assertEquals(app.getPackageName(), request.activityInfo.packageName);
    }

    @Test
    public void tappingARowConnectsAndADisconnectClearsTheList() throws Exception {
        open(API);
        BluetoothDevice device = found(ADDR, "PC_300SNT");
        discoveryFinished();
        activity.scanView.getChildAt(0).performClick();
        idle();
        // The tap shows state_3 before the link is up. notifyConnection then moves the screen to
        // state_2 and records the device in the GlobalData singleton.
        assertEquals(app.getString(R.string.healthforce_machine_state_3), text(activity.scan_state));
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyConnection(ADDR);
        idle();
        assertEquals(app.getString(R.string.healthforce_machine_state_2), text(activity.scan_state));
        assertEquals(ADDR, GlobalData.getInstance().connectedDevice.address);

        watchdogAsleep();
        // A disconnect must bring state_1, clear the list, toast state_5 and clear
        // GlobalData.connectedDevice.
        shadowOf(gatt).notifyDisconnection(ADDR);
        idle();
        assertEquals(app.getString(R.string.healthforce_machine_state_1), text(activity.scan_state));
        assertEquals(0, activity.scanView.getChildCount());
        assertEquals(app.getString(R.string.healthforce_machine_state_5), ShadowToast.getTextOfLatestToast());
        assertNull(GlobalData.getInstance().connectedDevice);
    }

    @Test
    public void readingsAreShownAndPosted() throws Exception {
        open(API);
        connect();
        // Each of the four frames comes in one notification and shows on screen at once. Sugar,
        // temperature and oxygen are uploaded as types 1, 2 and 4, while blood pressure waits.
        notify(SUGAR);
        notify(0xAA, 0x55, 0x02, 0x02, 98, 72, 0xDA);
        notify(0xAA, 0x55, 0x03, 0x02, 0x0E, 0x44, 0xE1);
        notify(0xAA, 0x55, 0x01, 0x04, 0x00, 121, 0x00, 80, 0x4C);
        assertEquals("5.6", text(activity.sugarValue));
        assertEquals("98", text(activity.spo2Value));
        assertEquals("36.52", text(activity.temperatureValue));
        assertEquals("121/80", text(activity.bphValue));
        assertEquals(View.VISIBLE, activity.bphUnit.getVisibility());
        assertEquals(View.GONE, activity.bphNoData.getVisibility());
        assertFalse(text(activity.bphTime).isEmpty());

        Map<String, JSONObject> posts = posts(3);
        assertEquals("5.6", posts.get("1").getString("var1"));
        assertEquals("36.52", posts.get("2").getString("var1"));
        assertEquals("98", posts.get("4").getString("var1"));
        assertEquals("72", posts.get("4").getString("heart"));
        assertEquals("h1", posts.get("4").getString("hospital_id"));
        assertEquals("c1", posts.get("4").getString("id_card"));

        // The blood-pressure upload, type 3, is sent only when the screen pauses. A further resume
        // and pause must not send it again, which the count still at 4 after 300 ms checks.
        controller.pause();
        JSONObject bph = posts(4).get("3");
        assertEquals("121", bph.getString("var1"));
        assertEquals("80", bph.getString("var2"));
        assertEquals("100.5", bph.getString("var3"));
        assertEquals("p1", bph.getString("patient_id"));
        controller.resume().pause();
        Thread.sleep(300);
        assertEquals(4, server.posts().size());
    }

    @Test
    public void withoutApiUrlNothingIsPostedAndLeavingDisconnects() throws Exception {
        open(null);
        connect();
        notify(SUGAR);
        assertEquals("5.6", text(activity.sugarValue));
        Thread.sleep(300);
        assertTrue(server.posts().isEmpty());

        // With no apiUrl, readings still show but nothing is uploaded. Destroying the screen must
        // leave the gatt disconnected and closed and clear GlobalData.connectedDevice.
        controller.pause().stop().destroy();
        assertFalse(shadowOf(gatt).isConnected());
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(GlobalData.getInstance().connectedDevice);
    }

    @Test
    public void aFrameWithABadCrcIsDroppedAndTheNextOneRead() throws Exception {
        open(API);
        connect();
        // This frame differs from SUGAR only in its last byte and is dropped, so the sugar field
        // stays hidden. The correct frame that follows must still be read, so a rejected frame
        // does not block the next one.
        notify(0xAA, 0x55, 0x04, 0x02, 0x00, 0x38, 0x27);
        assertEquals(View.GONE, activity.sugarValue.getVisibility());
        notify(SUGAR);
        assertEquals("5.6", text(activity.sugarValue));
    }

    @Test
    public void aFrameSplitAcrossNotificationsIsJoined() throws Exception {
        open(API);
        connect();
        // The temperature bytes from readingsAreShownAndPosted arrive after a stray 0x00 and are
        // split over two notifications. The second notification also starts a sugar frame, which
        // the third completes, and nothing shows until a frame is whole.
        notify(0x00, 0xAA, 0x55, 0x03);
        assertEquals(View.GONE, activity.temperatureValue.getVisibility());
        notify(0x02, 0x0E, 0x44, 0xE1, 0xAA, 0x55, 0x04);
        assertEquals("36.52", text(activity.temperatureValue));
        notify(0x02, 0x00, 0x38, 0x26);
        assertEquals("5.6", text(activity.sugarValue));
    }

    @Test
    public void aReplyThatIsNotJsonComesBackAsAnEmptyObject() throws Exception {
        // Writing <html> to health under the server root gives the /health reply a body that is
        // not JSON. The callback must still get an empty JSONObject, and the request body must be
        // exactly the JSON the task was given.
        Files.write(new File(tmp.getRoot(), "health").toPath(), "<html>".getBytes("UTF-8"));
        final JSONObject[] reply = new JSONObject[1];
        RequestDataTask task = new RequestDataTask(API, new JSONObject().put("type", "1"));
        task.setRequestCallBack(new RequestDataTask.TaskCallBack() {
            public void onTaskBegin() {
            }

            public void onTaskFinish(JSONObject resultObj) {
                reply[0] = resultObj;
            }
        });
        task.execute();
        // Idles the main looper between 20 ms sleeps, for at most 10 s, so a callback posted to
        // the main thread can run.
        for (long end = System.currentTimeMillis() + 10000; reply[0] == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(0, reply[0].length());
        assertEquals("{\"type\":\"1\"}", server.posts().get(0).body);
    }
}
