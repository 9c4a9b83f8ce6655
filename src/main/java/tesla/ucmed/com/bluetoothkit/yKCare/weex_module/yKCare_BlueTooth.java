/*
 * Connects a YKCareView to Bluetooth scanning and to the shared machine manager. start asks for
 * the Bluetooth and location permissions, turns the adapter on, registers the handler with the
 * managers and starts discovery, or waits through enabledReceiver until the adapter reports it is
 * on. discoveryReceiver collects devices whose upper-cased name contains deviceNamePrefix into
 * foundDevices, removing duplicates by address, and passes the list to the view after each find
 * and when the scan ends. The handler turns manager messages into view callbacks by their what
 * code. The adapter and the device lists are static, so every instance shares them.
 */
package tesla.ucmed.com.bluetoothkit.yKCare.weex_module;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tesla.ucmed.com.bluetoothkit.yKCare.DeviceInfo;
import tesla.ucmed.com.bluetoothkit.yKCare.GlobalData;
import tesla.ucmed.com.bluetoothkit.yKCare.MachineManger;
import tesla.ucmed.com.bluetoothkit.yKCare.soap.TelemonitorBphTb;
import tesla.ucmed.com.bluetoothkit.yKCare.soap.TelemonitorSpo2Tb;
import tesla.ucmed.com.bluetoothkit.yKCare.soap.TelemonitorSugarTb;
import tesla.ucmed.com.bluetoothkit.yKCare.soap.TelemonitorTemperatureTb;

public class yKCare_BlueTooth {

    public static final String logTag = yKCare_BlueTooth.class.getSimpleName();

    /**
     * Machine type passed to every machineManager call, so start, connect, disconnect and stop all
     * act on the same machine.
     */
    final int machineType = MachineManger.MACHINE_TYPE;
    /**
     * Compared against the device name after it is upper-cased, so only an upper-case prefix can
     * match.
     */
    public String deviceNamePrefix = "PC_300SNT";
    IntentFilter foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);

    YKCareView view;
    private Context context;
    static BluetoothAdapter bluetoothAdapter;
    /**
     * Created by startDiscovery and null before the first scan; isDeviceFound and
     * loadBondedDevices need it to exist.
     */
    static ArrayList<DeviceInfo> foundDevices;
    private static ArrayList<DeviceInfo> savedDevices;

    public yKCare_BlueTooth(Context context, YKCareView view) {
        this.context = context;
        this.view = view;
    }

    public void start() {
        // Created only once and kept across later start calls, so records from addDevice survive a
        // close and restart.
        if (savedDevices == null) savedDevices = new ArrayList<>();

        //初始化全局数据
        GlobalData.getInstance().init(context.getApplicationContext());

        //初始化数据管理
        if(GlobalData.getInstance().storage.getBoolean("isFirst", true)) {
            GlobalData.getInstance().storage.putBoolean("isFirst", false);
        }

        //请求权限
        AndPermission.with(context).requestCode(100).permission(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION).callback(new PermissionListener() {
            @Override
            public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
                // 权限申请成功回调。
                //获取蓝牙适配器
                if(bluetoothAdapter == null) {
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                }
                // enable() is asynchronous, so the isEnabled() value read below may still be
                // false.
                if(bluetoothAdapter != null && !bluetoothAdapter.isEnabled()){
                    bluetoothAdapter.enable();
                }

                // The handler is registered before the adapter null check, so manager messages
                // still reach the view on a device without Bluetooth.
                GlobalData.getInstance().machineManager.start(machineType);
                GlobalData.getInstance().machineManager.setHandler(machineType, handler);
                GlobalData.getInstance().messageManager.setHandler(handler);

                // A device without Bluetooth has no adapter to scan with.
                if (bluetoothAdapter == null) {
                    return;
                }
                Log.v(logTag, "success = " + bluetoothAdapter.isEnabled());
                if (bluetoothAdapter.isEnabled()) {
                    startDiscovery(null);
                } else {
                    // Discovery starts once the adapter reports that it is on.
                    context.registerReceiver(enabledReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                }
            }

            @Override
            public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                // 权限申请失败回调。
                Log.v(logTag, "onFailed = "+ deniedPermissions.toString());
            }
        }).start();
    }

    //关闭
    public void close() {
        //关闭蓝牙适配器
        if(bluetoothAdapter != null){
            bluetoothAdapter.cancelDiscovery();
            // This turns Bluetooth off for the whole system, and clearing the static reference
            // makes the next start fetch the adapter again.
            bluetoothAdapter.disable();
            bluetoothAdapter = null;
        }

        // If discovery already finished, discoveryReceiver was unregistered and unregisterReceiver
        // throws IllegalArgumentException; the catch absorbs it, and the clear in the same block
        // is skipped.
        try {
            //注销BroadcastReceiver
            context.unregisterReceiver(discoveryReceiver);
            //清空 NearbyDevices中的数据
            foundDevices.clear();
        }catch (Exception e){}

        //停止获取相关设备数据
        GlobalData.getInstance().machineManager.stop(machineType);
    }

    //获取蓝牙状态
    public void logAdapterState() {
        //获取蓝牙适配器
        if(bluetoothAdapter != null) {
            Log.v(logTag, "getBluetoothAdapterState = " + bluetoothAdapter.getState());
        }
    }
    public void resume() {

    }

    public void stopDiscovery() {
        if(bluetoothAdapter != null) {
            //停止搜索附近蓝牙设备
            if(bluetoothAdapter.isDiscovering()){
                bluetoothAdapter.cancelDiscovery();
            }

            Log.v(logTag, "stopBluetoothDevicesDiscovery = " + bluetoothAdapter.isDiscovering());
        }
    }
    //寻设备（开始搜索）
    public void startDiscovery(Map device) {
        //设置蓝牙Receiver
        IntentFilter discoveryFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // One receiver is registered for two filters, so a single unregisterReceiver call removes
        // both; bluetoothAdapter must be non-null here.
        context.registerReceiver(discoveryReceiver, discoveryFilter);
        discoveryFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(discoveryReceiver, discoveryFilter);

        //开始搜索附近蓝牙设备
        if (bluetoothAdapter.isDiscovering()) {
            // A scan that is still running is cancelled first, so the new scan starts clean.
            bluetoothAdapter.cancelDiscovery();
        }

        //清空 foundDevices中的数据
        foundDevices = new ArrayList<>();
        //刷新 NearbyDevices UI
        view.onScanFoundDevice(foundDevices);

        //开始搜索
        bluetoothAdapter.startDiscovery();
    }
    //连接设备
    public void connectDevice(String strAddress) {
        // getRemoteDevice rejects lower-case hex, so an address such as "00:1a:7d:da:71:13" is
        // upper-cased to "00:1A:7D:DA:71:13" first.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(strAddress.toUpperCase());
        GlobalData.getInstance().machineManager.connect(machineType, device, false);
    }

    public void disconnectAll() {
        // The connection is closed before the machine is stopped and the manager is cleared.
        GlobalData.getInstance().machineManager.disconnect(machineType);
        GlobalData.getInstance().machineManager.stop(machineType);
        GlobalData.getInstance().machineManager.clear();
    }
    //解除所有配对
    private void removeBonds(BluetoothAdapter bluetoothAdapter) {
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : bondedDevices) {
            try {
                // removeBond is not public API on BluetoothDevice, so it is looked up by
                // reflection; failures are logged and the loop goes on to the next device.
                Method method = BluetoothDevice.class.getMethod("removeBond");
                Boolean result = (Boolean) method.invoke(device, (Object[]) null);
                Log.v(logTag, result.toString());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
    }
    // Starts the discovery that waited for the adapter to come on, once.
    final BroadcastReceiver enabledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing state extra gives -1, and transitional states such as turning on are
            // ignored; unregistering before startDiscovery makes this run only once.
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                context.unregisterReceiver(enabledReceiver);
                startDiscovery(null);
            }
        }
    };
    //Receiver
    final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        // 发现蓝牙设备或搜索结束时被调用。
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // getName can return null for a device that has not sent its name, and such
                // devices are skipped.
                String deviceName = device.getName();

                if (!TextUtils.isEmpty(deviceName)) {
                    deviceName = deviceName.toUpperCase();
                    // A device named "pc_300snt-a" becomes "PC_300SNT-A", contains the prefix and
                    // is added unless its address is already in foundDevices.
                    if (deviceName.contains(deviceNamePrefix) && !isDeviceFound(device.getAddress())) {
                        DeviceInfo deviceInfo = new DeviceInfo();
                        deviceInfo.name = deviceName;
                        deviceInfo.address = device.getAddress();
                        foundDevices.add(deviceInfo);
                    }
                }
                //刷新 NearbyDevices UI
                view.onScanFoundDevice(foundDevices);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                view.onScanCompleteDevice(foundDevices);
                // Unregistering here means each startDiscovery call must register the receiver
                // again, which it does.
                context.unregisterReceiver(discoveryReceiver);
            }
        }
    };

    //Handler
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 消息提示
                case 1:
                    // Code 1 only logs a lost or failed connection; other toast texts are ignored.
                    if (msg.getData().getString("toast").equals(MachineManger.TOAST_LOST)) {
                        Log.v(logTag, "connectionLost");
                    } else if (msg.getData().getString("toast").equals(MachineManger.TOAST_FAILED)) {
                        Log.v(logTag, "connectionFailed");
                    }
                    break;
                //蓝牙设备状态
                case 2:
                    // arg1 carries the connection state number, which is passed to the view
                    // unchanged.
                    view.onStateChanged(msg.arg1);
                    break;
                case 3:
                    String bluetoothName = msg.getData().getString("device_name");
                    String bluetoothAddress = msg.getData().getString("device_addr");

                    Map<String,String> map = new HashMap<>();
                    map.put("type", "MESSAGE_DEVICE_INFO");
                    map.put("ConnectBTName", bluetoothName);
                    map.put("ConnectBTAddr", bluetoothAddress);

                    // The connected device is recorded in savedDevices before the view is told
                    // about it.
                    addDevice(bluetoothName, bluetoothAddress);

                    view.onDeviceInfo(map);
                    break;

                //血压值
                case 11:
                    // Codes 11 to 14 expect msg.obj to be the matching record type; any other
                    // object makes the cast throw ClassCastException.
                    TelemonitorBphTb bphTb = (TelemonitorBphTb)msg.obj;
                    view.onBphData(bphTb);
                    break;

                //血氧值
                case 12:
                    TelemonitorSpo2Tb spo2Tb = (TelemonitorSpo2Tb)msg.obj;
                    view.onSpo2Data(spo2Tb);
                    break;

                //体温
                case 13:
                    TelemonitorTemperatureTb temperatureTb = (TelemonitorTemperatureTb)msg.obj;
                    view.onTemperatureData(temperatureTb);
                    break;

                //血糖
                case 14:
                    TelemonitorSugarTb sugarTb = (TelemonitorSugarTb)msg.obj;
                    view.onSugarData(sugarTb);
                    break;

            }
        }
    };

    //判断是否已经搜到设备
    private Boolean isDeviceFound(String address) {
        // A linear scan by exact address; an empty list gives false.
        Boolean flag = false;
        for (DeviceInfo d : foundDevices) {
            if (address.equals(d.address)) {
                flag = true;
                break;
            }
        }
        return flag;
    }
    //记录设备，地址已存在时不重复添加
    public void addDevice(String name,String address){
        // Addresses must match exactly, with case included; savedDevices exists only after start
        // has run.
        for (DeviceInfo d : savedDevices) {
            if (d.address.equals(address)) return;
        }
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.name = name;
        deviceInfo.address = address;
        savedDevices.add(deviceInfo);
    }

    public void loadBondedDevices(){
        if (bluetoothAdapter!=null){
            Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
            // Bonded devices are added without the name-prefix filter and without notifying the
            // view, so they appear at the next onScanFoundDevice call.
            for (BluetoothDevice device : devices) {
                boolean found = isDeviceFound(device.getAddress());
                if (!found){
                    DeviceInfo deviceInfo = new DeviceInfo();
                    deviceInfo.name = device.getName();
                    deviceInfo.address = device.getAddress();
                    foundDevices.add(deviceInfo);
                }
            }
        }
    }
    //释放资源
    protected void destroy() {
        // Releasing resources is the same as close, so the adapter is turned off here as well.
        close();
    }
}
