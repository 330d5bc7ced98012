package com.weltevan.jsy.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An advert from the server: the picture shown and the page it opens.
 */
public class Advert implements Parcelable {
    private String bannerPicture;
    private String bannerUrl;

    protected Advert(Parcel in) {
        bannerPicture = in.readString();
        bannerUrl = in.readString();
    }

    public static final Creator<Advert> CREATOR = new Creator<Advert>() {
        @Override
        public Advert createFromParcel(Parcel in) {
            return new Advert(in);
        }

        @Override
        public Advert[] newArray(int size) {
            return new Advert[size];
        }
    };

    public String getBannerPicture() {
        return bannerPicture;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bannerPicture);
        dest.writeString(bannerUrl);
    }
}
