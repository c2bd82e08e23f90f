// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): a bitmap image for markers and icons.
package com.here.android.mpa.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Image {
    public enum Type { BITMAP, SVG }

    private Bitmap bitmap;

    public Image() {
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Decodes a drawable of the application given to MapEngine.init. */
    public void setImageResource(int resource) {
        Context context = MapEngine.getAppContext();
        if (context == null) {
            throw new IllegalStateException("MapEngine is not initialized");
        }
        bitmap = BitmapFactory.decodeResource(context.getResources(), resource);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The image scaled to the given size, or null when it holds none. */
    public Bitmap getBitmap(int width, int height) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return null;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public Type getType() {
        return Type.BITMAP;
    }
}
