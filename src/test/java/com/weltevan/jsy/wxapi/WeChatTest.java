/*
 * Checks the login, payment and share handlers against WeChat answers: a test posts the request,
 * then builds the entry activity and hands it a response, as the WeChat app would. The entry
 * activity turns the response into the bridge answer and finishes.
 */
package com.weltevan.jsy.wxapi;

import static com.evvemex.jsbridge.H5.answer;
import static com.evvemex.jsbridge.H5.call;
import static com.evvemex.jsbridge.H5.open;
import static com.evvemex.jsbridge.H5.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.evvemex.jsbridge.R;
import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** WeChat is another app: its part is the answer that reaches the entry activity's handler. */
@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
    private View container;

    @Before
    public void setUp() {
        container = open("http://127.0.0.1/h5/pay.html").findViewById(R.id.webView);
    }

    /**
     * Idling first lets the posted request be handled before the response arrives; the activity is
     * only created, and onResp must finish it.
     */
    private static void weChatAnswers(Class<? extends WXEntryActivity> entry, BaseResp resp, int errCode) {
        shadowOf(Looper.getMainLooper()).idle();
        resp.errCode = errCode;
        WXEntryActivity activity = Robolectric.buildActivity(entry).create().get();
        activity.onResp(resp);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginGivesTheAuthCode() {
        String id = post(container, "login", "{\"platform\":\"Wechat\",\"scope\":\"snsapi_userinfo\",\"state\":\"s\"}");
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "auth-code";
        weChatAnswers(WXEntryActivity.class, resp, BaseResp.ErrCode.ERR_OK);
        assertEquals("auth-code", answer(container, id).getAsJsonObject("data").get("code").getAsString());

        // A platform other than Wechat is rejected at once with 400.
        JsonObject other = call(container, "login", "{\"platform\":\"QQ\",\"scope\":\"\",\"state\":\"\"}");
        assertEquals(400, other.get("code").getAsInt());
        assertEquals("未知平台", other.get("message").getAsString());
    }

    @Test
    public void paymentAnswers() {
        String order = "{\"platformType\":0,\"partnerid\":\"p\",\"prepayid\":\"wx1\",\"package\":\"Sign=WXPay\","
                + "\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign\":\"s\"}";
        String id = post(container, "payment", order);
        weChatAnswers(WXPayEntryActivity.class, new PayResp(), BaseResp.ErrCode.ERR_OK);
        assertEquals(200, answer(container, id).get("code").getAsInt());

        id = post(container, "payment", order);
        PayResp failed = new PayResp();
        failed.errStr = "余额不足";
        // A failed payment is answered with 500 and WeChat's errStr as the message.
        weChatAnswers(WXPayEntryActivity.class, failed, BaseResp.ErrCode.ERR_COMM);
        JsonObject answer = answer(container, id);
        assertEquals(500, answer.get("code").getAsInt());
        assertEquals("余额不足", answer.get("message").getAsString());

        // Payment accepts only platformType 0; type 1 gets 400.
        assertEquals(400, call(container, "payment", "{\"platformType\":1}").get("code").getAsInt());
    }

    @Test
    public void shareAnswers() {
        String page = "{\"platformType\":0,\"title\":\"t\",\"description\":\"d\",\"url\":\"http://127.0.0.1/h5/a.html\"}";
        String id = post(container, "shareSns", page);
        weChatAnswers(WXEntryActivity.class, new SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_OK);
        assertEquals(200, answer(container, id).get("code").getAsInt());

        // Sharing accepts platformType 1 too; a user cancel is answered with its own message.
        id = post(container, "shareSns", page.replace("\"platformType\":0", "\"platformType\":1"));
        weChatAnswers(WXEntryActivity.class, new SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_USER_CANCEL);
        assertEquals("用户点击返回", answer(container, id).get("message").getAsString());
    }
}
