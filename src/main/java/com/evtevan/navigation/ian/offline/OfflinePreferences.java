package com.evtevan.navigation.ian.offline;

import android.content.Context;

/**
 * Prefs for downloader and update service
 */
public final class OfflinePreferences extends org.androidannotations.api.sharedpreferences.SharedPreferencesHelper {

  /**
   * All values live in the private SharedPreferences file "OfflineMapPreferences".
   */
  public OfflinePreferences(final Context context) {
    super(context.getSharedPreferences("OfflineMapPreferences", Context.MODE_PRIVATE));
  }

  public org.androidannotations.api.sharedpreferences.BooleanPrefField getUserCancelledDownload() {
    return a("userCancelledDownload", false);
  }

  public org.androidannotations.api.sharedpreferences.BooleanPrefField getBackgroundUpdate() {
    return a("backgroundUpdate", false);
  }

  /**
   * A default of -1 makes the first update check due at once.
   */
  public org.androidannotations.api.sharedpreferences.LongPrefField getLastUpdateCheck() { return d("lastUpdateCheck", -1L); }

  public org.androidannotations.api.sharedpreferences.StringPrefField getLastSdkVersionCheck() { return e("lastSdkVersionCheck", ""); }

  public org.androidannotations.api.sharedpreferences.IntPrefField getLastVersionCodeCheck() { return c("lastVersionCodeCheck", -1); }

  /**
   * -1 means no download action is pending. MapUpdateCheckService checks for updates only in that
   * state.
   */
  public org.androidannotations.api.sharedpreferences.IntPrefField getDownloadActionType() {
    return c("downloadActionType", -1);
  }
  public org.androidannotations.api.sharedpreferences.IntPrefField getActiveDownloadProgress() {
    return c("activeDownloadProgress", 0);
  }
  public org.androidannotations.api.sharedpreferences.LongPrefField getActiveDownloadSize() { return d("activeDownloadSize", 0L); }

  public org.androidannotations.api.sharedpreferences.StringPrefField getListCache()  { return e("listCache", ""); }

  public org.androidannotations.api.sharedpreferences.IntPrefField getDownloadPackageId() { return c("downloadPackageId", -1); }
  public org.androidannotations.api.sharedpreferences.StringPrefField getDownloadName() { return e("downloadName", ""); }

}
