/*
 * Lets the user pick a contact's phone entry in the system picker, first asking for READ_CONTACTS
 * if it isn't granted. The chosen entry is read into a map by ContactUtil and returned as a 200
 * result, while a cancelled pick returns 200 with null data. The picker's result comes back
 * through BaseHandler's request-code cache, and the function is called without a null check, so
 * callers must always supply one.
 */
package com.evvemex.jsbridge.handler;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.util.Apps;
import com.evvemex.jsbridge.util.ContactUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;

import java.util.Map;

/**
 * 通过系统通讯录选择一个联系人
 */
public class ContactsOpenHandler extends BaseHandler {
    public ContactsOpenHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, final CallBackFunction function) {
        final Activity activity = Apps.getActivity(getContext());
        Intent contactPickerIntent = new Intent();
        contactPickerIntent.setAction(Intent.ACTION_PICK);
        contactPickerIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Setting the type to the phone-number content type limits the picker to phone entries, so
        // the returned Uri points at a single phone row.
        contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        // The callback is built once, before the permission branch, so both paths share it. It is
        // pushed into the cache only just before the picker starts, so a denied permission leaves
        // nothing behind.
        final BiConsumer<Intent, Integer> callback = new BiConsumer<Intent, Integer>() {
            @Override
            public void accept(Intent intent, Integer resultCode) throws Exception {
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = intent.getData();
                    Map<String, Object> contact = ContactUtil.getContactByUri(getContext(), uri);
                    function.onCallBack(getResult(contact));
                } else {
                    function.onCallBack(getResult(null));
                }
            }
        };
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            activity.startActivityForResult(contactPickerIntent, pushCallback(callback));
        } else {
            RxPermissions permissions = new RxPermissions(activity);
            permissions.request(Manifest.permission.READ_CONTACTS)
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean granted) throws Exception {
                            if (granted) {
                                int requestCode = pushCallback(callback);
                                activity.startActivityForResult(contactPickerIntent, requestCode);
                            } else {
                                // A denied permission is answered with a 403 result, and the
                                // picker never opens.
                                function.onCallBack(getResult(CODE_NOT_PERMITTED, "请开启通讯录权限"));
                            }
                        }
                    });
        }
    }
}
