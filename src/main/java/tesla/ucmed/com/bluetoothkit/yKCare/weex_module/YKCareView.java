package tesla.ucmed.com.bluetoothkit.yKCare.weex_module;

import java.util.ArrayList;
import java.util.Map;

import tesla.ucmed.com.bluetoothkit.yKCare.DeviceInfo;
import tesla.ucmed.com.bluetoothkit.yKCare.soap.TelemonitorBphTb;
import tesla.ucmed.com.bluetoothkit.yKCare.soap.TelemonitorSpo2Tb;
import tesla.ucmed.com.bluetoothkit.yKCare.soap.TelemonitorSugarTb;
import tesla.ucmed.com.bluetoothkit.yKCare.soap.TelemonitorTemperatureTb;

/**
 * What yKCare_BlueTooth reports to the screen; every call comes on the main thread.
 */
public interface YKCareView {
    /** The devices found so far in this scan. */
    void onScanFoundDevice(ArrayList<DeviceInfo> deviceScanList);

    /** The devices found when the scan ended. */
    void onScanCompleteDevice(ArrayList<DeviceInfo> deviceScanList);

    /** type, ConnectBTName and ConnectBTAddr of the device just connected. */
    void onDeviceInfo(Map<String, String> deviceMap);

    /** A BluetoothProfile state: 0 disconnected, 1 connecting, 2 connected. */
    void onStateChanged(int deviceState);

    void onBphData(TelemonitorBphTb telemonitorBphTb);

    void onSugarData(TelemonitorSugarTb telemonitorSugarTb);

    void onSpo2Data(TelemonitorSpo2Tb telemonitorSpo2Tb);

    void onTemperatureData(TelemonitorTemperatureTb telemonitorTemperatureTb);
}
