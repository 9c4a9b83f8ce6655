/*
 * Stand-in for Bugly's crash reporting bundled with the Tencent IM SDK
 * (com.tencent.bugly.imsdk.crashreport.CrashReport), which no Maven registry serves. It keeps the
 * switches it is given; nothing is ever reported.
 */
package com.tencent.bugly.imsdk.crashreport;

public class CrashReport {
    private static boolean buglyEnabled = true;
    private static boolean nativeReportOpen = true;
    private static boolean crashReportOpen = true;

    public static void enableBugly(boolean enabled) {
        buglyEnabled = enabled;
    }

    public static void closeNativeReport() {
        nativeReportOpen = false;
    }

    public static void closeCrashReport() {
        crashReportOpen = false;
    }
}
