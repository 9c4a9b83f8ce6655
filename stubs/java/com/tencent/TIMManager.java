/*
 * Stand-in for the Tencent IM SDK's manager (com.tencent.TIMManager), which no Maven registry
 * serves. It keeps the log settings it is given; there is no IM connection behind it.
 */
package com.tencent;

public class TIMManager {
    private static final TIMManager instance = new TIMManager();
    private TIMLogLevel logLevel = TIMLogLevel.DEBUG;
    private boolean logPrintEnabled = true;

    public static TIMManager getInstance() {
        return instance;
    }

    public void setLogLevel(TIMLogLevel level) {
        this.logLevel = level;
    }

    public void setLogPrintEnable(boolean enabled) {
        this.logPrintEnabled = enabled;
    }
}
