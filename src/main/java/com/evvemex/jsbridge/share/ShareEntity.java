package com.evvemex.jsbridge.share;

import io.reactivex.functions.Consumer;

/**
 * A web-page share as the page sends it: platformType 0 shares to a WeChat chat, any other value
 * to the timeline. The callback is not read from JSON; it gets 0 on success, 1 when the user
 * cancelled, 2 otherwise.
 */
public class ShareEntity {
    private int platformType;
    private String title;
    private String description;
    private String url;
    private transient Consumer<Integer> callback;

    public int getPlatformType() {
        return platformType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public Consumer<Integer> getCallback() {
        return callback;
    }

    public void setCallback(Consumer<Integer> callback) {
        this.callback = callback;
    }
}
