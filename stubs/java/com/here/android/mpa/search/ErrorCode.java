// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): outcome of a search request.
package com.here.android.mpa.search;

public enum ErrorCode { NONE, NOT_FOUND }
