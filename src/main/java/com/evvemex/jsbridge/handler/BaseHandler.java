/*
 * Shared base for bridge handlers: it keeps the context, builds JSON replies with code, message
 * and data fields, and holds a static map from request codes to callbacks waiting on an activity
 * result. A handler gets a request code from pushCallback and starts an activity with it. The
 * host's forwarded onActivityResult then finds that callback, runs it and removes it.
 */
package com.evvemex.jsbridge.handler;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.evvemex.jsbridge.BridgeHandler;
import com.google.gson.Gson;

import io.reactivex.functions.BiConsumer;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseHandler implements BridgeHandler {
    /**
     * Reply codes use the same numbers as the matching HTTP status codes.
     */
    static final int CODE_OK = 200;
    static final int CODE_BAD_REQUEST = 400;
    static final int CODE_NOT_PERMITTED = 403;
    static final int CODE_NOT_FOUND = 404;
    static final int CODE_ERROR = 500;
    private Context context;
    /**
     * Static, so every handler instance and every container shares one cache of pending results.
     */
    static SparseArray<BiConsumer<Intent, Integer>> callbackCache = new SparseArray<>();

    public BaseHandler(Context context) {
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Keeps the low 16 bits of the millisecond clock, giving 0 to 65535. For example, a clock
     * whose low int bits are 0x12345678 yields 0x5678, which is 22136. Two calls in the same
     * millisecond get the same code, and the later put replaces the earlier entry.
     */
    private int createRequestCode() {
        return ((int) System.currentTimeMillis()) & 0xFFFF;
    }

    protected String getResult(Object data) {
        return getResult(CODE_OK, "success", data);
    }

    protected String getResult(int code, String error) {
        return getResult(code, error, null);
    }

    protected String getResult(int code, String error, Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("code", code);
        result.put("message", error);
        result.put("data", data);
        return new Gson().toJson(result);
    }

    protected int pushCallback(BiConsumer<Intent, Integer> callback) {
        int requestCode = createRequestCode();
        callbackCache.put(requestCode, callback);
        return requestCode;
    }

    /**
     * Codes that are not in the cache are ignored. If a callback throws, the exception is printed,
     * and the entry is still removed, so each callback runs at most once.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        BiConsumer<Intent, Integer> callback = callbackCache.get(requestCode);
        if (callback != null) {
            try {
                callback.accept(data, resultCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
            callbackCache.remove(requestCode);
        }
    }
}
