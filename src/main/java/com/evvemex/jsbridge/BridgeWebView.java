package com.evvemex.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvemex.jsbridge.handler.DefaultHandler;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

/**
 * WebView whose pages and native code call each other's handlers by name. A message is a JSON
 * object: a call carries handlerName, data and, when an answer is wanted, callbackId; an answer
 * carries responseId (the call's callbackId) and responseData. Pages send through the object added
 * as "JsBridgeNative" (send); native code delivers through
 * WebViewJavascriptBridge._handleMessageFromNative, which BRIDGE_JS puts into each loaded page.
 * Handlers run, and answers are delivered, on the main thread.
 */
public class BridgeWebView extends WebView {
    static final String BRIDGE_JS = "(function(){if(window.WebViewJavascriptBridge)return;"
            + "var handlers={},callbacks={},uid=0;"
            + "function send(m,cb){if(cb){m.callbackId='cb_'+(++uid);callbacks[m.callbackId]=cb;}"
            + "JsBridgeNative.send(JSON.stringify(m));}"
            + "function text(d){return d==null||typeof d==='string'?d:JSON.stringify(d);}"
            + "window.WebViewJavascriptBridge={"
            + "registerHandler:function(n,fn){handlers[n]=fn;},"
            + "callHandler:function(n,d,cb){send({handlerName:n,data:text(d)},cb);},"
            + "_handleMessageFromNative:function(m){"
            + "if(m.responseId){var cb=callbacks[m.responseId];delete callbacks[m.responseId];"
            + "if(cb)cb(m.responseData);return;}"
            + "var id=m.callbackId,h=handlers[m.handlerName];"
            + "var reply=function(r){if(id)send({responseId:id,responseData:text(r)});};"
            + "if(h)h(m.data,reply);else reply(null);}};"
            + "document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));})();";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, CallBackFunction> callbacks = new HashMap<>();
    private final BridgeHandler defaultHandler;
    private final BridgeWebChromeClient chromeClient = new BridgeWebChromeClient();
    private long uniqueId = 0;

    @SuppressLint("SetJavaScriptEnabled")
    public BridgeWebView(Context context) {
        super(context);
        defaultHandler = new DefaultHandler(context);
        getSettings().setJavaScriptEnabled(true);
        setWebChromeClient(chromeClient);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                evaluateJavascript(BRIDGE_JS, null);
                chromeClient.setLoadedBridge(true);
            }
        });
        addJavascriptInterface(new NativeBridge(), "JsBridgeNative");
    }

    /**
     * What the page's side of the bridge calls; WebView calls it on a thread of its own.
     */
    public class NativeBridge {
        @JavascriptInterface
        public void send(final String message) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    receive(message);
                }
            });
        }
    }

    private void receive(String message) {
        JsonObject json = new JsonParser().parse(message).getAsJsonObject();
        if (json.has("responseId")) {
            CallBackFunction callBack = callbacks.remove(text(json.get("responseId")));
            if (callBack != null) {
                callBack.onCallBack(text(json.get("responseData")));
            }
            return;
        }
        final String callbackId = text(json.get("callbackId"));
        BridgeHandler handler = handlers.get(text(json.get("handlerName")));
        if (handler == null) {
            handler = defaultHandler;
        }
        handler.handler(text(json.get("data")), new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                if (callbackId != null) {
                    JsonObject answer = new JsonObject();
                    answer.addProperty("responseId", callbackId);
                    answer.addProperty("responseData", data);
                    dispatch(answer);
                }
            }
        });
    }

    private static String text(JsonElement element) {
        if (element == null || element.isJsonNull()) return null;
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    private void dispatch(JsonObject message) {
        final String script = "WebViewJavascriptBridge._handleMessageFromNative(" + message + ");";
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script, null);
            }
        });
    }

    public void addClient(LocalWebChromeClient webChromeClient) {
        chromeClient.addClient(webChromeClient);
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    /**
     * Calls the handler that the page registered under handlerName; its answer reaches callBack.
     */
    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        JsonObject message = new JsonObject();
        message.addProperty("handlerName", handlerName);
        message.addProperty("data", data);
        if (callBack != null) {
            String callbackId = "native_cb_" + (++uniqueId);
            callbacks.put(callbackId, callBack);
            message.addProperty("callbackId", callbackId);
        }
        dispatch(message);
    }

    /**
     * Runs a javascript: url in the page and hands what it evaluates to onto the function.
     */
    public void loadUrl(String url, final CallBackFunction function) {
        String script = url.startsWith("javascript:") ? url.substring("javascript:".length()) : url;
        evaluateJavascript(script, function == null ? null : new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                function.onCallBack(value);
            }
        });
    }
}
