package com.evtevan.navigation.ian.offline;

import android.content.Context;

/**
 * Prefs for downloader and update service
 */
public final class OfflinePreferences extends i.a.a.d.f_2 {

  /**
   * All values live in the private SharedPreferences file "OfflineMapPreferences".
   */
  public OfflinePreferences(final Context context) {
    super(context.getSharedPreferences("OfflineMapPreferences", Context.MODE_PRIVATE));
  }

  public i.a.a.d.b_2 getUserCancelledDownload() {
    return a("userCancelledDownload", false);
  }

  public i.a.a.d.b_2 getBackgroundUpdate() {
    return a("backgroundUpdate", false);
  }

  /**
   * A default of -1 makes the first update check due at once.
   */
  public i.a.a.d.d_2 getLastUpdateCheck() { return d("lastUpdateCheck", -1L); }

  public i.a.a.d.g_2 getLastSdkVersionCheck() { return e("lastSdkVersionCheck", ""); }

  public i.a.a.d.c_2 getLastVersionCodeCheck() { return c("lastVersionCodeCheck", -1); }

  /**
   * -1 means no download action is pending. MapUpdateCheckService checks for updates only in that
   * state.
   */
  public i.a.a.d.c_2 getDownloadActionType() {
    return c("downloadActionType", -1);
  }
  public i.a.a.d.c_2 getActiveDownloadProgress() {
    return c("activeDownloadProgress", 0);
  }
  public i.a.a.d.d_2 getActiveDownloadSize() { return d("activeDownloadSize", 0L); }

  public i.a.a.d.g_2 getListCache()  { return e("listCache", ""); }

  public i.a.a.d.c_2 getDownloadPackageId() { return c("downloadPackageId", -1); }
  public i.a.a.d.g_2 getDownloadName() { return e("downloadName", ""); }

}
