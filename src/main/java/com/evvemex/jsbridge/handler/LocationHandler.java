/*
 * Gets one high-accuracy location fix through the AMap location SDK and sends longitude and
 * latitude back to the JavaScript callback. handler checks the fine-location permission first. If
 * it is already granted, handler calls location at once. Otherwise it asks through RxPermissions
 * on the activity resolved from the context, and continues only when the user grants it. location
 * creates a new client for each request and destroys it inside its listener after reporting.
 */
package com.evvemex.jsbridge.handler;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.RequiresPermission;
import androidx.core.content.ContextCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.util.Apps;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Map;

public class LocationHandler extends BaseHandler {

    public LocationHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, final CallBackFunction function) {
        // The activity is used only on the permission-request path below.
        Activity activity = Apps.getActivity(getContext());
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            location(function);
        } else {
            final RxPermissions rxPermissions = new RxPermissions(activity);

            rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION)
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        @SuppressLint("MissingPermission")
                        public void accept(Boolean granted) throws Exception {
                            if (granted) {
                                location(function);
                            } else {
                                // On denial the location client is never created, and JS gets a
                                // not-permitted result.
                                function.onCallBack(getResult(CODE_NOT_PERMITTED, "请开启定位权限权限"));
                            }
                        }
                    });
        }
    }

    @RequiresPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    private void location(final CallBackFunction function) {
        final AMapLocationClient amapLocationClient = new AMapLocationClient(getContext().getApplicationContext());
        amapLocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                Map<String,Object> map = new HashMap<>();
                // AMap reports success with error code 0. For example, a fix at 116.4 / 39.9
                // becomes {"longitude":116.4,"latitude":39.9} in the success result. Any other
                // code becomes an error result: the error info is the message, and the map holds
                // both the code and the info.
                if (location.getErrorCode() == 0) {
                    map.put("longitude", location.getLongitude());
                    map.put("latitude", location.getLatitude());
                    function.onCallBack(getResult(map));
                } else {
                    map.put("error_code", location.getErrorCode());
                    map.put("error_info", location.getErrorInfo());
                    function.onCallBack(getResult(CODE_ERROR, location.getErrorInfo(), map));
                }
                // The client is destroyed after the first delivery, whether it succeeded or
                // failed, so no further updates reach this callback.
                amapLocationClient.onDestroy();
            }
        });

        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // A one-shot request that asks for the most recent fix, with the location cache disabled.
        // The client then stops after one result and does not answer with a cached position.
        option.setOnceLocation(true);
        option.setOnceLocationLatest(true);
        option.setNeedAddress(true);
        option.setLocationCacheEnable(false);

        amapLocationClient.setLocationOption(option);
        amapLocationClient.stopLocation();
        amapLocationClient.startLocation();
    }
}
