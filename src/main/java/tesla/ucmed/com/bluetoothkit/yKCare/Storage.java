/*
 * Reads and writes boolean settings by key in the private preferences file "ykcare"; a key never
 * written yields the caller's default.
 */
package tesla.ucmed.com.bluetoothkit.yKCare;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the Bluetooth kit, kept in SharedPreferences.
 */
public class Storage {
	private final SharedPreferences preferences;

	public Storage(Context context) {
		preferences = context.getSharedPreferences("ykcare", Context.MODE_PRIVATE);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		// apply() updates memory at once and writes the file in the background.
		preferences.edit().putBoolean(key, value).apply();
	}
}
