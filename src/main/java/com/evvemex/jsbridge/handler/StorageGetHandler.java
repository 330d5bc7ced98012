/*
 * Reads a stored JSON value by key from the "storage" preferences file and returns it to JS. The
 * lookup and parsing run on the io scheduler, and the reply is delivered on the main thread. A
 * missing "key" field or an absent entry gives JsonNull. If the stored text fails to parse,
 * onError reports the exception message as an error.
 */
package com.evvemex.jsbridge.handler;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvemex.jsbridge.CallBackFunction;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

public class StorageGetHandler extends StorageHandler {

    public StorageGetHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(final SharedPreferences sp, final JsonObject object, final CallBackFunction function) {
        Observable.just(object)
                .subscribeOn(Schedulers.io())
                .map(new Function<JsonObject, JsonElement>() {
                    @Override
                    public JsonElement apply(JsonObject object) throws Exception {
                        if (object != null) {
                            JsonElement keyElement = object.get("key");
                            if (keyElement != null) {
                                // Values are stored as JSON text, so they are parsed back into an
                                // element. For example, the stored text {"a":1} comes back as an
                                // object.
                                String json = sp.getString(keyElement.getAsString(), null);
                                if (json != null) {
                                    return new JsonParser().parse(json);
                                }
                            }
                        }
                        // Returns JsonNull rather than null, because RxJava 2 does not allow map
                        // to emit null.
                        return JsonNull.INSTANCE;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<JsonElement>() {
                    // The Disposable is not kept, so the read cannot be cancelled once it has
                    // started.
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(JsonElement jsonElement) {
                        function.onCallBack(getResult(jsonElement));
                    }

                    @Override
                    public void onError(Throwable e) {
                        function.onCallBack(getResult(CODE_ERROR, e.getMessage()));
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
}
