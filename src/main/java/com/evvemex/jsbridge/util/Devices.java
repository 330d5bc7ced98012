package com.evvemex.jsbridge.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class Devices {

    /**
     * The phone's IMEI where the system still gives it to apps (READ_PHONE_STATE), else the
     * ANDROID_ID.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getDeviceId(Context context) {
        String id = null;
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            id = manager.getDeviceId();
        } catch (SecurityException e) {
            // refused to apps since Android 10, or without the permission
        }
        return TextUtils.isEmpty(id) ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : id;
    }
}
