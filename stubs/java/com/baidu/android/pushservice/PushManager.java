// Stand-in for Baidu's push SDK, which no registry serves: only the member the app calls. The push
// service itself is not rebuilt here; starting it logs the call and does nothing else.
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {

    public static void startWork(Context context, int loginType, String apiKey) {
        Log.i("PushManager", "push stand-in: startWork(" + loginType + ") for " + context.getPackageName());
    }
}
