package tesla.ucmed.com.bluetoothkit.yKCare;

/**
 * A Bluetooth device by name and address.
 */
public class DeviceInfo {
	public String name;
	public String address;
}
