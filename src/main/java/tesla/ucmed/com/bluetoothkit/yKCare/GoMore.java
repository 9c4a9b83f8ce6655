/*
 * Reassembles ECG frames from BLE notifications, decodes them into 255-sample segments, streams a
 * rolling window to a UI handler and, while recording, packs every ten segments into a stored ECG
 * record. handleNotification runs on the caller's thread and hands each finished 360-byte frame to
 * the worker thread started by start(). The worker calls decodeSegment, which calls flush.
 * frameQueue's monitor guards the queue and the segment and heart-rate lists that both threads
 * touch. initCharacteristics needs the service's discovered GATT services, and start must run
 * before stop, which joins the worker.
 */
package tesla.ucmed.com.bluetoothkit.yKCare;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import tesla.ucmed.com.bluetoothkit.yKCare.ecg.GlobalMeasurements;
import tesla.ucmed.com.bluetoothkit.yKCare.ecg.LeadType;
import tesla.ucmed.com.bluetoothkit.yKCare.ecg.Signal;
import tesla.ucmed.com.bluetoothkit.yKCare.ecg.Signals;
import tesla.ucmed.com.bluetoothkit.yKCare.soap.TelemonitorEcgTb;

public final class GoMore {
	BluetoothGattCharacteristic batteryCharacteristic;
	BluetoothGattCharacteristic commandCharacteristic;
	BluetoothGattCharacteristic ecgDataCharacteristic;
	BluetoothGattCharacteristic heartRateCharacteristic;
	/**
	 * Next free index in ecgBuffer for the frame being assembled: 17 after packet 1, 340 after
	 * packet 20.
	 */
	private int writeOffset;
	private byte[] ecgBuffer = null;

	/**
	 * Packet index expected next; it advances after every packet with index up to 20, so after
	 * packet k it expects k + 1.
	 */
	private int frameIndex;
	/**
	 * Level byte of each packet, in packet order; these become the last 20 bytes of a frame.
	 */
	private byte[] tailBuffer;

	private int leadOffFlag;
	private int heartRate;
	private int batteryPower;
	private long startTime;

	/**
	 * Segments in the display window, from 1 to displaySegmentLimit; it wraps to 0 after the fifth
	 * so the next segment overwrites from the start.
	 */
	private int segmentCount;
	/**
	 * Rolling display buffer: it grows by 255 samples per segment up to displaySegmentLimit * 255
	 * = 1275, then is overwritten in place.
	 */
	private short[] ecgSamples;
	/**
	 * Segments decoded since the last flush; flush stores a record when this reaches segmentSize.
	 */
	private int pendingSegments;
	private int segmentSize;
	private int displaySegmentLimit;
	/**
	 * Decoded segments since the last flush, in arrival order; flush reads the first
	 * pendingSegments of them.
	 */
	private List<short[]> sampleBlocks;
	/**
	 * Heart-rate readings since the last flush, averaged into each record.
	 */
	private List<Integer> heartRates;
	private double scaleFactor;
	private boolean recording;
	/**
	 * Records stored since startTime; each one adds ten seconds to the next measureTime.
	 */
	private long segmentIndex;
	private String deviceId;
	private ECGAnalysis analysis;
	/**
	 * Set while an event is running; eventProgress counts records saved after the one that started
	 * it, up to eventTotal.
	 */
	private boolean eventMode;
	private int eventTotal;
	private int eventProgress;
	private Handler handler = null;
	BluetoothLeService bleService;
	private final int idleState = 1;
	private final int readyState = 10;
	private final int errorState = 5;
	/**
	 * Complete frames waiting for the worker; its monitor also guards decoding, flushing and the
	 * recording resets.
	 */
	List<byte[]> frameQueue = null;
	Boolean running = false;
	private Thread worker;

	public void setHandler(Handler handler) {
		synchronized (this) {
			this.handler = handler;
		}
	}

	public GoMore(BluetoothLeService service) {
		this.pendingSegments = 0;
		this.segmentCount = 0;
		this.ecgSamples = null;
		this.sampleBlocks = null;
		this.heartRates = null;
		this.frameQueue = null;
		this.running = false;
		this.handler = null;

		this.bleService = service;
		this.sampleBlocks = new ArrayList<short[]>();
		this.heartRates = new ArrayList<Integer>();
		this.segmentSize = 10;
		this.displaySegmentLimit = 5;
		this.scaleFactor = 2.9D;
		this.frameQueue = new ArrayList<byte[]>();
		this.analysis = new ECGAnalysis();
		this.eventMode = false;
		this.eventTotal = 0;
		this.eventProgress = 0;

		this.tailBuffer = new byte[20];
		this.ecgBuffer = new byte[17 * 20];
	}

	/**
	 * The worker waits on frameQueue while it is empty, decodes every queued frame and clears the
	 * queue; once stop() has set running to false, the worker makes one forced flush so that fewer
	 * than segmentSize pending segments still get stored, and ends.
	 */
	public void start() {
		this.running = true;
		this.analysis.start();
		this.frameQueue.clear();

		worker = new Thread(new Runnable() {
			public void run() {
				while (true){
					synchronized (GoMore.this.frameQueue) {
						try {
							// A frame or a stop that came while this thread was busy is not waited for.
							if (GoMore.this.running && GoMore.this.frameQueue.isEmpty()) {
								GoMore.this.frameQueue.wait();
							}
							for (byte[] packet : GoMore.this.frameQueue) {
								GoMore.this.decodeSegment(packet);
							}
							GoMore.this.frameQueue.clear();
							if (!running){
								flush(true);
								return;
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		worker.start();
	}

	/**
	 * start must have run first, since worker is joined here; setting running and notifying under
	 * the lock wakes a worker waiting on an empty queue.
	 */
	public void stop() {
		synchronized (this.frameQueue) {
			this.running = false;
			frameQueue.notify();
		}
		// Waits for the worker's forced flush, so the lists below are cleared after it.
		try {
			worker.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		this.ecgSamples = null;

		// The worker has ended by now, so these lists are cleared without the lock.
		this.sampleBlocks.clear();
		this.heartRates.clear();
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		this.analysis.stop();

		GlobalData.getInstance().recording = false;
	}

	public void startRecording() {
		// The worker decodes under the frameQueue lock, so it never sees these half reset.
		synchronized (this.frameQueue) {
			this.recording = true;
			this.ecgSamples = null;
			this.segmentCount = 0;
			this.startTime = 0;
			this.segmentIndex = 0L;
		}
		GlobalData.getInstance().recording = true;
	}

	/**
	 * Takes the battery level characteristic from the battery service (first match) and the
	 * command, data and heart-rate characteristics from the ECG service (last match), all matched
	 * by UUIDs from GlobalData.
	 */
	public void initCharacteristics() {
		List<BluetoothGattService> bgss = bleService.getServices();

		for (BluetoothGattService bgs : bgss) {
			if (bgs.getUuid().equals(GlobalData.BATTERY_SERVICE_UUID)) {
				for (BluetoothGattCharacteristic bgc : bgs
						.getCharacteristics()) {
					if (bgc.getUuid().equals(GlobalData.BATTERY_LEVEL_UUID)) {
						batteryCharacteristic = bgc;
						break;
					}
				}
			} else if (bgs.getUuid().equals(GlobalData.ECG_SERVICE_UUID)) {
				for (BluetoothGattCharacteristic bgc : bgs
						.getCharacteristics()) {
					if (bgc.getUuid().equals(GlobalData.ECG_COMMAND_UUID)) {
						commandCharacteristic = bgc;
					} else if (bgc.getUuid().equals(GlobalData.ECG_DATA_UUID)) {
						ecgDataCharacteristic = bgc;
					} else if (bgc.getUuid().equals(GlobalData.HEART_RATE_UUID)) {
						heartRateCharacteristic = bgc;
					}
				}
			}
		}

		// Off the calling thread, in this order: read the battery level, enable notifications for
		// battery, ECG data and heart rate, then write the one-byte command.
		new Thread(new Runnable() {
			public void run() {
				bleService.readCharacteristic(batteryCharacteristic);
				bleService.setCharacteristicNotification(batteryCharacteristic,
						true);
				bleService.setCharacteristicNotification(ecgDataCharacteristic,
						true);
				bleService.setCharacteristicNotification(
						heartRateCharacteristic, true);

				byte[] cmd = { -19 };
				bleService.writeCharacteristic(commandCharacteristic, cmd);
			}
		}).start();
	}

	/**
	 * Dispatches one notification by characteristic UUID; b must hold the bytes read for that
	 * type: 1 for battery, 2 for heart rate, 20 for an ECG data packet (3 header bytes and 17
	 * payload bytes).
	 */
	public void handleNotification(UUID uuid, byte[] b, int len) {
		if (uuid.equals(GlobalData.BATTERY_LEVEL_UUID)) {
			this.batteryPower = (b[0] & 0xFF);
		} else if (uuid.equals(GlobalData.HEART_RATE_UUID)) {
			// Bit 1 of the flags byte is the lead-off flag; b[1] is read unsigned, so 0xB4 gives
			// 180.
			this.leadOffFlag = b[0] >> 1 & 0x1;
			this.heartRate = (b[1] & 0xFF);
			// The worker reads the list in flush, under the frameQueue lock.
			synchronized (this.frameQueue) {
				this.heartRates.add(Integer.valueOf(this.heartRate));
			}
		} else if (uuid.equals(GlobalData.ECG_DATA_UUID)) {
			if (b[0] == -19) {
				// With bit 0 of the second byte clear, the same command as in initCharacteristics
				// is written again, on a new thread.
				if ((b[1] & 0x1) == 0){
					new Thread(new Runnable() {
						public void run() {
							byte[] cmd = { -19 };
							bleService.writeCharacteristic(commandCharacteristic, cmd);
						}
					}).start();
				}
			} else if (b[0] == -20) {
				// a frame arrives as 20 packets, each with one level byte and 17 payload bytes
				int index = b[2] & 0xFF;
				// Indexes above 20 are ignored. A packet whose index is neither 1 nor the expected
				// one loses its payload, and because frameIndex still advances below, the rest of
				// that frame is dropped until the next index 1.
				if (index <= 20) {
					if (index == 1) { // first packet of a frame
						this.frameIndex = 1;
						this.tailBuffer[(this.frameIndex - 1)] = b[1];
						System.arraycopy(b, 3, this.ecgBuffer, 0,
								17);
						this.writeOffset = 17;
					} else if (index == this.frameIndex) {
						this.tailBuffer[(this.frameIndex - 1)] = b[1];
						System.arraycopy(b, 3, this.ecgBuffer,
								this.writeOffset, 17);
						this.writeOffset += 17;
						if (index == 20) {
							// Frame layout handed to the worker: 340 payload bytes followed by the
							// 20 level bytes.
							byte[] jp = new byte[17 * 20 + 20];
							System.arraycopy(this.ecgBuffer, 0, jp, 0, 17 * 20);
							System.arraycopy(this.tailBuffer, 0, jp, 17 * 20,
									20);
							synchronized(this.frameQueue){
								this.frameQueue.add(jp);
								this.frameQueue.notify();
							}
						}
					}
					frameIndex += 1;
				}
			}
		}
	}

	/**
	 * Stores any pending segments as a final record when recording, drops frames not yet decoded,
	 * and restarts timing, the display window and packet assembly.
	 */
	public void reset() {
		// Under the lock the worker decodes with, so the flush does not run beside a decode.
		synchronized(this.frameQueue){
			this.frameQueue.clear();
			flush(true);
			this.startTime = 0;
			this.segmentIndex = 0;
			this.ecgSamples = null;
			this.segmentCount = 0;
			this.frameIndex = 0;
		}
	}

	/**
	 * Runs on the worker under the frameQueue lock. The 340 frame bytes are Base64 text that
	 * decodes to 255 bytes (340 / 4 * 3), one per sample.
	 */
	public void decodeSegment(byte[] data) {
		byte[] ecgBytes = new byte[340];
		byte[] levels = new byte[20];
		System.arraycopy(data, 0, ecgBytes, 0, 340);
		System.arraycopy(data, 340, levels, 0, 20);
		ecgBytes = Base64.decode(new String(ecgBytes), 0);
		short[] samples = new short[255];
		long now;
		for (int i = 0; i < 255; i++) {
			// every 15 samples share one level byte
			int level = levels[(i / 15)] & 0xFF;
			// Because + binds before <<, this is ((byte + (level - 1) * 128) << 4) / level; e.g.
			// byte 64 with level 2 gives (64 + 128) << 4 = 3072, and 3072 / 2 = 1536.
			samples[i] = (short) (((ecgBytes[i] & 0xFF) + (level - 1) * 128 << 4)
					/ level);
		}
		this.sampleBlocks.add(samples);

		// Set on the first segment after startTime was cleared, from the device clock plus
		// clockOffset, truncated to whole seconds: 1234567 ms becomes 1234000.
		if (this.startTime == 0) {
			now = Calendar.getInstance().getTimeInMillis()
					+ GlobalData.getInstance().clockOffset;
			now = now / 1000L * 1000L;
			this.startTime = now;
		}

		this.pendingSegments += 1;

		this.segmentCount += 1;
		// Trace: segments 1 to 5 grow the window to 255, 510, ... 1275 samples. The fifth wraps
		// segmentCount to 0, so segment 6 has segmentCount 1 and overwrites samples 0 to 254. The
		// grow branch sizes by segmentCount, so segmentCount and ecgSamples must be reset
		// together.
		if (this.ecgSamples == null) {
			this.ecgSamples = new short[255];
			System.arraycopy(samples, 0, this.ecgSamples, 0, 255);
		} else if (this.ecgSamples.length < this.displaySegmentLimit * 255) {
			short[] newdata = new short[this.segmentCount * 255];
			System.arraycopy(this.ecgSamples, 0, newdata, 0,
					this.ecgSamples.length);
			System.arraycopy(samples, 0, newdata, this.ecgSamples.length, 255);

			this.ecgSamples = newdata;
		} else {
			System.arraycopy(samples, 0, this.ecgSamples,
					(this.segmentCount - 1) * 255, 255);
		}

		// handler is guarded by this, as in setHandler.
		synchronized (this) {
			if (this.handler != null) {
				Signals signals = new Signals();
				signals.setChannelCount((byte) 1);
				signals.resolution = this.scaleFactor;
				signals.sampleRate = 255;
				signals.channels[0] = new Signal();
				signals.channels[0].leadType = LeadType.II;
				signals.channels[0].start = 0;
				signals.channels[0].length = this.ecgSamples.length;
				// A copy, since a later segment overwrites the buffer in place while the UI draws.
				signals.channels[0].data = this.ecgSamples.clone();

				// what 10: live ECG stream update
				Message msg1 = this.handler.obtainMessage(10,
						this.leadOffFlag, this.heartRate, signals);
				Bundle b = new Bundle();
				b.putInt("battery_power", this.batteryPower);
				msg1.setData(b);
				this.handler.sendMessage(msg1);
			}
		}
		if (this.segmentCount == this.displaySegmentLimit) {
			this.segmentCount = 0;
		}

		// Stores a record only once ten segments are pending; the worker's exit and reset force
		// out the remainder.
		flush(false);
	}

	/**
	 * Turns the pending segments into one record when pendingSegments reaches segmentSize, or when
	 * forced with at least one pending; without recording it only discards them and restarts
	 * timing. The lists and count are cleared in every case, even after an exception, so a failed
	 * record is not retried.
	 */
	private void flush(boolean force) {
		if ((this.pendingSegments == this.segmentSize)
				|| ((force) && (this.pendingSegments > 0))) {
			if (this.recording) {
				try {

					// Records are spaced ten seconds apart from startTime: segmentIndex 2 gives
					// startTime + 20000 ms.
					long now = this.startTime + this.segmentIndex * 10L * 1000L;
					this.segmentIndex += 1L;
					int sum = 0;
					for (int hr : this.heartRates) {
						sum += hr;
					}
					// Rounded mean, e.g. sum 145 over 2 values gives (145 + 1) / 2 = 73; 0 when
					// no heart rate came.
					int meanHeartbeat = (sum + this.heartRates.size() / 2)
							/ Math.max(1, this.heartRates.size());

					GlobalMeasurements meas = new GlobalMeasurements();
					meas.setHeartRate((char) meanHeartbeat);
					Signals signals = new Signals();
					signals.setChannelCount((byte) 1);
					signals.resolution = this.scaleFactor;

					signals.sampleRate = 255;
					signals.channels[0] = new Signal();
					signals.channels[0].leadType = LeadType.II;
					signals.channels[0].start = 0;
					signals.channels[0].length = (255 * this.pendingSegments);
					short[] data = new short[255 * this.pendingSegments];
					for (int i = 0; i < this.pendingSegments; i++) {
						System.arraycopy(this.sampleBlocks.get(i), 0, data, i
								* 255, 255);
					}
					signals.channels[0].data = data;

					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					GlobalMeasurements.write(meas, buf);
					Signals.write(signals, buf);
					byte[] contents = buf.toByteArray();
					buf.close();

					TelemonitorEcgTb ecgRecord = new TelemonitorEcgTb();
					ecgRecord.userId = GlobalData.getInstance().currentUserId;
					ecgRecord.heartRate = meas.getHeartRate();
					ecgRecord.prInterval = 29999;
					ecgRecord.qrsDuration = 29999;
					ecgRecord.qtInterval = 29999;
					ecgRecord.qtcInterval = 29999;
					ecgRecord.axes = "999 999 999";
					ecgRecord.channelCount = 1;
					ecgRecord.deviceId = deviceId;
					ecgRecord.content = contents;
					ecgRecord.measureTime = now;
					// Each 255-sample segment counts as one second, so a full record of 10
					// segments lasts 10000 ms.
					ecgRecord.duration = this.pendingSegments * 1000;

					// When eventRequested is set and no event is running, this record starts an event
					// of saveSeconds / 10 records (60 gives 6). Up to eventTotal earlier records with
					// uploadState == 0 are fetched back from ecgStore, stopping at the first null, and
					// are reversed so the oldest comes first and this record comes last.
					if ((GlobalData.getInstance().eventRequested)&&(!this.eventMode)){
						this.eventMode = true;
						this.eventTotal = (GlobalData.getInstance().saveSeconds / 10);
						this.eventProgress = 0;
						ArrayList<TelemonitorEcgTb> temp = new ArrayList<TelemonitorEcgTb>();
						temp.add(ecgRecord);

						TelemonitorEcgTb prev = ecgRecord;
						for (int i = eventTotal - 1; i >= 0; i--){
							prev = GlobalData.getInstance().ecgStore.findPrevious(prev.userId, prev.measureTime, true);
							if (prev == null){
								break;
							}
							if (prev.uploadState == 0){
								temp.add(prev);
							}
						}
						Collections.reverse(temp);
						// The record that starts the event is saved with uploadState 1 and queued
						// after the backfilled records, then the uploader is flushed at once.
						ecgRecord.uploadState = 1;
						ecgRecord.ecgType = 99;
						GlobalData.getInstance().ecgStore.save(ecgRecord);
						for (int i = 0; i < temp.size(); i++){
							TelemonitorEcgTb node = temp.get(i);
							GlobalData.getInstance().uploader.add(1, node, false);
						}
						GlobalData.getInstance().uploader.flush();
						temp.clear();
					}
					else if ((this.eventMode)){
						// Each later record in an event is saved and queued on its own and counts
						// toward eventTotal; the starting record does not count, so saveSeconds 60
						// gives it plus six more.
						ecgRecord.uploadState = 1;
						GlobalData.getInstance().ecgStore.save(ecgRecord);
						GlobalData.getInstance().uploader.add(1, ecgRecord, true);
						eventProgress += 1;
					}
					// Every stored record, event or not, goes to the analysis queue with the
					// current event flag.
					analysis.enqueue(ecgRecord, signals, eventMode);
					if (eventMode){
						// With saveSeconds below 10, eventTotal is 0 and the event ends in the
						// same flush that started it.
						if (eventProgress == eventTotal){
							GlobalData.getInstance().eventRequested = false;
							this.eventMode = false;
							synchronized (this) {
								if (this.handler != null) {
									// what 8: event recording complete
									this.handler.obtainMessage(8, -1, -1).sendToTarget();
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// When not recording, timing restarts, so the next recording starts its clock at
				// its own first segment.
				this.startTime = 0L;
				this.segmentIndex = 0L;
			}

			this.sampleBlocks.clear();
			this.heartRates.clear();
			this.pendingSegments = 0;
		}
	}
}
