package com.evvemex.jsbridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.baidu.android.pushservice.PushManager;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class JsBridge {
    /**
     * 百度 key，同时用于启动百度推送
     */
    public static String BaiDuMapAppKey = "";

    /**
     * 微信 AppID
     */
    public static String WeChatAppKey = "";

    /**
     * 自己h5的url
     */
    public static String url;

    /**
     * Stores settings in static fields for later reads. Every call registers one more broadcast
     * receiver.
     */
    public static void init(Context context, String url, String baiduMapAppKey, String weChatAppKey) {
        JsBridge.BaiDuMapAppKey = baiduMapAppKey;
        JsBridge.WeChatAppKey = weChatAppKey;
        JsBridge.url = url;

        final IWXAPI api = WXAPIFactory.createWXAPI(context, weChatAppKey, true);
        api.registerApp(weChatAppKey);
        // Registers with WeChat again whenever it broadcasts its refresh action, so the
        // registration stays in effect.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                api.registerApp(weChatAppKey);
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        // Push service starts with the same key as maps.
        PushManager.startWork(context, 0, baiduMapAppKey);
    }
}
