/*
 * Wires an EventsFragment to its views, its dependencies and its threads. onCreate installs this
 * fragment's own view notifier for its duration. During that time it builds the preferences,
 * database, API client and error handler and registers this fragment as a view listener, all
 * before the superclass onCreate runs. Once a view exists, onViewCreated fires onViewChanged,
 * which looks up the seven inherited view fields and then sets up the swipe refresh and the list.
 * refresh, syncEvents and showStoredEvents run as BackgroundExecutor tasks, while stopping the
 * refresh, dismissing dialogs or snackbars, showing errors and showing events are posted to the UI
 * thread.
 */
package com.evtevan.navigation.eventdiff;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evtevan.navigation.R;
import com.evtevan.navigation.api.ActivityApiExceptionHandler;
import com.evtevan.navigation.api.ApiClient;
import com.evtevan.navigation.objects.Event;
import com.evtevan.navigation.preferences.UserPreferences;
import com.evtevan.navigation.util.SharedRouteDatabase;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.List;

public final class EventListFragment2 extends EventsFragment implements HasViews, OnViewChangedListener {
    /**
     * The view returned from onCreateView. internalFindViewById searches only inside it, so every
     * lookup returns null before onCreateView and after onDestroyView.
     */
    private View rootView;

    /**
     * Per-instance notifier that holds this fragment as its listener; onViewCreated fires it so
     * view binding happens once per created view.
     */
    private final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    /**
     * Runs inside onCreate while this fragment's notifier is current and before the superclass
     * onCreate, so settings, eventStore, api and errorListener are assigned before any inherited
     * onCreate code runs. fetchEvents is called here too, so it runs before any view exists.
     */
    private void initDependencies(Bundle savedInstanceState) {
        settings = new UserPreferences(getActivity());

        // Registers with whichever notifier is current. onCreate swaps in onViewChangedNotifier first,
        // so this registration lands there.
        OnViewChangedNotifier.registerOnViewChangedListener(this);

        eventStore = SharedRouteDatabase.getInstance(getActivity());
        api = ApiClient.getInstance(getActivity());
        errorListener = ActivityApiExceptionHandler.create(getActivity());

        fetchEvents();
    }

    @Override
    void refresh() {
        // The inherited refresh runs as a background task. Anything it throws is passed to the
        // default uncaught-exception handler as though thrown on the current thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    EventListFragment2.super.refresh();
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    @Override
    void dismissLoadingDialog() {
        // Posted to the UI thread so background tasks such as refresh can call it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EventListFragment2.super.dismissLoadingDialog();
            }
        }, 0L);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = this.rootView;
        if (view == null) {
            return null;
        }
        return view.findViewById(id);
    }

    @Override
    void stopRefreshing() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EventListFragment2.super.stopRefreshing();
            }
        }, 0L);
    }

    @Override
    void dismissSnackbar() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EventListFragment2.super.dismissSnackbar();
            }
        }, 0L);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Reached through the notifier from onViewCreated. All seven fields are assigned before
        // setupSwipeRefresh and setupList run, and an id missing from the layout leaves its field
        // null.
        this.swipeRefresh = hasViews.internalFindViewById(R.id.refreshLayout);
        this.recyclerView = hasViews.internalFindViewById(R.id.list);
        this.emptyView = hasViews.internalFindViewById(R.id.noResults);
        this.emptyIcon = hasViews.internalFindViewById(R.id.resultImage);
        this.emptyTitle = hasViews.internalFindViewById(R.id.resultText);
        this.emptyMessage = hasViews.internalFindViewById(R.id.resultInfo);
        this.progressBar = hasViews.internalFindViewById(R.id.initialLoad);
        setupSwipeRefresh();
        setupList();
    }

    @Override
    void showServerError() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EventListFragment2.super.showServerError();
            }
        }, 0L);
    }

    @Override
    void syncEvents(final List<Event> list) {
        // The inherited sync runs in the background with the list passed through unchanged.
        // Failures go to the default uncaught-exception handler, as in refresh.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    EventListFragment2.super.syncEvents(list);
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    @Override
    void showEvents(final List<Event> list) {
        // Posted to the UI thread because displaying events changes views; the same list object is
        // handed over.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EventListFragment2.super.showEvents(list);
            }
        }, 0L);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap brackets both initDependencies and the superclass onCreate. Afterwards the
        // previously current notifier is put back, so registrations made by other code after this
        // point do not land on this fragment's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier);
        initDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A non-null view from the superclass is kept. Only when it returns null is
        // fragment_archivelist inflated here, unattached because attachToRoot is false.
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_archivelist, container, false);
        }
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        // After the superclass tears down the view, the root and every bound view field are
        // cleared so no views from the destroyed layout are held. They are bound again on the next
        // onViewCreated.
        super.onDestroyView();
        this.rootView = null;
        this.swipeRefresh = null;
        this.recyclerView = null;
        this.emptyView = null;
        this.emptyIcon = null;
        this.emptyTitle = null;
        this.emptyMessage = null;
        this.progressBar = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the superclass has handled the new view. It calls onViewChanged on this
        // fragment, which initDependencies registered with this notifier.
        this.onViewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    public void showStoredEvents() {
        // Loading stored events runs in the background, and errors go to the default
        // uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    EventListFragment2.super.showStoredEvents();
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }
}
