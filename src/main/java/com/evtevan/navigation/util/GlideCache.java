/*
 * Puts Glide's disk cache in the app's internal cache directory, capped at 100 * 1024 * 1024 =
 * 104,857,600 bytes.
 */
package com.evtevan.navigation.util;

import android.content.Context;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class GlideCache extends AppGlideModule {

	@Override
	public void applyOptions(Context context, com.bumptech.glide.GlideBuilder builder) {
		builder.setDiskCache(new com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory(context, 100 * 1024 * 1024));
	}
}
