/*
 * Deletes the entry named by "key" from the storage file. It replies with success every time, even
 * when the key field is missing or no entry exists, so JS cannot tell these cases apart.
 */
package com.evvemex.jsbridge.handler;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvemex.jsbridge.CallBackFunction;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class StorageRemoveHandler extends StorageHandler {

    public StorageRemoveHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(SharedPreferences sp, JsonObject object, CallBackFunction function) {
        if (object != null) {
            JsonElement keyElement = object.get("key");
            if (keyElement != null) {
                sp.edit().remove(keyElement.getAsString()).apply();
            }
        }
        function.onCallBack(getResult(null));
    }
}
