/*
 * Starts a WeChat authorization from the JSON fields platform, scope and state. The asynchronous
 * result comes back through a static callback. handler stores the Consumer before sending the
 * request. getCallback exposes it to whatever receives the WeChat response. When that receiver
 * passes in the authorization code, the code is wrapped as {"code": ...} and sent to JS.
 */
package com.evvemex.jsbridge.handler;

import android.content.Context;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.JsBridge;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Map;

public class LoginHandler extends BaseHandler {
    private final String PLATFORM_WECHAT = "Wechat";
    /**
     * Static, so only one login can be pending at a time. A new call replaces an earlier callback
     * that has not completed, and that earlier JS function never gets a reply.
     */
    private static Consumer<Object> callback;

    public static Consumer<Object> getCallback() {
        return callback;
    }

    public LoginHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, final CallBackFunction function) {
        JsonObject jsonObject = new JsonParser().parse(data).getAsJsonObject();

        String platform = jsonObject.get("platform").getAsString();
        String scope = jsonObject.get("scope").getAsString();
        String state = jsonObject.get("state").getAsString();

        callback = new Consumer<Object>() {
            @Override
            public void accept(Object code) throws Exception {
                Map<String, Object> map = new HashMap<>();
                map.put("code", code);
                function.onCallBack(getResult(map));
                // Cleared after one delivery, so getCallback returns null once the code has gone
                // to JS.
                callback = null;
            }
        };

        switch (platform) {
            // Strings in a switch compare exactly, so only "Wechat" with this casing starts the
            // WeChat flow.
            case PLATFORM_WECHAT:
                SendAuth.Req req = new SendAuth.Req();
                req.scope = scope;
                req.state = state;

                IWXAPI wxapi = WXAPIFactory.createWXAPI(getContext(), JsBridge.WeChatAppKey, false);
                wxapi.registerApp(JsBridge.WeChatAppKey);
                wxapi.sendReq(req);
                break;
            default:
                // Cleared so an unknown platform leaves no pending callback behind.
                callback = null;
                function.onCallBack(getResult(CODE_BAD_REQUEST, "未知平台"));
                break;
        }
    }
}
