/*
 * Activity hosting a single WebViewContainer that loads the "url" extra, or a fixed default
 * address when none is given. The title bar is shown only when the URL's show_title parameter
 * parses as true. Back either opens the tab page with the stored menu, when backToPage is "main",
 * or steps back through the web history before leaving.
 */
package com.evvemex.jsbridge.page;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.evvemex.jsbridge.R;
import com.evvemex.jsbridge.WebViewContainer;
import com.evvemex.jsbridge.bean.ConfigItem;
import com.evvemex.jsbridge.util.Sps;

import java.util.ArrayList;

public class WebPage extends AppCompatActivity {
    private WebViewContainer webView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        String url = getIntent().getStringExtra("url");
        if(url == null) url = "http://203.0.113.10:3000?show_title=false";
        String showTitle = Uri.parse(url).getQueryParameter("show_title");
        // Boolean.valueOf gives true only for "true" in any case; a missing parameter or any other
        // value hides the title bar.
        boolean isShowTitle = Boolean.valueOf(showTitle);
        webView = findViewById(R.id.webView);
        webView.setTitleBarVisible(isShowTitle ? View.VISIBLE : View.GONE);
        webView.loadUrl(url);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every activity result on to the container.
        webView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        String backToPage = getIntent().getStringExtra("backToPage");
        if("main".equals(backToPage)) {//打开主页
            ArrayList<ConfigItem> menu = Sps.getMenu(this);
            Intent intent = new Intent(this, BottomTabTemplatePage.class);
            intent.putParcelableArrayListExtra("menubar", menu);
            startActivity(intent);
            // Finishing keeps this page from being returned to after the tab page opens.
            finish();
        } else {//返回上一页
            if(webView.canGoBack()) {
                // Back first walks the page's own history and leaves the activity only when there
                // is none.
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        }
    }
}
