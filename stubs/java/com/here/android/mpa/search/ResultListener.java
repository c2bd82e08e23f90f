// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): answer of a search request.
package com.here.android.mpa.search;

public interface ResultListener<T> {
    void onCompleted(T data, ErrorCode error);
}
