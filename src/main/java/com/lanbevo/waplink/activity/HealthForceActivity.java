/*
 * Shows live readings from Bluetooth health devices and posts them to a server for the patient
 * named in the launch intent. The helper built in initViews reports scan progress, connection
 * state and each reading through one callback object, which updates the matching panel. Sugar,
 * SpO2 and temperature readings are posted as soon as they arrive. A blood pressure reading is
 * only held in lastBphData and is posted from onPause. Every post builds a JSON object from a type
 * code, the reading and the four identity extras, then hands it to postData, which sends it to
 * apiUrl with a RequestDataTask.
 */
package com.lanbevo.waplink.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbevo.waplink.R;
import com.lanbevo.waplink.utils.ViewUtils;
import com.lanbevo.waplink.widget.InterHosHeader;
import com.tencent.qcloud.suixinbo.task.RequestDataTask;
import com.tencent.qcloud.timchat.ui.customview.LinearListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tesla.ucmed.com.bluetoothkit.yKCare.DeviceInfo;
import tesla.ucmed.com.bluetoothkit.yKCare.GlobalData;
import tesla.ucmed.com.bluetoothkit.yKCare.soap.TelemonitorBphTb;
import tesla.ucmed.com.bluetoothkit.yKCare.soap.TelemonitorSpo2Tb;
import tesla.ucmed.com.bluetoothkit.yKCare.soap.TelemonitorSugarTb;
import tesla.ucmed.com.bluetoothkit.yKCare.soap.TelemonitorTemperatureTb;
import tesla.ucmed.com.bluetoothkit.yKCare.weex_module.YKCareView;
import tesla.ucmed.com.bluetoothkit.yKCare.weex_module.yKCare_BlueTooth;

public class HealthForceActivity extends FragmentActivity implements View.OnClickListener, LinearListView.OnItemClickListener {
    /**
     * The time shown beside each reading is the phone's clock when the callback runs, not a time
     * from the device, in this pattern and the default locale.
     */
    static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    static final String TAG = HealthForceActivity.class.getSimpleName();
    private String apiUrl;
    TextView bphNoData;
    TextView bphTime;
    TextView bphUnit;
    TextView bphValue;
    yKCare_BlueTooth bluetooth;
    private String hosId;
    private String idCard;
    InterHosHeader interHosHeader;
    TextView spo2NoData;
    private String patientId;
    ProgressBar pb;
    /**
     * Stays null until the first scan completes or a state change arrives. After that the same
     * list object is reused, so the adapter and onItemClick always index the same list.
     */
    ArrayList<DeviceInfo> scanList = null;
    LinearListView scanView;
    TextView scan_state;
    TextView spo2Time;
    TextView spo2Unit;
    TextView spo2Value;
    TextView sugarNoData;
    TextView sugarTime;
    TextView sugarUnit;
    TextView sugarValue;
    TextView temperatureNoData;
    TextView temperatureTime;
    TextView temperatureUnit;
    TextView temperatureValue;
    private String token;
    Button upload;
    /**
     * Latest blood pressure reading waiting for onPause. Each new reading replaces it, so only the
     * last one before a pause is posted.
     */
    TelemonitorBphTb lastBphData;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because every findViewById there looks up views
        // in it.
        setContentView(R.layout.layout_health_device);
        // The extras are read before the Bluetooth callbacks exist, so every post can see the
        // identity fields.
        readIntentExtras();
        initViews();
    }

    /**
     * A missing extra leaves its field null. In addCommonParams, JSONObject.put with a null value
     * removes the key, so that identity field is simply left out of the payload. A null or empty
     * apiUrl stops postData from sending anything.
     */
    private void readIntentExtras() {
        this.apiUrl = getIntent().getStringExtra("apiUrl");
        this.hosId = getIntent().getStringExtra("hosId");
        this.idCard = getIntent().getStringExtra("idCard");
        this.patientId = getIntent().getStringExtra("patientId");
        this.token = getIntent().getStringExtra("token");
    }

    private void initViews() {
        this.interHosHeader = new InterHosHeader(this);
        this.interHosHeader.setTitle(R.string.healthforce_title);
        this.interHosHeader.setBackVisible(false);
        this.scan_state = (TextView) findViewById(R.id.health_scan);
        this.upload = (Button) findViewById(R.id.submit);
        this.bphValue = (TextView) findViewById(R.id.health_bph_value);
        this.sugarValue = (TextView) findViewById(R.id.health_sugar_value);
        this.spo2Value = (TextView) findViewById(R.id.health_spo2_value);
        this.temperatureValue = (TextView) findViewById(R.id.health_temperature_value);
        this.bphUnit = (TextView) findViewById(R.id.health_bph_unit);
        this.sugarUnit = (TextView) findViewById(R.id.health_sugar_unit);
        this.spo2Unit = (TextView) findViewById(R.id.health_spo2_unit);
        this.temperatureUnit = (TextView) findViewById(R.id.health_temperature_unit);
        this.bphTime = (TextView) findViewById(R.id.health_bph_time);
        this.sugarTime = (TextView) findViewById(R.id.health_sugar_time);
        this.spo2Time = (TextView) findViewById(R.id.health_spo2_time);
        this.temperatureTime = (TextView) findViewById(R.id.health_temperature_time);
        this.bphNoData = (TextView) findViewById(R.id.health_bph_nodata);
        this.sugarNoData = (TextView) findViewById(R.id.health_sugar_nodata);
        this.spo2NoData = (TextView) findViewById(R.id.health_spo2_nodata);
        this.temperatureNoData = (TextView) findViewById(R.id.health_temperature_nodata);
        this.pb = (ProgressBar) findViewById(R.id.pb);
        this.scanView = (LinearListView) findViewById(R.id.listview);
        this.scan_state.setOnClickListener(this);
        this.upload.setOnClickListener(this);
        // Every device event enters the activity through this callback object, and each handler
        // below updates views directly.
        this.bluetooth = new yKCare_BlueTooth(this, new YKCareView() {
            @Override
            public void onScanFoundDevice(ArrayList<DeviceInfo> deviceScanList) {
                Log.v(HealthForceActivity.TAG, "scanFoundDevice = " + deviceScanList.toString());
                // The progress bar's gone flag is cleared on each found device and set again when
                // the scan completes or the state changes to 2 or the default branch.
                ViewUtils.setGone(HealthForceActivity.this.pb, false);
            }

            @Override
            public void onScanCompleteDevice(ArrayList<DeviceInfo> deviceScanList) {
                Log.v(HealthForceActivity.TAG, "scanCompleteDevice = " + deviceScanList.toString());
                ViewUtils.setGone(HealthForceActivity.this.pb, true);
                // An empty result keeps the previous list and adapter, and shows no toast.
                if (!deviceScanList.isEmpty()) {
                    if (HealthForceActivity.this.scanList == null) {
                        // The list is created once, then cleared and refilled in place, so it
                        // stays the same object that onItemClick reads.
                        HealthForceActivity.this.scanList = new ArrayList<>(deviceScanList);
                    }
                    HealthForceActivity.this.scanList.clear();
                    HealthForceActivity.this.scanList.addAll(deviceScanList);
                    // A new adapter is set so the view rebuilds its rows from the refilled list.
                    HealthForceActivity.this.scanView.setAdapter(new DeviceAdapter(HealthForceActivity.this, HealthForceActivity.this.scanList));
                    Toast.makeText(HealthForceActivity.this, R.string.healthforce_machine_state_6, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onDeviceInfo(Map<String, String> deviceMap) {
                Log.v(HealthForceActivity.TAG, "getDeviceInfo = " + deviceMap.toString());
            }

            @Override
            public void onStateChanged(int deviceState) {
                // Only codes 1 and 2 have their own branches. Any other code clears the device
                // list and resets the label and the progress bar.
                switch (deviceState) {
                    case 1:
                        HealthForceActivity.this.scan_state.setText(R.string.healthforce_machine_state_3);
                        ViewUtils.setGone(HealthForceActivity.this.pb, false);
                        return;
                    case 2:
                        HealthForceActivity.this.scan_state.setText(R.string.healthforce_machine_state_2);
                        Toast.makeText(HealthForceActivity.this, R.string.healthforce_machine_state_2, Toast.LENGTH_SHORT).show();
                        ViewUtils.setGone(HealthForceActivity.this.pb, true);
                        return;
                    default:
                        HealthForceActivity.this.scan_state.setText(R.string.healthforce_machine_state_1);
                        // The emptied list gets a fresh adapter, so rows from an earlier scan can
                        // no longer be shown or tapped.
                        if (HealthForceActivity.this.scanList == null) {
                            HealthForceActivity.this.scanList = new ArrayList<>();
                        }
                        HealthForceActivity.this.scanList.clear();
                        HealthForceActivity.this.scanView.setAdapter(new DeviceAdapter(HealthForceActivity.this, HealthForceActivity.this.scanList));
                        Toast.makeText(HealthForceActivity.this, R.string.healthforce_machine_state_5, Toast.LENGTH_SHORT).show();
                        ViewUtils.setGone(HealthForceActivity.this.pb, true);
                        return;
                }
            }

            @Override
            public void onBphData(TelemonitorBphTb telemonitorBphTb) {
                ViewUtils.setGone(HealthForceActivity.this.bphValue, false);
                ViewUtils.setGone(HealthForceActivity.this.bphUnit, false);
                ViewUtils.setGone(HealthForceActivity.this.bphNoData, true);
                // Shown as systolic/diastolic: a reading of 120 and 80 shows as "120/80". Unlike
                // the other readings, it is not posted here.
                HealthForceActivity.this.bphValue.setText(telemonitorBphTb.systolic + "/" + telemonitorBphTb.diastolic);
                HealthForceActivity.this.bphTime.setText(HealthForceActivity.DATE_FORMAT.format(new Date(System.currentTimeMillis())));
                HealthForceActivity.this.lastBphData = telemonitorBphTb;
            }

            @Override
            public void onSugarData(TelemonitorSugarTb telemonitorSugarTb) {
                ViewUtils.setGone(HealthForceActivity.this.sugarValue, false);
                ViewUtils.setGone(HealthForceActivity.this.sugarUnit, false);
                ViewUtils.setGone(HealthForceActivity.this.sugarNoData, true);
                HealthForceActivity.this.sugarValue.setText("" + telemonitorSugarTb.sugar);
                HealthForceActivity.this.sugarTime.setText(HealthForceActivity.DATE_FORMAT.format(new Date(System.currentTimeMillis())));
                // Sugar is posted at once, so every reading produces its own request.
                HealthForceActivity.this.uploadSugar(telemonitorSugarTb.sugar);
            }

            @Override
            public void onSpo2Data(TelemonitorSpo2Tb telemonitorSpo2Tb) {
                ViewUtils.setGone(HealthForceActivity.this.spo2Value, false);
                ViewUtils.setGone(HealthForceActivity.this.spo2Unit, false);
                ViewUtils.setGone(HealthForceActivity.this.spo2NoData, true);
                HealthForceActivity.this.spo2Value.setText("" + telemonitorSpo2Tb.spo2);
                HealthForceActivity.this.spo2Time.setText(HealthForceActivity.DATE_FORMAT.format(new Date(System.currentTimeMillis())));
                // Both values are turned into strings before being put into the JSON.
                HealthForceActivity.this.uploadSpo2("" + telemonitorSpo2Tb.spo2, "" + telemonitorSpo2Tb.heartRate);
            }

            @Override
            public void onTemperatureData(TelemonitorTemperatureTb telemonitorTemperatureTb) {
                ViewUtils.setGone(HealthForceActivity.this.temperatureValue, false);
                ViewUtils.setGone(HealthForceActivity.this.temperatureUnit, false);
                ViewUtils.setGone(HealthForceActivity.this.temperatureNoData, true);
                HealthForceActivity.this.temperatureValue.setText("" + telemonitorTemperatureTb.temperature);
                HealthForceActivity.this.temperatureTime.setText(HealthForceActivity.DATE_FORMAT.format(new Date(System.currentTimeMillis())));
                HealthForceActivity.this.uploadTemperature(telemonitorTemperatureTb.temperature);
            }
        });
        this.scanView.setOnItemClickListener(this);
    }

    /**
     * Posts type "3" with both pressures and their mean in var3. For 120 and 80 the sum 200
     * becomes 200.0f, divided by 2.0d gives 100.0, sent as "100.0".
     */
    private void uploadBph(int systolicPressure, int diastolicBloodPressure) {
        JSONObject paramJson = null;
        try {
            paramJson = new JSONObject();
            addCommonParams(paramJson);
            paramJson.put("type", "3");
            paramJson.put("var1", "" + systolicPressure);
            paramJson.put("var2", "" + diastolicBloodPressure);
            paramJson.put("var3", "" + ((systolicPressure + diastolicBloodPressure) * 1.0f) / 2.0d);
        } catch (JSONException e) {
            e.printStackTrace();
            paramJson = null;
        }
        postData(paramJson);
    }

    /**
     * The type codes used across the upload methods are "1" sugar, "2" temperature, "3" blood
     * pressure and "4" SpO2. Each upload puts its first value in var1.
     */
    private void uploadSugar(double sugar) {
        JSONObject paramJson = null;
        try {
            paramJson = new JSONObject();
            addCommonParams(paramJson);
            paramJson.put("type", "1");
            paramJson.put("var1", "" + sugar);
        } catch (JSONException e) {
            e.printStackTrace();
            paramJson = null;
        }
        postData(paramJson);
    }

    /**
     * SpO2 is the only upload that adds a "heart" key. It does not use var2.
     */
    private void uploadSpo2(String bloodSpo2, String heartRate) {
        JSONObject paramJson = null;
        try {
            paramJson = new JSONObject();
            addCommonParams(paramJson);
            paramJson.put("type", "4");
            paramJson.put("var1", "" + bloodSpo2);
            paramJson.put("heart", "" + heartRate);
        } catch (JSONException e) {
            e.printStackTrace();
            paramJson = null;
        }
        postData(paramJson);
    }

    private void uploadTemperature(double temperature) {
        JSONObject paramJson = null;
        try {
            paramJson = new JSONObject();
            addCommonParams(paramJson);
            paramJson.put("type", "2");
            paramJson.put("var1", "" + temperature);
        } catch (JSONException e) {
            e.printStackTrace();
            paramJson = null;
        }
        postData(paramJson);
    }

    /**
     * Adds the same four identity fields to every upload. A JSONException is only printed, so the
     * caller goes on to add its own fields. The return value is the same object that was passed
     * in, and the callers ignore it.
     */
    private JSONObject addCommonParams(JSONObject paramJson) {
        try {
            paramJson.put("hospital_id", this.hosId);
            paramJson.put("token", this.token);
            paramJson.put("id_card", this.idCard);
            paramJson.put("patient_id", this.patientId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return paramJson;
    }

    private void postData(JSONObject paramJson) {
        // only the data type is logged, the payload carries the token and id card
        Log.v(TAG, "uploadHealthData = " + paramJson.optString("type"));
        // With no usable apiUrl the reading is dropped, with no retry or queue. Only the type is
        // logged either way.
        if (this.apiUrl != null && !this.apiUrl.isEmpty() && paramJson != null) {
            RequestDataTask task = new RequestDataTask(this.apiUrl, paramJson);
            task.setRequestCallBack(new RequestDataTask.TaskCallBack() {
                @Override
                public void onTaskBegin() {
                }

                @Override
                public void onTaskFinish(JSONObject resultObj) {
                    // The server's response is only logged, and nothing in the view changes on
                    // success or failure.
                    Log.v(HealthForceActivity.TAG, resultObj.toString());
                }
            });
            task.execute();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks on scan_state reach here too, but only the submit button's id starts the
        // Bluetooth helper.
        if (v.getId() == R.id.submit) {
            this.bluetooth.start();
        }
    }

    @Override
    public void onItemClick(LinearListView parent, View view, int position, long id) {
        // The position matches scanList because the adapter shows that same list.
        this.bluetooth.connectDevice(this.scanList.get(position).address);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, including when leaving the screen. A reading is posted once, then
        // let go.
        if (this.lastBphData != null) {
            uploadBph(this.lastBphData.systolic, this.lastBphData.diastolic);
            this.lastBphData = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnects only when the GlobalData singleton records a connected device. It also
        // checks that the helper was created.
        if (this.bluetooth != null && GlobalData.getInstance().connectedDevice != null) {
            this.bluetooth.disconnectAll();
        }
    }

    /**
     * Shows one row per device with its name. It keeps the caller's list reference, so the
     * activity's clear and addAll calls change what it reports.
     */
    public static class DeviceAdapter extends BaseAdapter {
        Context context;
        List<DeviceInfo> list;

        public DeviceAdapter(Context context, List<DeviceInfo> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return this.list.size();
        }

        @Override
        public Object getItem(int position) {
            return this.list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, and convertView is never reused.
            View view = LayoutInflater.from(this.context).inflate(R.layout.list_item_healthdevice, null, false);
            TextView name = (TextView) view.findViewById(R.id.device_name);
            name.setText(this.list.get(position).name);
            return view;
        }
    }
}
