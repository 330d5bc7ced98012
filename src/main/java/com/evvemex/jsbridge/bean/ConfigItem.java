package com.evvemex.jsbridge.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the server's config, such as a menu item: its code, the name shown and its value
 * (a menu item's url).
 */
public class ConfigItem implements Parcelable {
    private String code;
    private String name;
    private String value;

    protected ConfigItem(Parcel in) {
        code = in.readString();
        name = in.readString();
        value = in.readString();
    }

    public static final Creator<ConfigItem> CREATOR = new Creator<ConfigItem>() {
        @Override
        public ConfigItem createFromParcel(Parcel in) {
            return new ConfigItem(in);
        }

        @Override
        public ConfigItem[] newArray(int size) {
            return new ConfigItem[size];
        }
    };

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(name);
        dest.writeString(value);
    }
}
