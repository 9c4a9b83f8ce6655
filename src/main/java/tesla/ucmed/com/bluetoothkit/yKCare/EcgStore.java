package tesla.ucmed.com.bluetoothkit.yKCare;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import tesla.ucmed.com.bluetoothkit.yKCare.soap.TelemonitorEcgTb;

/**
 * ECG records of this run, kept in memory.
 */
public class EcgStore {
	private final List<TelemonitorEcgTb> records = new ArrayList<TelemonitorEcgTb>();

	public synchronized void save(TelemonitorEcgTb record) {
		records.add(record);
	}

	/**
	 * Returns the user's record with the latest measureTime before measureTime, or null. With
	 * contiguous, that record counts only when it ends exactly at measureTime, so a gap ends a
	 * search that steps back record by record.
	 */
	public synchronized TelemonitorEcgTb findPrevious(String userId, long measureTime, boolean contiguous) {
		TelemonitorEcgTb found = null;
		for (TelemonitorEcgTb record : records) {
			if (TextUtils.equals(record.userId, userId) && record.measureTime < measureTime
					&& (found == null || record.measureTime > found.measureTime)) {
				found = record;
			}
		}
		if (found != null && contiguous && found.measureTime + found.duration != measureTime) {
			return null;
		}
		return found;
	}
}
