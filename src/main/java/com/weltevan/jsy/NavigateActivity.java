/*
 * Turns an incoming link into a start of WebPage or, when the host is "tabbar", of the bottom tab
 * page, passing on its urlString and tabbarIndex query values, then closes at once.
 */
package com.weltevan.jsy;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.evvemex.jsbridge.page.BottomTabTemplatePage;
import com.evvemex.jsbridge.page.WebPage;

public class NavigateActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 所有的数据，都从此处跳转出去
        Uri uri = getIntent().getData();
        if (uri != null) {
            String urlString = uri.getQueryParameter("urlString");
            Intent intent = new Intent(this, WebPage.class);
            if ("tabbar".equals(uri.getHost())) {
                String tabbarIndex = uri.getQueryParameter("tabbarIndex");
                // A missing or empty tabbarIndex gives tab 0 and "2" gives index 2; a non-numeric
                // value makes Integer.valueOf throw.
                intent.putExtra("index", TextUtils.isEmpty(tabbarIndex) ? 0 : Integer.valueOf(tabbarIndex));
                intent.setClass(this, BottomTabTemplatePage.class);
            }
            if (!TextUtils.isEmpty(urlString)) {
                intent.putExtra("url", urlString);
            }
            startActivity(intent);
        }
        // Runs even when there is no link data, so this screen never stays open.
        finish();
    }
}
