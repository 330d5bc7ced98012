/*
 * Base class for the storage handlers. The final handler opens the private "storage" preferences
 * file and parses data into a JsonObject. It then passes both to the subclass's abstract handler.
 */
package com.evvemex.jsbridge.handler;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvemex.jsbridge.CallBackFunction;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public abstract class StorageHandler extends BaseHandler {
    protected Gson gson = new Gson();

    public StorageHandler(Context context) {
        super(context);
    }

    @Override
    public final void handler(String data, CallBackFunction function) {
        SharedPreferences sp = getContext().getSharedPreferences("storage", Context.MODE_PRIVATE);
        JsonObject object = new JsonParser().parse(data).getAsJsonObject();
        handler(sp, object, function);
    }

    public abstract void handler(SharedPreferences sp, JsonObject object, CallBackFunction function);
}
