/*
 * Lays out a title bar above a BridgeWebView and registers the native handlers that page
 * JavaScript can call by name. The title bar's back button triggers the host activity's back
 * action, and page titles reported by the web view fill the title text. A page's file input opens
 * a two-item dialog that hands the request to AlbumHandler or CameraHandler, which answer through
 * the web view's ValueCallback. Those handlers wait on activity results, so the host activity must
 * forward its onActivityResult to this container. The load, history and callHandler methods pass
 * straight through to the web view.
 */
package com.evvemex.jsbridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evvemex.jsbridge.handler.AlbumHandler;
import com.evvemex.jsbridge.handler.BaseHandler;
import com.evvemex.jsbridge.handler.CameraHandler;
import com.evvemex.jsbridge.handler.ClosePageHandler;
import com.evvemex.jsbridge.handler.ContactsGetsHandler;
import com.evvemex.jsbridge.handler.ContactsOpenHandler;
import com.evvemex.jsbridge.handler.ImageHandler;
import com.evvemex.jsbridge.handler.LocationHandler;
import com.evvemex.jsbridge.handler.LoginHandler;
import com.evvemex.jsbridge.handler.NavigationHandler;
import com.evvemex.jsbridge.handler.PaymentHandler;
import com.evvemex.jsbridge.handler.ShareHandler;
import com.evvemex.jsbridge.handler.StorageGetHandler;
import com.evvemex.jsbridge.handler.StoragePutHandler;
import com.evvemex.jsbridge.handler.StorageRemoveHandler;
import com.evvemex.jsbridge.handler.SystemInfoHandler;
import com.evvemex.jsbridge.util.SignUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebViewContainer extends LinearLayout {
    private TextView tvTitle;
    private BridgeWebView webView;
    private View titleBar;
    private FrameLayout flBack;
    private FrameLayout flAction1;
    private FrameLayout flAction2;

    public WebViewContainer(@NonNull Context context) {
        this(context, null);
    }

    public WebViewContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WebViewContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(LinearLayout.VERTICAL);
        // Inflated with attachToRoot false and added by the explicit addView below, so the title
        // bar is the first child and sits on top in the vertical layout.
        titleBar = LayoutInflater.from(context).inflate(R.layout.titlebar, this, false);
        tvTitle = titleBar.findViewById(R.id.tvTitle);
        flBack = titleBar.findViewById(R.id.flBack);
        flBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The container must be built with an Activity context, because any other Context
                // makes this cast throw when the back button is tapped.
                Activity activity = (Activity) getContext();
                activity.onBackPressed();
            }
        });
        flAction1 = titleBar.findViewById(R.id.flAction1);
        flAction2 = titleBar.findViewById(R.id.flAction2);
        addView(titleBar);
        webView = new BridgeWebView(context);
        LayoutParams webLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Chrome client callbacks keep the title in step with the page and route both the older
        // and the newer file chooser entry points into the same image dialog.
        webView.addClient(new LocalWebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                tvTitle.setText(title);
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                openImageChooser(new ValueCallback<Uri[]>() {
                    @Override
                    public void onReceiveValue(Uri[] value) {
                        // The older single-file callback takes only the first Uri of the array, or
                        // null when the array is null or empty, so a cancelled pick still
                        // completes the request.
                        valueCallback.onReceiveValue(value != null && value.length > 0 ? value[0] : null);
                    }
                });
            }

            @Override
            public void onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                openImageChooser(filePathCallback);
            }
        });
        addView(webView, webLp);
        // Returning true marks every long click as handled, so the web view's own long-press
        // handling does not run.
        webView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // Handlers are registered only after the web view exists, because registration is done on
        // that view.
        registerHandler(context);
    }

    /**
     * Shows a two-item dialog: index 0 opens the gallery and any other index opens the camera.
     * Both handlers get null data and a null bridge callback, so they report only through
     * filePathCallback.
     */
    private void openImageChooser(final ValueCallback<Uri[]> filePathCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(webView.getContext());
        builder.setItems(new String[]{"从相册选择", "拍照"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    AlbumHandler handler = new AlbumHandler(getContext());
                    handler.setFilePathCallback(filePathCallback);
                    handler.handler(null, null);
                } else {
                    CameraHandler handler = new CameraHandler(getContext());
                    handler.setFilePathCallback(filePathCallback);
                    handler.handler(null, null);
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog answers the callback with null, so the page's file request
                // does not stay pending.
                filePathCallback.onReceiveValue(null);
            }
        });
        builder.show();
    }

    /**
     * Maps each bridge name that JavaScript calls to a handler instance, and all of them share
     * this container's context.
     */
    private void registerHandler(Context context) {
        webView.registerHandler("page.push", new NavigationHandler(context));
        webView.registerHandler("page.pop", new ClosePageHandler(context));
        webView.registerHandler("system.info", new SystemInfoHandler(context));
        webView.registerHandler("contacts.gets", new ContactsGetsHandler(context));
        webView.registerHandler("contacts.open", new ContactsOpenHandler(context));
        webView.registerHandler("nativeStorage.set", new StoragePutHandler(context));
        webView.registerHandler("nativeStorage.get", new StorageGetHandler(context));
        webView.registerHandler("nativeStorage.remove", new StorageRemoveHandler(context));
        webView.registerHandler("shareSns", new ShareHandler(context));
        webView.registerHandler("login", new LoginHandler(context));
        webView.registerHandler("location", new LocationHandler(context));
        webView.registerHandler("payment", new PaymentHandler(context));
        // Parses the JSON data into a map and replies with the signature of that map. Malformed
        // JSON is caught, and null data makes Gson return null, so in both cases an empty map is
        // signed.
        webView.registerHandler("sign.string", new BaseHandler(context) {
            @Override
            public void handler(String data, CallBackFunction function) {
                Map<String, Object> params = null;
                try {
                    Gson gson = new Gson();
                    Type type = new TypeToken<HashMap<String, Object>>() {
                    }.getType();
                    params = gson.fromJson(data, type);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (params == null) {
                    params = new HashMap<>();
                }
                function.onCallBack(getResult(SignUtils.sign(params)));
            }
        });
        webView.registerHandler("getImage", new ImageHandler(getContext()));
        // Reloads the current page and never calls the function back, so the caller gets no reply.
        webView.registerHandler("page.reload", new BaseHandler(context) {
            @Override
            public void handler(String data, CallBackFunction function) {
                webView.reload();
            }
        });
        // Reports whether one fixed package name is among the installed packages, replying with
        // installed set to 1 or 0. The early return after a match makes sure the callback fires
        // only once.
        webView.registerHandler("installed", new BaseHandler(context) {
            @Override
            public void handler(String data, CallBackFunction function) {
                Map<String, Object> result = new HashMap<>();
                List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
                if (packageInfos != null) {
                    for (int i = 0; i < packageInfos.size(); i++) {
                        if (packageInfos.get(i).packageName.equals("com.tencent.mm")) {
                            result.put("installed", 1);
                            function.onCallBack(getResult(result));
                            return;
                        }
                    }
                }
                result.put("installed", 0);
                function.onCallBack(getResult(result));
            }
        });
    }

    public void loadUrl(String url, CallBackFunction function) {
        webView.loadUrl(url, function);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        webView.loadUrl(url, additionalHttpHeaders);
    }

    public void loadData(String data, String mimeType,
                         String encoding) {
        webView.loadData(data, mimeType, encoding);
    }

    public void loadDataWithBaseURL(String baseUrl, String data,
                                    String mimeType, String encoding, String historyUrl) {
        webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding,
                historyUrl);
    }

    /**
     * Takes a View visibility constant, so GONE removes the bar from the layout while INVISIBLE
     * keeps its space.
     */
    public void setTitleBarVisible(int visibility) {
        titleBar.setVisibility(visibility);
    }

    public void setBackIconVisible(int visibility) {
        flBack.setVisibility(visibility);
    }

    /**
     * The host activity must call this from its own onActivityResult. The callback cache is
     * static, so one call serves a pending request from any handler in any container.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        BaseHandler.onActivityResult(requestCode, resultCode, data);
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        webView.callHandler(handlerName, data, callBack);
    }
}
