/*
 * Application setup that initialises the JS bridge with the server's API base URL and an app id,
 * then Bugly crash reporting.
 */
package com.weltevan.jsy;

import com.evvemex.jsbridge.BaseApp;
import com.evvemex.jsbridge.JsBridge;
import com.tencent.bugly.crashreport.CrashReport;

public class App extends BaseApp {
    @Override
    public void onCreate() {
        super.onCreate();
        JsBridge.init(this, "https://www.server.example/api/", "", "YOUR_WECHAT_APP_ID");
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false); //bugly
    }

}
