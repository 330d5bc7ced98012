package com.evvemex.jsbridge;

/**
 * A native feature that pages call by name; it answers through the function, which may be null.
 */
public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
