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
        String brand = Build.BRAND;
        String model = Build.MODEL;
        String product = Build.PRODUCT;
        String release = Build.VERSION.RELEASE;
        int version = Build.VERSION.SDK_INT;
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        Map<String, Object> map = new HashMap<>();
        map.put("platform", "android");
        map.put("deviceId", Devices.getDeviceId(getContext()));
        map.put("brand", brand);
        map.put("model", model);
        map.put("product", product);
        map.put("release", release);
        map.put("sdkIni", version);
        map.put("width", metrics.widthPixels);
        map.put("height", metrics.heightPixels);
        map.put("versionCode", Apps.versionCode(getContext()));
        map.put("versionName", Apps.versionName(getContext()));
        function.onCallBack(getResult(map));
    }
}
