package com.evvemex.jsbridge.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvemex.jsbridge.bean.ConfigItem;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;

/**
 * The app's stored settings: whether the guide was shown, the sign key and the menu from the
 * server's config.
 */
public class Sps {
    private static final String KEY_GUIDE = "guide_shown";
    private static final String KEY_ENSIGNKEY = "ensignkey";
    private static final String KEY_MENU = "menubar";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences("jsbridge", Context.MODE_PRIVATE);
    }

    public static void setGuide(Context context) {
        sp(context).edit().putBoolean(KEY_GUIDE, true).apply();
    }

    public static boolean isGuideShown(Context context) {
        return sp(context).getBoolean(KEY_GUIDE, false);
    }

    public static void putEnsignkey(Context context, String ensignkey) {
        sp(context).edit().putString(KEY_ENSIGNKEY, ensignkey).apply();
    }

    public static String getEnsignkey(Context context) {
        return sp(context).getString(KEY_ENSIGNKEY, "");
    }

    /**
     * Stores the menubar's child array as JSON text.
     */
    public static void putMenu(Context context, String json) {
        sp(context).edit().putString(KEY_MENU, json).apply();
    }

    /**
     * The stored menu items, the "camera" entry left out; empty when none is stored.
     */
    public static ArrayList<ConfigItem> getMenu(Context context) {
        ArrayList<ConfigItem> items = new ArrayList<>();
        String json = sp(context).getString(KEY_MENU, null);
        if (json != null) {
            Gson gson = new Gson();
            for (JsonElement element : new JsonParser().parse(json).getAsJsonArray()) {
                ConfigItem item = gson.fromJson(element, ConfigItem.class);
                if (!"camera".equals(item.getCode())) {
                    items.add(item);
                }
            }
        }
        return items;
    }
}
