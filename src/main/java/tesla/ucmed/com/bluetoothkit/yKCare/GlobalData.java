package tesla.ucmed.com.bluetoothkit.yKCare;

import android.content.Context;

import java.util.UUID;

/**
 * Process-wide state of the Bluetooth kit: settings storage, the machine and message managers,
 * the connected device, and the ECG store, uploader and flags.
 */
public class GlobalData {
	public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	public static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	public static final UUID ECG_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID ECG_COMMAND_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID ECG_DATA_UUID = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
	public static final UUID HEART_RATE_UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

	private static final GlobalData instance = new GlobalData();

	public Storage storage;
	public MachineManger machineManager;
	public MessageManager messageManager;
	/** The device whose GATT link is up, or null. */
	public volatile DeviceInfo connectedDevice;

	public EcgStore ecgStore;
	public EcgUploader uploader;
	/** Seconds of records kept before an abnormal record, and the length of an event. */
	public int saveSeconds = 30;
	public boolean uploadAll;
	public boolean analysisEnabled = true;
	/** Set to make the next ECG record start an event. */
	public boolean eventRequested;
	/** Whether GoMore is recording ECG records. */
	public boolean recording;
	/** Milliseconds added to the phone clock for ECG record times. */
	public long clockOffset;
	public String currentUserId;

	public static GlobalData getInstance() {
		return instance;
	}

	/**
	 * Creates the members on the first call; later calls do nothing. The members keep the
	 * application context, never an Activity.
	 */
	public synchronized void init(Context context) {
		if (storage != null) {
			return;
		}
		Context app = context.getApplicationContext();
		storage = new Storage(app);
		machineManager = new MachineManger(app);
		messageManager = new MessageManager();
		ecgStore = new EcgStore();
		uploader = new EcgUploader(app);
		// UpdateManager reads the app info that the telemonitor server reports
		uploader.loadAppInfo();
	}
}
