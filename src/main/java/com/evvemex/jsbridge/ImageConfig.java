package com.evvemex.jsbridge;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.engine.cache.ExternalPreferredCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class ImageConfig extends AppGlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Memory cache is 20 MiB (20,971,520 bytes); the disk cache uses the "yjz" folder, up to
        // 1000 MiB, on external storage when available.
        builder.setMemoryCache(new LruResourceCache(1024 * 1024 * 20));
        //设置外部内存作为图片缓存目录
        builder.setDiskCache(new ExternalPreferredCacheDiskCacheFactory(context, "yjz", 1024 * 1024 * 1000));
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Glide modules declared in the manifest are not scanned.
        return false;
    }
}
