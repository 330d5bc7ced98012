// Stand-in for AMap's location SDK, which no registry serves: only the members the app calls. The
// stand-in client always answers once with the newest known fix, so these options change nothing.
package com.amap.api.location;

public class AMapLocationClientOption {
    public enum AMapLocationMode {
        Hight_Accuracy
    }

    public void setLocationMode(AMapLocationMode mode) {
    }

    public void setOnceLocation(boolean once) {
    }

    public void setOnceLocationLatest(boolean latest) {
    }

    public void setNeedAddress(boolean needAddress) {
    }

    public void setLocationCacheEnable(boolean enable) {
    }
}
