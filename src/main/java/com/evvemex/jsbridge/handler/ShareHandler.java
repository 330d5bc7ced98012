/*
 * Reads the request into a ShareEntity, attaches a status callback and hands the entity to the
 * share Dispatcher. The target is "WechatMessage" for platformType 0 and "WechatTimeLine" for any
 * other value.
 */
package com.evvemex.jsbridge.handler;

import android.content.Context;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.share.Dispatcher;
import com.evvemex.jsbridge.share.ShareEntity;
import com.google.gson.Gson;

import io.reactivex.functions.Consumer;

public class ShareHandler extends BaseHandler {

    public ShareHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, final CallBackFunction function) {
        final ShareEntity shareEntity = new Gson().fromJson(data,ShareEntity.class);
        // Gson returns null for empty input, which leads to the bad-request branch.
        if (shareEntity != null) {
            shareEntity.setCallback(new Consumer<Integer>() {
                @Override
                public void accept(Integer status) throws Exception {
                    String result;
                    // Status 0 gives a success result with no data. Status 1 gives an error saying
                    // the user went back. Any other status gives an error about wrong parameters
                    // or configuration.
                    if(status == 0) {
                        result = getResult(null);
                    } else if (status == 1) {
                        result = getResult(CODE_ERROR, "用户点击返回");
                    } else {
                        result = getResult(CODE_ERROR, "请求参数错误或配置错误");
                    }
                    function.onCallBack(result);
                }
            });

            String type = shareEntity.getPlatformType() == 0 ? "WechatMessage" : "WechatTimeLine";
            Dispatcher.get().share(getContext(),type,shareEntity);
        } else {
            function.onCallBack(getResult(CODE_BAD_REQUEST, "参数错误"));
        }
    }
}
