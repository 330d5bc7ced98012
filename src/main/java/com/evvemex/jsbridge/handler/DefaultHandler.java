/*
 * Fallback handler that replies with a 404 "interface not found" result, but only when a callback
 * function is given.
 */
package com.evvemex.jsbridge.handler;

import android.content.Context;

import com.evvemex.jsbridge.CallBackFunction;

public class DefaultHandler extends BaseHandler {
    public DefaultHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        if (function != null) {
            function.onCallBack(getResult(CODE_NOT_FOUND, "接口未找到"));
        }
    }
}
