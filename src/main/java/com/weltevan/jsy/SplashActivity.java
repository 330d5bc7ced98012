/*
 * Shows a full-screen launch screen, asks for the phone-state permission if it is not held, then
 * posts to the server's union endpoint for splash adverts and an encrypted config. On success it
 * shows the first advert of group "2", decrypts and stores the config through storeConfig, and
 * starts a countdown whose end, like the skip button, calls nextPage with the group "3" adverts.
 * On a request error it goes straight to nextPage with none. nextPage opens either the guide pages
 * or the tab page and hands over the menu items that storeConfig collected. The destoryed flag,
 * the disposable and the request queue let onDestroy stop callbacks that arrive late.
 */
package com.weltevan.jsy;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.evvemex.jsbridge.GlideApp;
import com.evvemex.jsbridge.JsBridge;
import com.evvemex.jsbridge.bean.ConfigItem;
import com.evvemex.jsbridge.handler.NavigationHandler;
import com.evvemex.jsbridge.http.XRequest;
import com.evvemex.jsbridge.page.BottomTabTemplatePage;
import com.evvemex.jsbridge.util.AESUtils;
import com.evvemex.jsbridge.util.Sps;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weltevan.jsy.bean.Advert;
import com.weltevan.jsy.bean.Config;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    private ImageView ivAdvert;
    /**
     * Set in onDestroy so server callbacks arriving afterwards neither touch views nor start
     * another screen.
     */
    private boolean destoryed;
    /**
     * The countdown subscription, kept so onDestroy can stop it.
     */
    private Disposable disposable;
    private TextView tvJump;
    /**
     * Menu items collected by storeConfig and passed on by nextPage; still null if the request
     * failed before storeConfig ran.
     */
    private ArrayList<ConfigItem> items;
    private RequestQueue requestQueue;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        destoryed = false;
        ivAdvert = findViewById(R.id.ivAdvert);
        tvJump = findViewById(R.id.tvJump);
        tvJump.setVisibility(View.GONE);
        ivAdvert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The success listener stores the first splash advert on the image under tag key
                // Integer.MAX_VALUE; until then taps do nothing.
                if (v.getTag(Integer.MAX_VALUE) instanceof Advert) {
                    String bannerUrl = ((Advert) v.getTag(Integer.MAX_VALUE)).getBannerUrl();
                    JSONObject json = new JSONObject();
                    try {
                        json.put("backToPage", "main");
                        // Adds the query parameter show_title=true to the advert link before it is
                        // handed to navigation.
                        bannerUrl = Uri.parse(bannerUrl).buildUpon().appendQueryParameter("show_title", "true").build().toString();
                        json.put("url", bannerUrl);
                        // The navigation handler opens the link with backToPage set to main, the
                        // empty callback ignores its reply, and this screen then closes.
                        new NavigationHandler(SplashActivity.this).handler(json.toString(), message -> {
                        });
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Both branches end in getAdvert; the request waits for the permission prompt only when
        // the permission is not yet held.
        if (ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
            getAdvert();
        } else {
            requestPermission();
        }
    }

    private void requestPermission() {
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.request("android.permission.READ_PHONE_STATE").subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean granted) {
                // refused, the device id falls back to ANDROID_ID (Devices.getDeviceId)
                getAdvert();
            }
        });
    }

    private void getAdvert() {
        requestQueue = Volley.newRequestQueue(this);
        // POSTs to the bridge base URL plus system/union; on an error the app moves on to the tab
        // page with no adverts and no menu items.
        final XRequest<Config> request = new XRequest<>(Request.Method.POST, JsBridge.url + "system/union", Config.class, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!destoryed) {
                    nextPage(null);
                }
            }
        });
        request.setListener(new Response.Listener<Config>() {
            @Override
            public void onResponse(Config response) {
                if (destoryed) {
                    return;
                }
                // Adverts arrive grouped by string key: group "2" supplies the splash image and
                // group "3" the guide pages for nextPage.
                Map<String, List<Advert>> advs = response.getAdvs();
                if (advs != null) {
                    List<Advert> adverts = advs.get("2");
                    if (adverts != null && adverts.size() > 0) {
                        ivAdvert.setTag(Integer.MAX_VALUE, adverts.get(0));
                        GlideApp.with(SplashActivity.this)
                                .load(adverts.get(0).getBannerPicture())
                                .into(ivAdvert);
                    }
                }
                // Must run before any nextPage call from this response so that items holds the
                // menu; the request's sign serves as the decryption key.
                storeConfig(request.getSign(), response.getConfig());

                tvJump.setVisibility(View.VISIBLE);
                tvJump.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<Advert> adverts = null;
                        if (advs != null) {
                            adverts = advs.get("3");
                        }
                        nextPage(adverts);
                    }
                });
                // Emits 0 to 5, the first after one second and then once a second: values 0 to 4
                // show 5 down to 1 on the skip button, and 5, about six seconds in, moves on just
                // as the skip button does.
                disposable = Observable.intervalRange(0, 6, 1, 1, TimeUnit.SECONDS, Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long seconds) {
                                if (seconds > 4) {
                                    List<Advert> adverts = null;
                                    if (advs != null) {
                                        adverts = advs.get("3");
                                    }
                                    nextPage(adverts);
                                } else {
                                    tvJump.setText(String.format(Locale.CHINA, "%d 跳过", 5 - seconds));
                                }
                            }
                        });
            }
        });
        requestQueue.add(request);
    }

    /**
     * The guide opens only while it has not been shown and group "3" exists; otherwise the tab
     * page opens. Both get the menu items, and this screen closes.
     */
    private void nextPage(List<Advert> adverts) {
        Intent intent;
        if (!Sps.isGuideShown(this) && adverts != null) {
            intent = new Intent(this, GuideActivity.class);
            // The cast needs the advert list to be an ArrayList.
            intent.putParcelableArrayListExtra("adverts", (ArrayList<? extends Parcelable>) adverts);
        } else {
            intent = new Intent(this, BottomTabTemplatePage.class);
        }
        intent.putParcelableArrayListExtra("menubar", items);
        startActivity(intent);
        finish();
    }

    // Decrypts the config, stores the sign key and menu, and collects the menu items except "camera"
    private String storeConfig(String sign, String config) {
        String decrypted = AESUtils.getInstance().decrypt(config, sign);
        // The decrypted text must be a JSON array of objects that each have a code; codes other
        // than the two below are skipped.
        JsonArray entries = new JsonParser().parse(decrypted).getAsJsonArray();
        for (int i = 0; i < entries.size(); i++) {
            JsonObject entry = entries.get(i).getAsJsonObject();
            switch (entry.get("code").getAsString()) {
                case "ensignkey":
                    Sps.putEnsignkey(this, entry.get("value").getAsString());
                    break;
                case "menubar":
                    JsonArray child = entry.get("child").getAsJsonArray();
                    // The full menu is stored, camera included; only the items list leaves camera
                    // out.
                    Sps.putMenu(this, child.toString());
                    // A new list is made for each menubar entry, so a later entry replaces an
                    // earlier one.
                    items = new ArrayList<>();
                    for (int j = 0; j < child.size(); j++) {
                        if (!"camera".equals(child.get(j).getAsJsonObject().get("code").getAsString())) {
                            items.add(new Gson().fromJson(child.get(j), ConfigItem.class));
                        }
                    }
                    break;
            }
        }
        return decrypted;
    }


    @Override
    protected void onDestroy() {
        // The flag is set first, then the timer and pending requests are stopped, so nothing that
        // arrives after this navigates from a closed screen.
        destoryed = true;
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }
}
