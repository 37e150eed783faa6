/*
 * Stand-in for the Tencent MTA statistics SDK: StatConfig. It only keeps the settings; in
 * particular setAutoExceptionCaught installs no crash handler.
 */
package com.tencent.stat;

public class StatConfig {

    private static volatile boolean debugEnable;
    private static volatile boolean autoExceptionCaught;
    private static volatile StatReportStrategy strategy = StatReportStrategy.APP_LAUNCH;

    private StatConfig() {
    }

    public static void setDebugEnable(boolean enable) {
        debugEnable = enable;
    }

    public static boolean isDebugEnable() {
        return debugEnable;
    }

    public static void setAutoExceptionCaught(boolean caught) {
        autoExceptionCaught = caught;
    }

    public static void setStatSendStrategy(StatReportStrategy s) {
        if (s != null) {
            strategy = s;
        }
    }

    public static StatReportStrategy getStatSendStrategy() {
        return strategy;
    }
}
