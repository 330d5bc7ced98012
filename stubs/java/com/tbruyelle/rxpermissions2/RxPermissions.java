// Stand-in for RxPermissions, which no registry serves: only the members the app calls. It asks
// the system through the activity's result registry: permissions already granted answer at once,
// others when the system's permission dialog gives its result. The activity must be an androidx
// ComponentActivity, as every activity of this app is.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class RxPermissions {
    private static final AtomicInteger nextKey = new AtomicInteger();
    private final ComponentActivity activity;

    public RxPermissions(Activity activity) {
        this.activity = (ComponentActivity) activity;
    }

    /**
     * True once every permission is granted, false when any is refused.
     */
    public Observable<Boolean> request(String... permissions) {
        return requestEach(permissions).all(permission -> permission.granted).toObservable();
    }

    /**
     * One Permission for each name, in the order asked, when the system has answered.
     */
    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.create(new ObservableOnSubscribe<Permission>() {
            @Override
            public void subscribe(final ObservableEmitter<Permission> emitter) {
                final AtomicReference<ActivityResultLauncher<String[]>> launcher = new AtomicReference<>();
                launcher.set(activity.getActivityResultRegistry().register("rxpermissions#" + nextKey.incrementAndGet(),
                        new ActivityResultContracts.RequestMultiplePermissions(),
                        new ActivityResultCallback<Map<String, Boolean>>() {
                            @Override
                            public void onActivityResult(Map<String, Boolean> result) {
                                launcher.get().unregister();
                                for (String name : permissions) {
                                    emitter.onNext(new Permission(name, Boolean.TRUE.equals(result.get(name))));
                                }
                                emitter.onComplete();
                            }
                        }));
                launcher.get().launch(permissions);
            }
        });
    }
}
