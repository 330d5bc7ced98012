package com.evvemex.jsbridge;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.evvemex.jsbridge.page.WebPage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/** Plays an H5 page's side of the bridge in tests, and runs the main looper until work is done. */
public final class H5 {
    private static int ids;

    /** Runs the main looper until done holds, for 10 s at most. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens a WebPage for the url. */
    public static WebPage open(String url) {
        return Robolectric.buildActivity(WebPage.class, new Intent().putExtra("url", url)).setup().get();
    }

    /** The BridgeWebView inside a WebViewContainer. */
    public static BridgeWebView web(View container) {
        return (BridgeWebView) ((ViewGroup) container).getChildAt(1);
    }

    public static String evaluated(View container) {
        return String.valueOf(shadowOf(web(container)).getLastEvaluatedJavascript());
    }

    /** What the page's bridge sends: JsBridgeNative.send(message). */
    public static void send(View container, String message) {
        ((BridgeWebView.NativeBridge) shadowOf(web(container)).getJavascriptInterface("JsBridgeNative")).send(message);
    }

    /** WebViewJavascriptBridge.callHandler(name, data, callback): returns the callback's id. */
    public static String post(View container, String name, String data) {
        String id = "cb_" + (++ids);
        JsonObject message = new JsonObject();
        message.addProperty("handlerName", name);
        message.addProperty("data", data);
        message.addProperty("callbackId", id);
        send(container, message.toString());
        return id;
    }

    /** The envelope that reaches the page's callback with this id. */
    public static JsonObject answer(View container, String id) {
        await(() -> evaluated(container).contains("\"responseId\":\"" + id + "\""));
        return JsonParser.parseString(message(container).get("responseData").getAsString()).getAsJsonObject();
    }

    public static JsonObject call(View container, String name, String data) {
        return answer(container, post(container, name, data));
    }

    /** The last message that native code delivered to the page. */
    public static JsonObject message(View container) {
        String js = evaluated(container);
        return JsonParser.parseString(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))).getAsJsonObject();
    }
}
