/*
 * Builds the concrete row view. create constructs it and calls onFinishInflate, which inflates the
 * search_result_item layout once and notifies the registered listener. That listener,
 * onViewChanged, then looks up the four child views that the parent's bind uses. Without that call
 * the view fields stay null.
 */
package com.evtevan.navigation.search;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtevan.navigation.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SearchResultItemView
        extends SearchResultView
        implements HasViews, org.androidannotations.api.view.OnViewChangedListener {
    /**
     * Guards against inflating the layout a second time if onFinishInflate runs again.
     */
    private boolean _alreadyInflated_ = false;
    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    public SearchResultItemView(Context context) {
        super(context);
        injectMembers();
    }

    public static SearchResultView create(Context context) {
        SearchResultItemView view = new SearchResultItemView(context);
        // Performs the inflation here, since a view constructed in code gets no onFinishInflate
        // call of its own.
        view.onFinishInflate();
        return view;
    }

    // Swaps in this view's notifier while registering for view-changed callbacks, then restores the previous one
    private void injectMembers() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.injector);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews parent) {
        // Fills the fields of SearchResultView; if an ID is absent from the inflated layout, the
        // matching field is set to null.
        this.titleView = ((TextView) parent.internalFindViewById(R.id.resultTitle));
        this.subtitleView = ((TextView) parent.internalFindViewById(R.id.resultSubtitle));
        this.iconView = ((ImageView) parent.internalFindViewById(R.id.leftIcon));
        this.distanceView = ((TextView) parent.internalFindViewById(R.id.distance));
    }

    @Override
    public void onFinishInflate() {
        if (!this._alreadyInflated_) {
            this._alreadyInflated_ = true;
            inflate(getContext(), R.layout.search_result_item, this);
            this.injector.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }
}
