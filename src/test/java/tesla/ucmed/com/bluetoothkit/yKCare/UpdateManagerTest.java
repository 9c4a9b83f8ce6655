package tesla.ucmed.com.bluetoothkit.yKCare;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import com.lanrelor.stubs.StubServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;


@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    @Rule
    public TemporaryFolder root = new TemporaryFolder();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final UpdateManager manager = new UpdateManager();
    private StubServer server;

    /** Installed: version 5; the telemonitor server announces version 6 with an unsigned apk. */
    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.bonstech.ykcare";
        installed.versionCode = 5;
        shadowOf(activity.getPackageManager()).installPackage(installed);
        Files.write(new File(root.newFolder("telemonitor"), "appinfo.json").toPath(),
                "{\"versionCode\":\"6\",\"apkUrl\":\"http://127.0.0.1:18080/ykcare.apk\"}".getBytes("UTF-8"));
        Files.write(new File(root.getRoot(), "ykcare.apk").toPath(), new byte[30000]);
        server = new StubServer(18080, root.getRoot());
        server.start();

        GlobalData.getInstance().init(activity);
        EcgUploader uploader = GlobalData.getInstance().uploader = new EcgUploader(activity);
        uploader.loadAppInfo();
        long deadline = System.currentTimeMillis() + 10000;
        while (uploader.getAppInfo() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertNotNull(uploader.getAppInfo());
        manager.setContext(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void higherVersionIsDownloadedButTheUnsignedApkIsDeletedNotInstalled() throws Exception {
        assertTrue(manager.checkUpdate());
        manager.showUpdateDialog();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        long deadline = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (manager.progressDialog.isShowing() && System.currentTimeMillis() < deadline);
        assertSame(manager.progressDialog, ShadowDialog.getLatestDialog());
        assertFalse(manager.progressDialog.isShowing());
        assertTrue(manager.progressBar.getProgress() >= 99);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "ykcare/ykcare.apk").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unparsableVersionOffersNoUpdate() {
        GlobalData.getInstance().uploader.getAppInfo().versionCode = "6b";
        assertFalse(manager.checkUpdate());
    }
}
