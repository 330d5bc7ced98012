/*
 * Volley request that sends JSON, adds device and app headers plus a signature, and unwraps the
 * server's response envelope. Each getHeaders call rebuilds the signature from the URL's query
 * parameters and the JSON body's top-level fields, and stores it so getSign can return it. The
 * constructor takes only the error listener, so the success listener is set afterwards through
 * setListener. deliverResponse reads that listener under mLock, and cancel clears it under the
 * same lock, so a cancelled request hands no result to it.
 */
package com.evvemex.jsbridge.http;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvemex.jsbridge.BaseApp;
import com.evvemex.jsbridge.util.Apps;
import com.evvemex.jsbridge.util.Devices;
import com.evvemex.jsbridge.util.SignUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Sends a JSON body and unwraps a response envelope of code, data and message into an instance of
 * responseClass.
 */
public class XRequest<T> extends Request<T> {
    /**
     * Guards listener so cancel on one thread and deliverResponse on another see a consistent
     * value.
     */
    private final Object mLock = new Object();
    private Response.Listener<T> listener;
    private String sign;
    private Class<T> responseClass;

    /**
     * Without a later setListener call, parsed results are dropped in deliverResponse.
     */
    public XRequest(int method, String url, Class<T> responseClass, @Nullable Response.ErrorListener listener) {
        super(method, url, listener);
        this.responseClass = responseClass;
    }

    @Override
    public String getBodyContentType() {
        // With Volley's default params encoding this yields "application/json; charset=UTF-8".
        return "application/json; charset=" + getParamsEncoding();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        // The whole response body must be a JSON object with a "code" field. Code "200" parses
        // "data" into responseClass; any other code turns "message" into the error.
        JsonObject root = new JsonParser().parse(new String(response.data)).getAsJsonObject();
        // A null cache entry is passed with the success result, so Volley has no cache entry to
        // store for it.
        return "200".equals(root.get("code").getAsString()) ?
                Response.success(new Gson().fromJson(root.get("data"), responseClass), null)
                : Response.error(new VolleyError(root.get("message").getAsString()));
    }

    @Override
    protected void deliverResponse(T response) {
        Response.Listener<T> temp;
        // Copies the listener under the lock and calls it outside, so the callback never runs
        // while holding mLock.
        synchronized (mLock) {
            temp = listener;
        }
        if (temp != null) {
            temp.onResponse(response);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        // Hands the error to the ErrorListener given to the constructor, including the "message"
        // errors built in parseNetworkResponse.
        super.deliverError(error);
    }

    @Override
    public void cancel() {
        super.cancel();
        synchronized (mLock) {
            listener = null;
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        DisplayMetrics dm = BaseApp.getApp().getResources().getDisplayMetrics();
        Map<String, String> map = new HashMap<>();
        map.put("os", "android");
        map.put("osvers", String.valueOf(Build.VERSION.SDK_INT));
        // A 1080 by 2340 screen gives "1080*2340".
        map.put("display", dm.widthPixels + "*" + dm.heightPixels);
        map.put("model", Build.MODEL);
        map.put("brand", Build.BRAND);
        map.put("appname", BaseApp.getApp().getPackageName());
        map.put("imei", Devices.getDeviceId(BaseApp.getApp()));
        map.put("appvercode", String.valueOf(Apps.versionCode(BaseApp.getApp())));
        // Recomputed on every getHeaders call, so a later call reflects the current URL and body.
        sign = sign();
        map.put("sign", sign);
        return map;
    }

    public void setListener(Response.Listener<T> listener) {
        this.listener = listener;
    }

    /**
     * Returns null until getHeaders has run at least once.
     */
    public String getSign() {
        return sign;
    }

    private String sign() {
        Map<String, Object> parameterMap = new HashMap<>();
        // Only query parameters with a non-null value enter the map.
        Uri uri = Uri.parse(getUrl());
        Set<String> queryNames = uri.getQueryParameterNames();
        if (queryNames != null && !queryNames.isEmpty()) {
            for (String queryName : queryNames) {
                String value = uri.getQueryParameter(queryName);
                if (value != null) {
                    parameterMap.put(queryName, value);
                }
            }
        }
        byte[] bodyData = null;
        try {
            // If getBody throws or returns null, only the query parameters are signed.
            bodyData = getBody();
        } catch (AuthFailureError e) {
            e.printStackTrace();
        }
        if (bodyData != null) {
            String body = new String(bodyData);
            if (!TextUtils.isEmpty(body)) {
                try {
                    JsonObject jsonBody = new JsonParser().parse(body).getAsJsonObject();
                    for (String key : jsonBody.keySet()) {
                        // Values are re-serialised as JSON text, so {"name":"abc"} is signed as
                        // name -> "\"abc\"" with quotes. A body key also replaces a query
                        // parameter of the same name.
                        parameterMap.put(key, new Gson().toJson(jsonBody.get(key)));
                    }
                } catch (JsonSyntaxException e) {
                    // A body that fails to parse is skipped, leaving only the query parameters to
                    // sign.
                    e.printStackTrace();
                }
            }
        }
        return SignUtils.sign(parameterMap);
    }

}
