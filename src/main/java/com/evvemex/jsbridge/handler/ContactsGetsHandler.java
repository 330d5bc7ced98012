package com.evvemex.jsbridge.handler;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.util.Apps;
import com.evvemex.jsbridge.util.ContactUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

/**
 * 读取通讯录中所有联系人及其电话
 */
public class ContactsGetsHandler extends BaseHandler {
    public ContactsGetsHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, final CallBackFunction function) {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            function.onCallBack(getResult(ContactUtil.getContacts(getContext())));
        } else {
            RxPermissions permissions = new RxPermissions(Apps.getActivity(getContext()));
            permissions.request(Manifest.permission.READ_CONTACTS)
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean granted) throws Exception {
                            if (granted) {
                                function.onCallBack(getResult(ContactUtil.getContacts(getContext())));
                            } else {
                                function.onCallBack(getResult(CODE_NOT_PERMITTED, "请开启通讯录权限"));
                            }
                        }
                    });
        }
    }
}
