/*
 * Typed accessors for the "OfflineMapPreferences" shared-preferences file, each naming a key and
 * its default. The download screen writes the queued download here, and the update service reads
 * and writes its check state here.
 */
package com.evtevan.navigation.ian.offline;

import android.content.Context;

/**
 * Prefs for downloader and update service
 */
public final class OfflinePreferences extends org.androidannotations.api.sharedpreferences.SharedPreferencesHelper {

  public OfflinePreferences(final Context context) {
    super(context.getSharedPreferences("OfflineMapPreferences", Context.MODE_PRIVATE));
  }

  public org.androidannotations.api.sharedpreferences.BooleanPrefField getUserCancelledDownload() {
    return booleanField("userCancelledDownload", false);
  }

  public org.androidannotations.api.sharedpreferences.BooleanPrefField getBackgroundUpdate() {
    return booleanField("backgroundUpdate", false);
  }

  /**
   * The default of -1 is older than any now-minus-7-days cutoff, so a device that never checked is
   * due at once.
   */
  public org.androidannotations.api.sharedpreferences.LongPrefField getLastUpdateCheck() { return longField("lastUpdateCheck", -1L); }

  public org.androidannotations.api.sharedpreferences.StringPrefField getLastSdkVersionCheck() { return stringField("lastSdkVersionCheck", ""); }

  public org.androidannotations.api.sharedpreferences.IntPrefField getLastVersionCodeCheck() { return intField("lastVersionCodeCheck", -1); }

  /**
   * -1 means no action is queued, and the update service checks only when the value is -1. The
   * download screen writes 0 and the update service writes 2.
   */
  public org.androidannotations.api.sharedpreferences.IntPrefField getDownloadActionType() {
    return intField("downloadActionType", -1);
  }
  public org.androidannotations.api.sharedpreferences.IntPrefField getActiveDownloadProgress() {
    return intField("activeDownloadProgress", 0);
  }
  /**
   * Written from SimpleMapPackage.getSize(), so it uses the same units of 1024 bytes.
   */
  public org.androidannotations.api.sharedpreferences.LongPrefField getActiveDownloadSize() { return longField("activeDownloadSize", 0L); }

  public org.androidannotations.api.sharedpreferences.StringPrefField getListCache()  { return stringField("listCache", ""); }

  public org.androidannotations.api.sharedpreferences.IntPrefField getDownloadPackageId() { return intField("downloadPackageId", -1); }
  public org.androidannotations.api.sharedpreferences.StringPrefField getDownloadName() { return stringField("downloadName", ""); }

}
