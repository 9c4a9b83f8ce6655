package tesla.ucmed.com.bluetoothkit.yKCare;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;

import tesla.ucmed.com.bluetoothkit.yKCare.soap.TelemonitorBphTb;
import tesla.ucmed.com.bluetoothkit.yKCare.soap.TelemonitorSpo2Tb;
import tesla.ucmed.com.bluetoothkit.yKCare.soap.TelemonitorSugarTb;
import tesla.ucmed.com.bluetoothkit.yKCare.soap.TelemonitorTemperatureTb;

/**
 * Connects the devices of each machine type through a BluetoothLeService and routes what they
 * send to the type's handler.
 *
 * The measuring device sends its readings as notifications of SERIAL_DATA_UUID (BLE serial
 * service SERIAL_SERVICE_UUID), in frames of this layout:
 *
 * <pre>
 *   0xAA 0x55 | token | length | payload (length bytes) | CRC-8
 *
 *   length counts the payload bytes only. CRC-8: polynomial x^8 + x^2 + x + 1 (0x07), initial
 *   value 0x00, no reflection, no final XOR, over token, length and payload. Values are
 *   unsigned; two-byte values are big-endian.
 *
 *   token 0x01 blood pressure, length 4: systolic (2 bytes), diastolic (2 bytes), mmHg
 *              -> message 11, TelemonitorBphTb
 *   token 0x02 SpO2, length 2: saturation (1 byte, %), pulse rate (1 byte, per minute)
 *              -> message 12, TelemonitorSpo2Tb
 *   token 0x03 temperature, length 2: hundredths of a degree Celsius (3652 = 36.52)
 *              -> message 13, TelemonitorTemperatureTb
 *   token 0x04 glucose, length 2: tenths of a mmol/L (56 = 5.6)
 *              -> message 14, TelemonitorSugarTb
 *
 *   e.g. glucose 5.6: AA 55 04 02 00 38 26; blood pressure 120/80: AA 55 01 04 00 78 00 50 27
 * </pre>
 *
 * A notification may hold part of a frame or several frames: bytes are buffered until a frame is
 * whole. Bytes before a header are skipped. A frame with a bad CRC is dropped and the search goes
 * on after its header; a frame with an unknown token or a length its token does not have is
 * ignored. Notifications of the ECG characteristics (GlobalData's ECG UUIDs) go to a GoMore.
 *
 * A lost link reaches the handler as message 1 with toast TOAST_LOST; a link that could not be
 * made, as message 1 with TOAST_FAILED.
 */
public class MachineManger {
	public static final int MACHINE_TYPE = 1;
	public static final UUID SERIAL_SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public static final UUID SERIAL_DATA_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	public static final String TOAST_LOST = "蓝牙设备链接已断开";
	public static final String TOAST_FAILED = "蓝牙设备链接失败";
	static final int TOKEN_BPH = 0x01;
	static final int TOKEN_SPO2 = 0x02;
	static final int TOKEN_TEMPERATURE = 0x03;
	static final int TOKEN_SUGAR = 0x04;
	static final String TAG = MachineManger.class.getSimpleName();

	/** What is held for one machine type. */
	private static class Machine {
		Handler handler;
		BluetoothLeService service;
		GoMore goMore;
		boolean started;
		boolean connected;
		final ByteArrayOutputStream frames = new ByteArrayOutputStream();
	}

	private final Context context;
	private final SparseArray<Machine> machines = new SparseArray<Machine>();

	public MachineManger(Context context) {
		this.context = context;
	}

	private Machine machine(int type) {
		Machine m = machines.get(type);
		if (m == null) {
			m = new Machine();
			machines.put(type, m);
		}
		return m;
	}

	/** From now on the type's received data is decoded and routed. */
	public synchronized void start(int type) {
		machine(type).started = true;
	}

	/** Stops routing the type's data and ends its ECG collection. */
	public synchronized void stop(int type) {
		Machine m = machine(type);
		m.started = false;
		stopGoMore(m);
	}

	public synchronized void setHandler(int type, Handler handler) {
		Machine m = machine(type);
		m.handler = handler;
		if (m.service != null) {
			m.service.attachHandler(handler);
		}
		if (m.goMore != null) {
			m.goMore.setHandler(handler);
		}
	}

	/**
	 * Opens the link to device. The type's earlier link is closed first when it is to another
	 * device or when fresh is set; otherwise BluetoothLeService reconnects through it. The handler
	 * gets state 1 (connecting) at once.
	 */
	public synchronized void connect(int type, BluetoothDevice device, boolean fresh) {
		Machine m = machine(type);
		if (m.service != null && (fresh || !device.getAddress().equals(m.service.deviceAddress))) {
			release(m);
		}
		if (m.service == null) {
			m.service = new BluetoothLeService(this, type);
		}
		m.frames.reset();
		m.service.attachHandler(m.handler);
		if (m.handler != null) {
			m.handler.obtainMessage(2, BluetoothProfile.STATE_CONNECTING, -1).sendToTarget();
		}
		if (!m.service.initialize(context) || !m.service.connect(device)) {
			toast(TOAST_FAILED);
			if (m.handler != null) {
				m.handler.obtainMessage(2, BluetoothProfile.STATE_DISCONNECTED, -1).sendToTarget();
			}
		}
	}

	public synchronized void disconnect(int type) {
		Machine m = machines.get(type);
		if (m != null && m.service != null) {
			m.service.disconnect();
		}
	}

	/** Closes every link and forgets every type. */
	public synchronized void clear() {
		for (int i = 0; i < machines.size(); i++) {
			release(machines.valueAt(i));
		}
		machines.clear();
		GlobalData.getInstance().connectedDevice = null;
	}

	private void release(Machine m) {
		stopGoMore(m);
		if (m.service != null) {
			m.service.disconnect();
			m.service.release();
			m.service = null;
		}
		m.connected = false;
	}

	/** GoMore.stop waits for its worker, so it runs on a thread of its own. */
	private void stopGoMore(Machine m) {
		final GoMore goMore = m.goMore;
		m.goMore = null;
		if (goMore != null) {
			new Thread(new Runnable() {
				public void run() {
					goMore.stop();
				}
			}).start();
		}
	}

	private void toast(String text) {
		MessageManager messageManager = GlobalData.getInstance().messageManager;
		if (messageManager != null) {
			messageManager.toast(text);
		}
	}

	public synchronized void onConnected(int type) {
		Machine m = machines.get(type);
		if (m == null || m.service == null) {
			return;
		}
		m.connected = true;
		DeviceInfo device = new DeviceInfo();
		device.name = m.service.deviceName;
		device.address = m.service.deviceAddress;
		GlobalData.getInstance().connectedDevice = device;
	}

	/** A link that was up is lost; one that never came up has failed. */
	public synchronized void onDisconnected(int type) {
		Machine m = machines.get(type);
		if (m == null) {
			return;
		}
		toast(m.connected ? TOAST_LOST : TOAST_FAILED);
		m.connected = false;
		m.frames.reset();
		GlobalData.getInstance().connectedDevice = null;
	}

	/**
	 * Turns on the serial notifications; an ECG service gets a GoMore, which turns on its own.
	 * Enabling waits for the descriptor write, so it runs on another thread.
	 */
	public synchronized void onServicesDiscovered(int type) {
		Machine m = machines.get(type);
		List<BluetoothGattService> services = m == null || m.service == null ? null : m.service.getServices();
		if (services == null) {
			return;
		}
		final BluetoothLeService service = m.service;
		for (BluetoothGattService gattService : services) {
			if (SERIAL_SERVICE_UUID.equals(gattService.getUuid())) {
				final BluetoothGattCharacteristic data = gattService.getCharacteristic(SERIAL_DATA_UUID);
				new Thread(new Runnable() {
					public void run() {
						service.setCharacteristicNotification(data, true);
					}
				}).start();
			} else if (GlobalData.ECG_SERVICE_UUID.equals(gattService.getUuid())) {
				if (m.goMore == null) {
					m.goMore = new GoMore(service);
					m.goMore.setHandler(m.handler);
					m.goMore.start();
					// No screen starts a recording, so the ECG device records while it is linked.
					m.goMore.startRecording();
				}
				m.goMore.initCharacteristics();
			}
		}
	}

	public synchronized void onDataReceived(UUID uuid, int type, byte[] data, int len) {
		Machine m = machines.get(type);
		if (m == null || !m.started) {
			return;
		}
		if (SERIAL_DATA_UUID.equals(uuid)) {
			m.frames.write(data, 0, len);
			decodeFrames(m);
		} else if (m.goMore != null) {
			m.goMore.handleNotification(uuid, data, len);
		}
	}

	/** Takes every whole frame out of the buffer and keeps the rest for the next notification. */
	private void decodeFrames(Machine m) {
		byte[] b = m.frames.toByteArray();
		int pos = 0;
		// a frame has at least header, token, length and CRC
		while (b.length - pos >= 5) {
			if (b[pos] != (byte) 0xAA || b[pos + 1] != (byte) 0x55) {
				pos++;
				continue;
			}
			int length = b[pos + 3] & 0xFF;
			if (b.length - pos < length + 5) {
				break;
			}
			if (crc8(b, pos + 2, length + 2) == (b[pos + 4 + length] & 0xFF)) {
				sendReading(m.handler, b[pos + 2] & 0xFF, b, pos + 4, length);
				pos += length + 5;
			} else {
				Log.w(TAG, "frame with a bad CRC dropped");
				pos += 2;
			}
		}
		m.frames.reset();
		m.frames.write(b, pos, b.length - pos);
	}

	private void sendReading(Handler handler, int token, byte[] b, int p, int length) {
		Object reading;
		int what;
		if (token == TOKEN_BPH && length == 4) {
			TelemonitorBphTb bph = new TelemonitorBphTb();
			bph.systolic = word(b, p);
			bph.diastolic = word(b, p + 2);
			reading = bph;
			what = 11;
		} else if (token == TOKEN_SPO2 && length == 2) {
			TelemonitorSpo2Tb spo2 = new TelemonitorSpo2Tb();
			spo2.spo2 = b[p] & 0xFF;
			spo2.heartRate = b[p + 1] & 0xFF;
			reading = spo2;
			what = 12;
		} else if (token == TOKEN_TEMPERATURE && length == 2) {
			TelemonitorTemperatureTb temperature = new TelemonitorTemperatureTb();
			temperature.temperature = word(b, p) / 100.0;
			reading = temperature;
			what = 13;
		} else if (token == TOKEN_SUGAR && length == 2) {
			TelemonitorSugarTb sugar = new TelemonitorSugarTb();
			sugar.sugar = word(b, p) / 10.0;
			reading = sugar;
			what = 14;
		} else {
			Log.w(TAG, "frame ignored: token " + token + ", length " + length);
			return;
		}
		if (handler != null) {
			handler.obtainMessage(what, reading).sendToTarget();
		}
	}

	private static int word(byte[] b, int p) {
		return (b[p] & 0xFF) << 8 | b[p + 1] & 0xFF;
	}

	static int crc8(byte[] b, int offset, int count) {
		int crc = 0;
		for (int i = offset; i < offset + count; i++) {
			crc ^= b[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x80) != 0 ? (crc << 1 ^ 0x07) & 0xFF : crc << 1 & 0xFF;
			}
		}
		return crc;
	}
}
