package com.evtevan.navigation.util;

import android.content.Context;

import com.bumptech.glide.p.a_2;

public class GlideCache extends a_2 {

	@Override
	public void b(Context context, com.bumptech.glide.f_2 builder) {
		// 100 * 1024 * 1024 evaluates to 104,857,600, which fits in an int without overflow.
		builder.b(new com.bumptech.glide.load.engine.a0.f_2(context, 100 * 1024 * 1024));
	}
}
