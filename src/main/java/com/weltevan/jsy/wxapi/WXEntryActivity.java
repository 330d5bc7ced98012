package com.weltevan.jsy.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.evvemex.jsbridge.JsBridge;
import com.evvemex.jsbridge.handler.LoginHandler;
import com.evvemex.jsbridge.handler.PaymentHandler;
import com.evvemex.jsbridge.share.Dispatcher;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Map;

/**
 * Where WeChat answers the app: the answer of a login, a share or a payment goes to the callback
 * that waits for it (none waiting: skipped), then the activity closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!WXAPIFactory.createWXAPI(this, JsBridge.WeChatAppKey, false).handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        try {
            switch (resp.getType()) {
                case ConstantsAPI.COMMAND_SENDAUTH:
                    Consumer<Object> login = LoginHandler.getCallback();
                    if (login != null) {
                        login.accept(((SendAuth.Resp) resp).code);
                    }
                    break;
                case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                    Consumer<Integer> share = Dispatcher.get().getCallback();
                    if (share != null) {
                        share.accept(resp.errCode == BaseResp.ErrCode.ERR_OK ? 0
                                : resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? 1 : 2);
                    }
                    break;
                case ConstantsAPI.COMMAND_PAY_BY_WX:
                    Consumer<Map<String, Object>> payment = PaymentHandler.getCallback();
                    if (payment != null) {
                        Map<String, Object> result = new HashMap<>();
                        result.put("platform", PaymentHandler.PLATFORM_WECHAT);
                        result.put("code", resp.errCode);
                        result.put("message", resp.errStr);
                        payment.accept(result);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }
}
