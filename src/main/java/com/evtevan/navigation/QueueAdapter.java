/*
 * Feeds UploadQueueItem entries to the queue list, passing resource 0 because getView builds rows
 * itself. It creates a QueueItemView only when there is no view to recycle, reuses convertView
 * cast to QueueItemBase otherwise, and binds each item with its position.
 */
package com.evtevan.navigation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

class QueueAdapter extends ArrayAdapter<UploadQueueItem> {
    public QueueAdapter(Context context) {
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final QueueItemBase view;
        if (convertView == null) {
            view = QueueItemView.create(getContext());
        } else {
            view = (QueueItemBase) convertView;
        }

        view.bind(getItem(position), position);
        return view;
    }
}
