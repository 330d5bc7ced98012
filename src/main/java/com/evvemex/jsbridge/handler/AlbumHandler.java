/*
 * Picks an image from the system gallery, first asking for the external storage write permission
 * if it isn't granted yet. The result goes two ways: a Uri to an optional web-view file callback
 * and base64 image data to an optional bridge callback. The picker's result comes back through
 * BaseHandler's request-code cache, so the host must forward onActivityResult. Decoding the bitmap
 * runs on a new thread, and the reply is posted back to the UI thread.
 */
package com.evvemex.jsbridge.handler;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;

import androidx.core.content.ContextCompat;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.util.Apps;
import com.evvemex.jsbridge.util.Bitmaps;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;

import java.io.IOException;

/**
 * 从相册选择图片并返回图片数据
 */
public class AlbumHandler extends BaseHandler {
    /**
     * Set by WebViewContainer for page file inputs. It stays null when the handler is called
     * directly through the bridge, in which case only the function is answered.
     */
    ValueCallback<Uri[]> filePathCallback;

    public AlbumHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, final CallBackFunction function) {
        final Activity activity = Apps.getActivity(getContext());
        // When the permission is already granted the gallery opens at once; otherwise the
        // permission request decides whether it opens.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            openAlbum(activity, function);
        } else {
            RxPermissions permissions = new RxPermissions(activity);
            permissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean granted) throws Exception {
                            if (granted) {
                                openAlbum(activity, function);
                            } else {
                                // On denial both callers are answered, the file callback with null
                                // and the bridge with a 403 result, so neither is left waiting.
                                if (filePathCallback != null) {
                                    filePathCallback.onReceiveValue(null);
                                }
                                if (function != null) {
                                    function.onCallBack(getResult(CODE_NOT_PERMITTED, "请开启相机和存储权限"));
                                }
                            }
                        }
                    });
        }
    }

    private void openAlbum(Activity activity, final CallBackFunction function) {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // The result callback is stored before the picker starts, so the request code is already
        // in the cache when the result is forwarded back.
        int requestCode = pushCallback(new BiConsumer<Intent, Integer>() {
            @Override
            public void accept(Intent intent, Integer resultCode) throws Exception {
                // Only RESULT_OK carries a picked image; its Uri is the intent's data.
                if (resultCode == Activity.RESULT_OK) {
                    final Uri data = intent.getData();
                    if (filePathCallback != null) {
                        filePathCallback.onReceiveValue(new Uri[]{data});
                    }
                    if (function != null) {
                        // Decoding runs off the UI thread. If decoding throws, the bitmap stays
                        // null, and a null base64 string turns into a 500 reply instead of data.
                        new Thread(() -> {
                            Bitmap bitmap = null;
                            try {
                                bitmap = Bitmaps.getBitmapFormUri(getContext(), data);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            final String base64 = Bitmaps.bitmapToBase64(bitmap);
                            ((Activity) getContext()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    function.onCallBack(base64 == null ? getResult(CODE_ERROR, "读取图片发生异常") : getResult(base64));
                                }
                            });
                        }).start();
                    }
                } else {
                    // Any other result code, such as a cancelled picker, sends null to the file
                    // callback and a bare null to the bridge instead of a JSON result.
                    if (filePathCallback != null) {
                        filePathCallback.onReceiveValue(null);
                    }
                    if (function != null) {
                        function.onCallBack(null);
                    }
                }
            }
        });
        activity.startActivityForResult(intent, requestCode);
    }

    public void setFilePathCallback(ValueCallback<Uri[]> filePathCallback) {
        this.filePathCallback = filePathCallback;
    }
}
