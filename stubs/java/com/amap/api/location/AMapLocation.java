// Stand-in for AMap's location SDK, which no registry serves: only the members the app calls.
// A fix with error code 0, or a non-zero error code with its error info.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    /** No enabled provider has a fix. */
    public static final int ERROR_CODE_NO_FIX = 1;

    private final int errorCode;
    private final String errorInfo;

    AMapLocation(Location fix) {
        super(fix);
        errorCode = 0;
        errorInfo = null;
    }

    AMapLocation(int errorCode, String errorInfo) {
        super("amap");
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }
}
