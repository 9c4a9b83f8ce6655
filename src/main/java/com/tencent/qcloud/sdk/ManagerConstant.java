package com.tencent.qcloud.sdk;

/**
 * Settings shared by the IM and live-video parts.
 */
public class ManagerConstant {

    /**
     * True when the app runs for patients, false for doctors.
     */
    public static boolean IS_PATIENT;
}
