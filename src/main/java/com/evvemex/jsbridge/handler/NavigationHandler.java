package com.evvemex.jsbridge.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.evvemex.jsbridge.BaseApp;
import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.page.BottomTabTemplatePage;
import com.evvemex.jsbridge.page.WebPage;
import com.evvemex.jsbridge.util.Apps;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.functions.BiConsumer;

import java.util.LinkedList;

public class NavigationHandler extends BaseHandler {


    public NavigationHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, final CallBackFunction function) {
        JsonObject object = new JsonParser().parse(data).getAsJsonObject();
        if (object != null) {
            String url = object.get("url").getAsString();
            JsonElement backToElement = object.get("backToPage");
            JsonElement backCount = object.get("backCount");
            Intent intent;
            Uri uri = Uri.parse(url);
            if ("/tabbar".equals(uri.getPath()) || url.startsWith("jsy://tabbar")) {
                intent = new Intent(getContext(), BottomTabTemplatePage.class);
                String index = uri.getQueryParameter("index");
                if (TextUtils.isEmpty(index)) {
                    index = "0";
                }
                intent.putExtra("index", Integer.valueOf(index));
            } else {
                intent = new Intent(getContext(), WebPage.class);
            }
            intent.putExtra("url", url);
            if (null != backToElement) {
                intent.putExtra("backToPage", backToElement.getAsString());
            }
            int count = 0;
            if (backCount != null) {
                count = backCount.getAsInt();
            }
            // The callback parses the "result" string extra of the returned Intent as JSON and
            // sends it to JS. When the page returns no Intent, JS gets no reply.
            int code = pushCallback(new BiConsumer<Intent, Integer>() {
                @Override
                public void accept(Intent data, Integer code) throws Exception {
                    if (data != null) {
                        String result = data.getStringExtra("result");
                        function.onCallBack(getResult(new JsonParser().parse(result)));
                    }
                }
            });
            LinkedList<Activity> stack = BaseApp.getApp().getStack();
            // Stops once two activities are left, so the bottom two are never finished here. For
            // example, a stack of 5 with backCount 5 finishes 3 activities.
            while (count-- > 0 && stack.size() > 2) {
                Activity activity = stack.removeLast();
                activity.finish();
            }
            // The new page is started from the context's activity after the stack has been
            // trimmed.
            Activity activity = Apps.getActivity(getContext());
            activity.startActivityForResult(intent, code);
        } else {
            function.onCallBack(getResult(CODE_BAD_REQUEST, "参数错误"));
        }
    }
}
