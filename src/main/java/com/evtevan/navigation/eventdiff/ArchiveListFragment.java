/*
 * Runs the route list of RouteListFragment with its work split across threads: overrides whose
 * inherited code hits the network or the route database (refresh, loadLocalRoutes, syncRoutes,
 * copyRoute, the deletes and downloadRoute) hand it to BackgroundExecutor, and overrides that
 * touch views, dialogs or snackbars hand it to UiThreadExecutor, so background work can call UI
 * methods directly. onCreate sets up dependencies and reads the eventID/groupID arguments before
 * the base onCreate runs. Once the view exists, the notifier calls onViewChanged, which binds the
 * view fields and starts setupViews. setupViews loads local routes and, when online, refreshes
 * from the server. onDestroyView clears the bound view references again.
 */
package com.evtevan.navigation.eventdiff;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evtevan.navigation.R;
import com.evtevan.navigation.api.ActivityApiExceptionHandler;
import com.evtevan.navigation.api.ApiClient;
import com.evtevan.navigation.objects.RouteLocal;
import com.evtevan.navigation.objects.RouteServer;
import com.evtevan.navigation.preferences.SettingsPreferences;
import com.evtevan.navigation.preferences.UserPreferences;
import com.evtevan.navigation.util.PreferenceDistanceConverter;
import com.evtevan.navigation.util.SharedRouteDatabase;

import java.util.List;

public final class ArchiveListFragment extends RouteListFragment implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener {

  /**
   * Holds the inflated layout from onCreateView until onDestroyView; internalFindViewById searches
   * only this view, so lookups outside that window give null.
   */
  private View rootView;
  /**
   * This fragment's own notifier; onCreate installs it while dependencies are set up so that the
   * listener registration in initDependencies lands here, and onViewCreated fires it.
   */
  private final org.androidannotations.api.view.OnViewChangedNotifier onViewChangedNotifier = new org.androidannotations.api.view.OnViewChangedNotifier();

  /**
   * Entry point for creating the fragment with arguments; see ArchiveListFragmentBuilder for the
   * keys it writes.
   */
  public static ArchiveListFragmentBuilder newBuilder() {
    return new ArchiveListFragmentBuilder();
  }

  /**
   * Injection initialization
   * @param savedInstanceState The last saved instance state of the Fragment,
   *                           or null if this is a freshly created Fragment.
   */
  private void initDependencies(Bundle savedInstanceState) {
    // settingsPreferences and units must be set here, because copyRoute and the adapter read them.
    settings = new UserPreferences(getActivity());
    settingsPreferences = new SettingsPreferences(getActivity());
    // Registers with whichever notifier is current, which during onCreate is this fragment's own,
    // so onViewChanged is called back from onViewCreated.
    org.androidannotations.api.view.OnViewChangedNotifier.registerOnViewChangedListener(this);
    // Arguments are read before anything can load routes, because refresh, loadLocalRoutes and
    // syncRoutes choose between event-scoped and all routes by whether eventId is null.
    readArguments();
    eventStore = SharedRouteDatabase.getInstance(getActivity());
    api = ApiClient.getInstance(getActivity());
    errorListener = ActivityApiExceptionHandler.create(getActivity());
    units = PreferenceDistanceConverter.create(getActivity());
    // Called last, after eventStore, api and errorListener are assigned.
    fetchEvents();
  }

  /**
   * Read field arguments from arguments Bundle
   */
  private void readArguments() {
    Bundle args = getArguments();

    // With no arguments both ids stay null, which the base class treats as the unscoped list:
    // empty-state hint shown and all local routes loaded.
    if (args != null) {
      if (args.containsKey("groupID")) {
        // Values are stored as Serializable by the builder, so they are read back the same way and
        // cast to Integer.
        groupId = (Integer) args.getSerializable("groupID");
      }

      if (args.containsKey("eventID")) {
        eventId = (Integer) args.getSerializable("eventID");
      }
    }
  }

  @Override
  void refresh() {
    // The inherited refresh makes a blocking server call, so it runs off the UI thread; the UI
    // work it triggers goes through the UI-thread overrides below.
    org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task( "", 0L, "") {
      @Override
      public void execute() {
        try {
          ArchiveListFragment.super.refresh();
        } catch (Throwable t) {
          // Forwarded to the thread's default handler so a failure surfaces like any uncaught
          // exception instead of being lost inside the executor.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
        }
      }
    });
  }

  @Override
  void dismissLoadingDialog() {
    // Posted to the UI thread because it is called from background tasks such as deleteRoute and
    // downloadRoute after their network call.
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ArchiveListFragment.super.dismissLoadingDialog();
      }
    }, 0);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Returns null before onCreateView and after onDestroyView, so callers of the finder must
    // expect missing views then.
    return rootView == null ? null : rootView.findViewById(id);
  }

  @Override
  void stopRefreshing() {
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ArchiveListFragment.super.stopRefreshing();
      }
    }, 0);
  }

  @Override
  void dismissSnackbar() {
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ArchiveListFragment.super.dismissSnackbar();
      }
    }, 0);
  }

  @Override
  public void onViewChanged(org.androidannotations.api.view.HasViews finder) {
    // Binds every view field the base class uses; setupSwipeRefresh and setupViews run only after
    // this, since setupViews touches emptyIcon, recyclerView and swipeRefresh.
    this.swipeRefresh = (SwipeRefreshLayout) finder.internalFindViewById(R.id.refreshLayout);
    recyclerView = (RecyclerView) finder.internalFindViewById(R.id.list);
    this.emptyView = (LinearLayout) finder.internalFindViewById(R.id.noResults);
    this.emptyIcon = (ImageView) finder.internalFindViewById(R.id.resultImage);
    this.emptyTitle = (TextView) finder.internalFindViewById(R.id.resultText);
    this.emptyMessage = (TextView) finder.internalFindViewById(R.id.resultInfo);
    this.progressBar = (ProgressBar) finder.internalFindViewById(R.id.initialLoad);
    setupSwipeRefresh();
    setupViews();
  }

  @Override
  void showLoadingDialog(final int resId, final String text) {
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ArchiveListFragment.super.showLoadingDialog(resId, text);
      }
    }, 0);
  }

  @Override
  void showServerError() {
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ArchiveListFragment.super.showServerError();
      }
    }, 0);
  }

  @Override
  public void loadLocalRoutes() {
    // Local route lists are read from the database, so the read runs in the background and hands
    // its result to the UI-thread showRoutes.
    org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task( "", 0L, "") {
      @Override
      public void execute() {
        try {
          ArchiveListFragment.super.loadLocalRoutes();
        } catch (Throwable t) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
        }
      }
    });
  }

  @Override
  void syncRoutes(final List<RouteServer> routes) {
    // Runs the server/local reconciliation off the UI thread; reached from refresh, itself already
    // on a background task.
    org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task( "", 0L, "") {
      @Override
      public void execute() {
        try {
          ArchiveListFragment.super.syncRoutes(routes);
        } catch (Throwable t) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
        }
      }
    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The previous notifier is saved and put back after setup, so only registrations made during
    // initDependencies and the base onCreate go to this fragment's notifier.
    org.androidannotations.api.view.OnViewChangedNotifier previousNotifier = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
    initDependencies(savedInstanceState);
    // Dependencies are initialised before the base onCreate so they are available to it.
    super.onCreate(savedInstanceState);
    org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A layout from the base class wins; fragment_archivelist is inflated only when the base
    // returns none.
    rootView = super.onCreateView(inflater, container, savedInstanceState);
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_archivelist, container, false);
    }
    return rootView;
  }

  @Override
  public void onDestroyView() {
    // Bound views are released so the fragment does not keep the destroyed view hierarchy alive
    // between onDestroyView and a new onCreateView.
    super.onDestroyView();
    rootView = null;
    swipeRefresh = null;
    recyclerView = null;
    emptyView = null;
    emptyIcon = null;
    emptyTitle = null;
    emptyMessage = null;
    progressBar = null;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Firing the notifier here triggers onViewChanged, which binds views and starts loading.
    onViewChangedNotifier.notifyViewChanged(this);
  }

  @Override
  void showRoutes(final List<RouteLocal> routes) {
    // Posted to the UI thread because syncRoutes and loadLocalRoutes call it from background
    // tasks.
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ArchiveListFragment.super.showRoutes(routes);
      }
    }, 0);
  }

  @Override
  public void copyRoute(final RouteLocal route) {
    // The inherited copyRoute writes to the database or starts a download, so it runs in the
    // background.
    org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task( "", 0L, "") {
      @Override
      public void execute() {
        try {
          ArchiveListFragment.super.copyRoute(route);
        } catch (Throwable t) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
        }
      }
    });
  }

  @Override
  void deleteLocalCopy(final RouteLocal route) {
    org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task( "", 0L, "") {
      @Override
      public void execute() {
        try {
          ArchiveListFragment.super.deleteLocalCopy(route);
        } catch (Throwable t) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
        }
      }
    });
  }

  @Override
  void deleteRoute(final RouteLocal route) {
    org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task( "", 0L, "") {
      @Override
      public void execute() {
        try {
          ArchiveListFragment.super.deleteRoute(route);
        } catch (Throwable t) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
        }
      }
    });
  }

  @Override
  public void downloadRoute(final RouteLocal route, final boolean open, final boolean copy) {
    // The download and the database writes of waypoints and points of interest run in the
    // background; its loading dialog and result messages reach the UI through the UI-thread
    // overrides.
    org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task( "", 0L, "") {
      @Override
      public void execute() {
        try {
          ArchiveListFragment.super.downloadRoute(route, open, copy);
        } catch (Throwable t) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
        }
      }
    });
  }

  @Override
  void showDeleteResult(final RouteLocal route, final boolean success) {
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ArchiveListFragment.super.showDeleteResult(route, success);
      }
    }, 0);
  }

  @Override
  void showDownloadedMessage(final RouteLocal route) {
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ArchiveListFragment.super.showDownloadedMessage(route);
      }
    }, 0);
  }

  /**
   * Builds the fragment with its arguments; the value set here is read back by readArguments when
   * onCreate runs.
   */
  public static class ArchiveListFragmentBuilder extends org.androidannotations.api.builder.FragmentBuilder<ArchiveListFragmentBuilder, RouteListFragment> {

    public RouteListFragment build() {
      ArchiveListFragment fragment = new ArchiveListFragment();
      fragment.setArguments(args);
      return fragment;
    }

    public ArchiveListFragmentBuilder setEventId(Integer eventId) {
      // Stored under "eventID", the key readArguments looks for.
      args.putSerializable("eventID", eventId);
      return this;
    }
  }
}
