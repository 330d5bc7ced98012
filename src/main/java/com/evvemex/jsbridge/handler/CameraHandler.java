/*
 * Takes a photo with the system camera into a new timestamp-named JPEG in the public DCIM folder.
 * Before that it requests whichever of the camera and storage permissions are still missing.
 * Results flow as in AlbumHandler, through BaseHandler's request-code cache: a Uri goes to the
 * optional file callback and base64 data to the optional bridge callback. If no app can handle the
 * capture intent, the stored callback is dropped and both callers get a 404 reply.
 */
package com.evvemex.jsbridge.handler;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.util.Apps;
import com.evvemex.jsbridge.util.Bitmaps;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 拍照并返回图片数据
 */
public class CameraHandler extends BaseHandler {
    /**
     * Set by WebViewContainer for page file inputs and null for direct bridge calls, so each
     * answer first checks which caller exists.
     */
    ValueCallback<Uri[]> filePathCallback;

    public CameraHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(final String data, final CallBackFunction function) {
        final Activity activity = Apps.getActivity(getContext());
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Removing through the iterator is what lets granted permissions be dropped while looping.
        // For example, with camera granted and storage not, only storage is requested, and an
        // empty list skips the request altogether.
        Iterator<String> iterator = permissions.iterator();
        while (iterator.hasNext()) {
            String permission = iterator.next();
            if (ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED) {
                iterator.remove();
            }
        }
        if (permissions.isEmpty()) {
            openCamera(activity, function);
        } else {
            RxPermissions rxPermissions = new RxPermissions(activity);
            // The single Boolean is true only when every requested permission is granted, so one
            // denial takes the 403 branch.
            rxPermissions.request(permissions.toArray(new String[]{}))
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean granted) throws Exception {
                            if (granted) {
                                openCamera(activity, function);
                            } else {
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

    private void openCamera(Activity activity, final CallBackFunction function) {
        // The file name comes from the millisecond clock, so each capture writes a new file
        // instead of overwriting an earlier one.
        final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/" + System.currentTimeMillis() + ".jpg");
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final Uri uriForFile;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uriForFile = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uriForFile = Uri.fromFile(file);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
        // The callback ignores the returned intent and reads the image from uriForFile, because
        // the camera writes the photo to the EXTRA_OUTPUT location.
        int requestCode = pushCallback(new BiConsumer<Intent, Integer>() {
            @Override
            public void accept(Intent intent, Integer resultCode) throws Exception {
                if (resultCode == Activity.RESULT_OK) {
                    if (filePathCallback != null) {
                        filePathCallback.onReceiveValue(new Uri[]{uriForFile});
                    }
                    if (function != null) {
                        // Decoding runs on a new thread. A decode failure leaves base64 null,
                        // which becomes a 500 reply posted on the UI thread.
                        new Thread(() -> {
                            Bitmap bitmap = null;
                            try {
                                bitmap = Bitmaps.getBitmapFormUri(getContext(), uriForFile);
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
                    if (filePathCallback != null) {
                        filePathCallback.onReceiveValue(null);
                    }
                    if (function != null) {
                        function.onCallBack(null);
                    }
                }
            }
        });
        // resolveActivity returns null when no app can take the photo. The entry stored just above
        // is removed so it does not linger in the shared cache.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            callbackCache.remove(requestCode);
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }
            if (function != null) {
                function.onCallBack(getResult(CODE_NOT_FOUND, "开启相机发生异常"));
            }
        }
    }

    public void setFilePathCallback(ValueCallback<Uri[]> filePathCallback) {
        this.filePathCallback = filePathCallback;
    }
}
