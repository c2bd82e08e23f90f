// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): map view callbacks. The stand-in draws
// nothing, so only size changes of the map view are reported.
package com.here.android.mpa.mapping;

public interface OnMapRenderListener {
    void onPreDraw();

    void onPostDraw(boolean invalidated, long renderTime);

    void onSizeChanged(int width, int height);

    void onGraphicsDetached();

    void onRenderBufferCreated();
}
