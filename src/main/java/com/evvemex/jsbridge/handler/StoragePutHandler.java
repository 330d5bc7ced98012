/*
 * Saves the "value" element as JSON text under "key" in the shared storage file. A missing key
 * gets a bad-request result. A missing value is stored as the text "null".
 */
package com.evvemex.jsbridge.handler;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvemex.jsbridge.CallBackFunction;
import com.google.gson.JsonObject;

public class StoragePutHandler extends StorageHandler {

    public StoragePutHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(SharedPreferences sp, JsonObject object, CallBackFunction function) {
        if (object.get("key") == null) {
            function.onCallBack(getResult(CODE_BAD_REQUEST, "参数错误"));
            return;
        }
        String json = gson.toJson(object.get("value"));
        // apply writes asynchronously, so the success reply below can go out before the data
        // reaches disk.
        sp.edit().putString(object.get("key").getAsString(), json).apply();
        function.onCallBack(getResult(null));
    }

}
