// Stand-in for the Tencent MTA analytics SDK's send strategies (only the one the app picks).
package com.tencent.stat;

public enum StatReportStrategy {
    INSTANT
}
