package tesla.ucmed.com.bluetoothkit.yKCare.soap;

/**
 * The latest app release as the telemonitor server announces it.
 */
public class AppInfoTb {
    public String versionCode;
    public String apkUrl;
}
