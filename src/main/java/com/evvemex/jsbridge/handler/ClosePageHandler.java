/*
 * Closes the current page by triggering its activity's back action. When data is non-empty, it
 * first stores that data as a "result" extra with RESULT_OK. If the handler's context does not
 * resolve to an activity, it falls back to the last activity in the app's stack, and it does
 * nothing when that stack is empty. The bridge function is never called back.
 */
package com.evvemex.jsbridge.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evvemex.jsbridge.BaseApp;
import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.util.Apps;

/**
 * 关闭当前页面，可带回结果
 */
public class ClosePageHandler extends BaseHandler {
    public ClosePageHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        Activity activity = Apps.getActivity(getContext());
        if (activity == null) {
            if (!BaseApp.getApp().getStack().isEmpty()) {
                activity = BaseApp.getApp().getStack().getLast();
            }
        }
        if (activity != null) {
            // Null or empty data skips setResult, so the activity keeps whatever result it already
            // had.
            if (!TextUtils.isEmpty(data)) {
                // The activity's own launch intent is reused as the result intent, so any extras
                // it already carries are returned along with "result".
                Intent intent = activity.getIntent();
                intent.putExtra("result", data);
                activity.setResult(Activity.RESULT_OK, intent);
            }
            activity.onBackPressed();
        }
    }
}
