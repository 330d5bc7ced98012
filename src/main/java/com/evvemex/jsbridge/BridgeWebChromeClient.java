package com.evvemex.jsbridge;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.RequiresApi;

import java.util.HashSet;
import java.util.Set;

/**
 * Passes WebView callbacks on to every registered LocalWebChromeClient; dispatch order is
 * unspecified, and adding the same client twice registers it once.
 */
public class BridgeWebChromeClient extends WebChromeClient {

  private boolean loadedBridge = false;

  private Set<LocalWebChromeClient> webChromeClients = new HashSet<>();

  @Override
  public void onProgressChanged(WebView view, int newProgress) {
    super.onProgressChanged(view, newProgress);
    for (LocalWebChromeClient client: webChromeClients) {
      client.onProgressChanged(view, newProgress);
    }
  }

  @Override
  public void onReceivedTitle(WebView view, String title) {
    super.onReceivedTitle(view, title);
    for (LocalWebChromeClient client: webChromeClients) {
      client.onReceivedTitle(view, title);
    }
  }

  // Legacy file chooser callback without a capture argument
  public void openFileChooser(ValueCallback uploadMsg, String acceptType) {

    // Forwards to the three-argument overload with a null capture.
    openFileChooser(uploadMsg, acceptType, null);
  }

  // Legacy file chooser callback, forwarded to the registered clients
  public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
    for (LocalWebChromeClient client: webChromeClients) {
      client.openFileChooser(valueCallback, acceptType, capture);
    }
  }

  @RequiresApi(21)
  @Override
  public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
    for (LocalWebChromeClient client: webChromeClients) {
      client.onShowFileChooser(webView, filePathCallback, fileChooserParams);
    }
    // Returning true tells WebView the chooser is handled, so a registered client is expected to
    // answer filePathCallback.
    return true;
  }


  public void setLoadedBridge(boolean loadedBridge) {
    this.loadedBridge = loadedBridge;
  }

  public void addClient(LocalWebChromeClient webChromeClient) {
    this.webChromeClients.add(webChromeClient);
  }

  /**
   * Returns false if the client was not registered.
   */
  public boolean removeClient(LocalWebChromeClient webChromeClient) {
    return this.webChromeClients.remove(webChromeClient);
  }
}
