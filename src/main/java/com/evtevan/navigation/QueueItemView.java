/*
 * Builds the concrete upload queue row by inflating queue_list_item into itself and filling the
 * four view fields that QueueItemBase.bind reads. The constructor's init registers this view with
 * its own onViewChangedNotifier. create then calls onFinishInflate directly, which inflates the
 * layout and fires that notifier, so onViewChanged looks up each child through
 * internalFindViewById. Use create rather than the bare constructor, because the constructor alone
 * leaves the view fields null.
 */
package com.evtevan.navigation;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class QueueItemView
    extends QueueItemBase
    implements HasViews, OnViewChangedListener
{

    /**
     * Guards against adding the layout's children a second time if onFinishInflate runs again.
     */
    private boolean inflated = false;
    /**
     * Each instance has its own notifier: init registers this view with it, and onFinishInflate
     * fires it after inflation.
     */
    private final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    public QueueItemView(Context context) {
        super(context);
        init();
    }

    /**
     * The instance comes back with its views already looked up, so bind can be called on it right
     * away.
     */
    public static QueueItemBase create(Context context) {
        QueueItemView instance = new QueueItemView(context);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * The value OnViewChangedNotifier.replaceNotifier returns is handed back right away, so only OnViewChangedNotifier.registerOnViewChangedListener(this) runs with
     * onViewChangedNotifier in place.
     */
    private void init() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // If the layout lacks one of these ids, the matching field stays null.
        nameView = ((TextView) hasViews.internalFindViewById(R.id.name));
        titleView = ((TextView) hasViews.internalFindViewById(R.id.title));
        iconView = ((ImageView) hasViews.internalFindViewById(R.id.icon));
        progressBar = ((ProgressBar) hasViews.internalFindViewById(R.id.progress));
    }

    // Inflates the item layout only once, then binds its views.
    @Override
    public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            QueueItemView.inflate(getContext(), R.layout.queue_list_item, this);
            // Runs after inflation so internalFindViewById, through findViewById, can find the name, title, icon and
            // progress views.
            onViewChangedNotifier.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

}
