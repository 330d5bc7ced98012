package com.evvemex.jsbridge;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * No-op base; override only the callbacks needed and register through
 * BridgeWebChromeClient.addClient.
 */
public class LocalWebChromeClient {
  public void onProgressChanged(WebView view, int newProgress) {

  }

  public void onReceivedTitle(WebView view, String title) {

  }

  public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {

  }

  /**
   * Nothing is returned; answer through filePathCallback.
   */
  public void onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

  }
}
