/*
 * Stand-in for the Tencent MTA statistics SDK: StatReportStrategy, when statistics would be
 * sent (the stand-in sends nothing).
 */
package com.tencent.stat;

/**
 * Only two values; the MTA SDK's enum also has others such as BATCH and ONLY_WIFI.
 */
public enum StatReportStrategy {
    INSTANT,
    APP_LAUNCH
}
