package com.evvemex.jsbridge.share;

import android.content.Context;

import com.evvemex.jsbridge.JsBridge;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.functions.Consumer;

/**
 * Sends shares to WeChat: "WechatMessage" to a chat, "WechatTimeLine" to the timeline. The share's
 * callback waits in getCallback() until WeChat's answer reaches the app's WXEntryActivity.
 */
public class Dispatcher {
    private static final Dispatcher instance = new Dispatcher();
    private Consumer<Integer> callback;

    public static Dispatcher get() {
        return instance;
    }

    public Consumer<Integer> getCallback() {
        return callback;
    }

    public void share(Context context, String type, ShareEntity entity) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = entity.getUrl();
        WXMediaMessage message = new WXMediaMessage(webpage);
        message.title = entity.getTitle();
        message.description = entity.getDescription();
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        req.scene = "WechatTimeLine".equals(type) ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        callback = entity.getCallback();
        IWXAPI api = WXAPIFactory.createWXAPI(context, JsBridge.WeChatAppKey, false);
        api.sendReq(req);
    }
}
