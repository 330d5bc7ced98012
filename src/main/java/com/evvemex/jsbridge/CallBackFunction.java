package com.evvemex.jsbridge;

/**
 * Receives the answer of a handler: the JSON envelope a native handler builds, or what the page's
 * handler answered.
 */
public interface CallBackFunction {
    void onCallBack(String data);
}
