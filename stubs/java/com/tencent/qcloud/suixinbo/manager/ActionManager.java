/*
 * Stand-in for the live-video SDK's action manager (com.tencent.qcloud.suixinbo.manager.ActionManager),
 * which no Maven registry serves. The live-video service is a host that can't be had here: the
 * stand-in logs each action it is asked to start and keeps the last one so it can be seen.
 */
package com.tencent.qcloud.suixinbo.manager;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class ActionManager {
    private static final String TAG = "ActionManager";
    private static ActionManager instance;
    private JSONObject data;
    private int recordClassId;
    private JSONObject startedData;
    private int startedClassId;

    private ActionManager() {
    }

    public static synchronized ActionManager getInstance(Context context) {
        if (instance == null) {
            instance = new ActionManager();
        }
        return instance;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public void setRecordClassId(int classId) {
        this.recordClassId = classId;
    }

    /** Hands the data and class id set before to the live-video service. */
    public void startVideoAction() {
        startedData = data;
        startedClassId = recordClassId;
        Log.i(TAG, "startVideoAction classId=" + startedClassId + " data=" + startedData);
    }

    /** The data of the last started action, or null if none was started. */
    public JSONObject getStartedData() {
        return startedData;
    }

    public int getStartedClassId() {
        return startedClassId;
    }
}
