// Stand-in for AMap's location SDK, which no registry serves: only the members the app calls. It
// does the work through Android's own LocationManager: startLocation hands the listener the newest
// last known fix of the enabled providers, or ERROR_CODE_NO_FIX when none has one.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class AMapLocationClient {
    private final Context context;
    private AMapLocationListener listener;

    public AMapLocationClient(Context context) {
        this.context = context;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
    }

    public void startLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            try {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
                    newest = fix;
                }
            } catch (SecurityException e) {
                // no location permission: this provider gives nothing
            }
        }
        if (listener != null) {
            listener.onLocationChanged(newest != null ? new AMapLocation(newest)
                    : new AMapLocation(AMapLocation.ERROR_CODE_NO_FIX, "no location fix"));
        }
    }

    public void stopLocation() {
    }

    public void onDestroy() {
        listener = null;
    }
}
