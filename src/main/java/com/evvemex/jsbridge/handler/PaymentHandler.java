/*
 * Sends a WeChat Pay request built from the JSON order fields and returns the asynchronous payment
 * outcome through a static callback. The callback is set before platformType is checked. For
 * platform 0 a PayReq is filled from partnerid, prepayid, package, noncestr, timestamp and sign,
 * plus the app key, and then sent. Any other platform clears the callback and replies bad request.
 * getCallback exposes the pending consumer to whatever receives the payment response.
 */
package com.evvemex.jsbridge.handler;

import android.content.Context;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.JsBridge;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.functions.Consumer;

import java.util.Map;

public class PaymentHandler extends BaseHandler {

    public static final Integer PLATFORM_WECHAT = 0;
    /**
     * Static, so only one payment can be pending. A new call replaces an earlier callback that has
     * not completed.
     */
    private static Consumer<Map<String, Object>> callback;

    public static Consumer<Map<String, Object>> getCallback() {
        return callback;
    }

    public PaymentHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, final CallBackFunction function) {
        JsonObject jsonObject = new JsonParser().parse(data).getAsJsonObject();
        callback = new Consumer<Map<String, Object>>() {
            @Override
            public void accept(Map<String, Object> result) throws Exception {
                // Only result maps tagged with platform 0 reach JS. Any other map just clears the
                // callback and sends no reply. A "code" of 0 gives a success result. Any other
                // code gives an error with "message" as its text and the whole map as data.
                if (PLATFORM_WECHAT.equals(result.get("platform"))) {
                    if ((Integer) result.get("code") == 0) {
                        function.onCallBack(getResult(result));
                    } else {
                        function.onCallBack(getResult(CODE_ERROR, (String) result.get("message"), result));
                    }
                }
                callback = null;
            }
        };

        int platformType = jsonObject.get("platformType").getAsInt();
        // The Integer constant is unboxed here, so this compares values rather than references.
        if (platformType == PLATFORM_WECHAT) {
            PayReq request = new PayReq();
            request.appId = JsBridge.WeChatAppKey;
            request.partnerId = jsonObject.get("partnerid").getAsString();
            request.prepayId = jsonObject.get("prepayid").getAsString();
            request.packageValue = jsonObject.get("package").getAsString();
            request.nonceStr = jsonObject.get("noncestr").getAsString();
            request.timeStamp = jsonObject.get("timestamp").getAsString();
            request.sign = jsonObject.get("sign").getAsString();
            IWXAPI api = WXAPIFactory.createWXAPI(getContext(), JsBridge.WeChatAppKey, false);
            api.sendReq(request);
        } else {
            callback = null;
            function.onCallBack(getResult(CODE_BAD_REQUEST, "未知平台"));
        }
    }
}
