/*
 * Fills one row of an upload queue list from an UploadQueueItem. The row shows an icon, a title, a
 * name and a progress bar, and its background alternates by list position. The four view fields
 * start null and are not assigned here, so a subclass must fill them before bind is called.
 */
package com.evtevan.navigation;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

class QueueItemBase
    extends LinearLayout
{

    TextView nameView;
    TextView titleView;
    ImageView iconView;
    ProgressBar progressBar;

    public QueueItemBase(Context context) {
        super(context);
    }

    void bind(UploadQueueItem item, int position) {
        // Even positions get the light background and odd ones the white one; for example,
        // position 3 gives 3 % 2 = 1, which is white.
        setBackgroundResource(((position%2) == 0)?R.drawable.list_background_light:R.drawable.list_background_white);
        iconView.setImageResource(item.iconResId);
        titleView.setText(item.titleResId);
        nameView.setText(item.itemName);
        // A progress of 1 shows an indeterminate bar and 2 shows a full bar at 100 of 100. Any
        // other value, including 0, shows an empty determinate bar. Each determinate case sets
        // indeterminate and max again, so a bar left indeterminate by an earlier bind is reset.
        switch(item.progress) {
            default:
                progressBar.setIndeterminate(false);
                progressBar.setMax(100);
                progressBar.setProgress(0);
                break;
            case 1:
                progressBar.setIndeterminate(true);
                break;
            case 2:
                progressBar.setIndeterminate(false);
                progressBar.setMax(100);
                progressBar.setProgress(100);
                break;
        }
    }

}
