/*
 * Row data for one upload queue entry, built from a track, a moment, a favorite or a route. Each
 * constructor copies the name and id, picks that kind's title string and icon, sets the kind tag,
 * stores the list position and starts progress at 0. The note starts empty.
 */
package com.evtevan.navigation;

import com.evtevan.navigation.objects.FavoriteLocal;
import com.evtevan.navigation.objects.Moment;
import com.evtevan.navigation.objects.RouteLocal;
import com.evtevan.navigation.objects.TrackLocal;

class UploadQueueItem {
    String itemName;
    int titleResId;
    int iconResId;
    /**
     * Set to "track", "moment", "favorite" or "route", matching the constructor used.
     */
    String kind;
    int itemId;
    int position;
    int progress;
    String note = "";

    /**
     * Tracks take their id from getLocalID; the other kinds use getID.
     */
    UploadQueueItem(TrackLocal track, int position) {
        itemName = track.getName();
        titleResId = R.string.track_upload_task;
        iconResId = R.drawable.queue_track;
        kind = "track";
        itemId = track.getLocalID();
        this.position = position;
        progress = 0;
    }
    UploadQueueItem(Moment moment, int position) {
        itemName = moment.getName();
        titleResId = R.string.upload_moment_task;
        iconResId = R.drawable.queue_camera;
        kind = "moment";
        itemId = moment.getID();
        this.position = position;
        progress = 0;
    }
    UploadQueueItem(FavoriteLocal favorite, int position) {
        itemName = favorite.getName();
        titleResId = R.string.uploading_favorite;
        iconResId = R.drawable.icon_favorite_star;
        kind = "favorite";
        itemId = favorite.getID();
        this.position = position;
        progress = 0;
    }
    UploadQueueItem(RouteLocal route, int position) {
        itemName = route.getName();
        titleResId = R.string.uploading_route;
        iconResId = R.drawable.icon_route_road;
        kind = "route";
        itemId = route.getID();
        this.position = position;
        progress = 0;
    }
}
