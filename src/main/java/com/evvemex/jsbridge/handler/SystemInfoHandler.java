/*
 * Collects device and app facts into a map and returns them as a success result. The request data
 * is ignored. The map holds the platform, which is always "android", the device id, the build
 * brand, model and product, the OS release, and the screen size in pixels. It also holds the app's
 * version code and name.
 */
package com.evvemex.jsbridge.handler;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.util.Apps;
import com.evvemex.jsbridge.util.Devices;

import java.util.HashMap;
import java.util.Map;

public class SystemInfoHandler extends BaseHandler {

    public SystemInfoHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        Map<String, Object> map = new HashMap<>();
        map.put("platform", "android");
        map.put("deviceId", Devices.getDeviceId(getContext()));
        map.put("brand", Build.BRAND);
        map.put("model", Build.MODEL);
        map.put("product", Build.PRODUCT);
        map.put("release", Build.VERSION.RELEASE);
        // The SDK level goes under the key "sdkIni" as it stands, so JS has to read that exact
        // key.
        map.put("sdkIni", Build.VERSION.SDK_INT);
        map.put("width", metrics.widthPixels);
        map.put("height", metrics.heightPixels);
        map.put("versionCode", Apps.versionCode(getContext()));
        map.put("versionName", Apps.versionName(getContext()));
        function.onCallBack(getResult(map));
    }
}
