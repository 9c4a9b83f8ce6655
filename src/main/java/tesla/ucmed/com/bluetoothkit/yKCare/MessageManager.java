package tesla.ucmed.com.bluetoothkit.yKCare;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Carries notices for the user to the view's handler as message 1 with a "toast" text.
 */
public class MessageManager {
	private volatile Handler handler;

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/** Dropped when no handler is set. */
	public void toast(String text) {
		Handler h = handler;
		if (h != null) {
			Message msg = h.obtainMessage(1);
			Bundle bundle = new Bundle();
			bundle.putString("toast", text);
			msg.setData(bundle);
			h.sendMessage(msg);
		}
	}
}
