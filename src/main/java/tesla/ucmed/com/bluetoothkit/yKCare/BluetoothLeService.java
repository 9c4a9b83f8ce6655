/*
 * Wraps one Android GATT connection for the machine slot given by machineIndex, and passes
 * connection, service-discovery and data events on to MachineManger. Callers run initialize first
 * to obtain the adapter, then connect. The GATT callback reports state through setConnectionState,
 * which posts messages to any attached Handler and, on the first connection, starts a watchdog
 * thread that reconnects while the link is down. Read, write and notification requests share lock
 * and pending, so one request at a time waits for its callback. disconnect and release stop the
 * watchdog, and release also closes the GATT object.
 */
package tesla.ucmed.com.bluetoothkit.yKCare;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;

public class BluetoothLeService {
	private Context context;

	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	BluetoothGatt bluetoothGatt;
	private BluetoothDevice device;

	private BLEWatchDogThread watchDog;

	/**
	 * Read, write and descriptor-write callbacks clear pending and notify lock so that the caller
	 * blocked in the matching request method can continue.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// On connection the handler gets message 3 with name and address, then the state
			// message, and then service discovery starts; its result reaches machineManager
			// through onServicesDiscovered.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				if (handler != null) {
					Message msg = handler
							.obtainMessage(3);
					Bundle bundle = new Bundle();
					bundle.putString("device_name", deviceName);
					bundle.putString("device_addr",
							deviceAddress);
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
				setConnectionState(BluetoothProfile.STATE_CONNECTED);
				machineManager.onConnected(machineIndex);

				Log.w(TAG, "Device Connected");
				bluetoothGatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
				machineManager.onDisconnected(machineIndex);

				Log.w(TAG, "Device Disconnected");
			}

		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				machineManager.onServicesDiscovered(machineIndex);

			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			byte[] data = characteristic.getValue();
			// Null or empty values are dropped, so onDataReceived always gets at least one byte.
			if (data != null && data.length > 0) {
				machineManager.onDataReceived(characteristic.getUuid(), machineIndex, data,
								data.length);
			}

		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// The waiting caller is released before status is checked, so a failed read still
			// unblocks it; it then just gets no data.
			synchronized (lock) {
				pending = false;
				lock.notify();
			}
			if (status == BluetoothGatt.GATT_SUCCESS) {
				byte[] data = characteristic.getValue();
				if (data != null && data.length > 0) {
					machineManager.onDataReceived(characteristic.getUuid(), machineIndex, data,
							data.length);
				}
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			synchronized (lock) {
				pending = false;
				lock.notify();
			}
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.i(TAG, "onCharacteristicWrite successed");
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			synchronized (lock) {
				pending = false;
				lock.notify();
			}
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.i(TAG, "onDescriptorWrite successed");
			}
		}

	};
    /**
     * Holds a BluetoothProfile STATE_* value and starts at STATE_DISCONNECTED; the watchdog reads
     * it to decide whether to reconnect.
     */
    private int connectionState;
	MachineManger machineManager;
	int machineIndex;
	String deviceName;
	String deviceAddress;
    // Signalled by the GATT callbacks so that read/write requests complete one at a time
    Object lock;
    // Set under lock when a request is made and cleared by its callback, which may come first
    boolean pending;
    // A request whose callback never comes, as when the link drops, releases its caller after this
    static final long CALLBACK_TIMEOUT_MS = 5000;

    /**
     * May be null; it receives what=2 with the state in arg1, and what=3 with a Bundle holding
     * device_name and device_addr.
     */
    Handler handler;
	static final String TAG = BluetoothLeService.class.getSimpleName();

	public BluetoothLeService(MachineManger machineManger,
			int index) {
		machineManager = machineManger;
		machineIndex = index;
		bluetoothManager = null;
		bluetoothAdapter = null;
		bluetoothGatt = null;
		connectionState = BluetoothProfile.STATE_DISCONNECTED;
		lock = new Object();
	}

	/**
	 * The manager and adapter are cached, so later calls reuse them; false comes only when the
	 * system gives no Bluetooth service or adapter. enable() is only requested and not waited for,
	 * so true does not mean the radio is on yet.
	 */
	public boolean initialize(Context context) {
	    this.context = context;
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) this.context
					.getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				return false;
			}
		}
		if (bluetoothAdapter == null) {
			bluetoothAdapter = bluetoothManager.getAdapter();
			if (bluetoothAdapter == null) {
				return false;
			}
		}
		if (!bluetoothAdapter.isEnabled()) {
			bluetoothAdapter.enable();
        }

		return true;
	}
	/**
	 * Synchronized with setConnectionState, so a handler attached after the link is up replays
	 * message 3 and the state message it missed; when not connected it only stores the handler.
	 */
	public synchronized void attachHandler(Handler h) {
		handler = h;
		if (handler != null && connectionState == BluetoothProfile.STATE_CONNECTED) {
			Message msg = handler
					.obtainMessage(3);
			Bundle bundle = new Bundle();
			bundle.putString("device_name", deviceName);
			bundle.putString("device_addr",
					deviceAddress);
			msg.setData(bundle);
			handler.sendMessage(msg);
			handler.obtainMessage(2, connectionState, -1).sendToTarget();
		}
	}

	/**
	 * The watchdog is created only while watchDog is null, so repeated connections never start a
	 * second thread; it keeps the device known at the time it was created.
	 */
	private synchronized void setConnectionState(int newState) {
		connectionState = newState;
		if (handler != null)
		       handler.obtainMessage(2, connectionState, -1).sendToTarget();
		
		if (connectionState == BluetoothProfile.STATE_CONNECTED) {
			if (watchDog == null) {
				watchDog = new BLEWatchDogThread(this, device);
				watchDog.start();
			}
		}
	}

    // Periodically reconnects the device while the connection is down
    private class BLEWatchDogThread extends Thread {
		private boolean running;
		private BluetoothLeService service;
		private BluetoothDevice device;

		public BLEWatchDogThread(BluetoothLeService service,
				BluetoothDevice device) {
			Log.i(TAG, "create BLEWatchDogThread");

			running = true;
			this.service = service;
			this.device = device;
		}

		@Override
		public void run() {
			Log.i(TAG, "BEGIN BLEWatchDogThread");
			// The first check runs at once, when the state is normally connected, then every 40
			// seconds; exceptions, including interruption, are logged and the loop goes on until
			// cancel clears running, which is noticed only after the current sleep.
			while (running) {
				try {

					if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
						service.connect(device);
					}

					Thread.sleep(40 * 1000);
				} catch (Exception e) {
					Log.e(TAG, "BLEWatchDogThread Exception:", e);
				}
			}
			Log.i(TAG, "END BLEWatchDogThread");
		}

		public void cancel() {
			running = false;
		}
	}

	/**
	 * When the address matches the last one and a GATT object exists, it is reused with
	 * bluetoothGatt.connect(); any other device gets a new GATT with autoConnect false. Both paths
	 * set CONNECTING directly, with no handler message, and CONNECTED arrives later through the
	 * callback. False means no adapter, a null device, or a refused reconnect.
	 */
	public boolean connect(BluetoothDevice device) {
	   boolean result = true;
		if (bluetoothAdapter == null || device == null) {
			result = false;
		} else {
			final String strDeviceAddress = device.getAddress();
			if (deviceAddress != null && strDeviceAddress.equals(deviceAddress)
					&& bluetoothGatt != null) {
				if (bluetoothGatt.connect()) {
					deviceAddress = strDeviceAddress;
					deviceName = device.getName();

					connectionState = BluetoothProfile.STATE_CONNECTING;
				} else {
				    result = false;
				}
			} else {
				bluetoothGatt = device.connectGatt(this.context, false, gattCallback);
				deviceAddress = strDeviceAddress;
				deviceName = device.getName();
				this.device = device;
				connectionState = BluetoothProfile.STATE_CONNECTING;
					
			}
		}
		return result;
	}

	/**
	 * The watchdog is stopped first so it cannot reconnect. The state becomes DISCONNECTED at
	 * once, and the GATT object is kept so a later connect to the same address can reuse it.
	 */
	public void disconnect() {
		if ((bluetoothAdapter == null) || (bluetoothGatt == null)) {
			return;
		}
		if (watchDog != null) {
			watchDog.cancel();
			watchDog = null;
		}
		bluetoothGatt.disconnect();
		connectionState = BluetoothProfile.STATE_DISCONNECTED;
		
	}

	/**
	 * After close the reference is dropped, so the next connect opens a new GATT; connectionState
	 * is left as it was.
	 */
	public void release() {
		if (bluetoothGatt == null) {
			return;
		}
		if (watchDog != null) {
			watchDog.cancel();
		    watchDog = null;
		}

		bluetoothGatt.close();
		bluetoothGatt = null;

	}

	/**
	 * Does nothing unless connected. Otherwise it blocks the caller until onCharacteristicRead
	 * notifies lock, or CALLBACK_TIMEOUT_MS has passed; a rejected request does not wait.
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (bluetoothAdapter == null || bluetoothGatt == null
				|| characteristic == null
				|| connectionState != BluetoothProfile.STATE_CONNECTED) {
			return;
		}
		try {
			synchronized (lock) {
				pending = true;
				// lock is held from setting pending until wait releases it, and the callback needs
				// lock to notify, so its notify cannot happen before the wait starts. A request
				// that returns false skips the wait.
				if (bluetoothGatt.readCharacteristic(characteristic) && pending) {
					lock.wait(CALLBACK_TIMEOUT_MS);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The data is stored in the characteristic before the request, which then blocks like
	 * readCharacteristic; an interrupt only prints the trace and returns.
	 */
	public void writeCharacteristic(
			BluetoothGattCharacteristic characteristic, byte[] data) {
		if (bluetoothAdapter == null || bluetoothGatt == null
				|| characteristic == null
				|| connectionState != BluetoothProfile.STATE_CONNECTED) {
			return;
		}
		characteristic.setValue(data);
		try {
			synchronized (lock) {
				pending = true;
				if (bluetoothGatt.writeCharacteristic(characteristic) && pending) {
					lock.wait(CALLBACK_TIMEOUT_MS);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
        }
	}

	/**
	 * Notifications are switched on locally, and then the client config descriptor is written with
	 * ENABLE_NOTIFICATION_VALUE and waited on. With enabled false, or with no such descriptor,
	 * only the local setting changes and nothing waits.
	 */
	public void setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (bluetoothAdapter == null || bluetoothGatt == null
				|| characteristic == null
				|| connectionState != BluetoothProfile.STATE_CONNECTED) {
			return;
		}
		bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		if (enabled) {
			BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(GlobalData.CLIENT_CONFIG_UUID);
			if (clientConfig != null) {
				clientConfig
						.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				try {
					synchronized (lock) {
						pending = true;
						if (bluetoothGatt.writeDescriptor(clientConfig) && pending) {
							lock.wait(CALLBACK_TIMEOUT_MS);
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Null before any connect or after release; otherwise the services the GATT holds, which are
	 * empty until discovery has finished.
	 */
	public List<BluetoothGattService> getServices() {
		if (bluetoothGatt == null)
			return null;
		return bluetoothGatt.getServices();

	}

}
