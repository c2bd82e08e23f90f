/*
 * Extends SelectionActivity to supply its collaborators, bind its layout views and move chosen
 * methods onto the right thread. onCreate makes this instance's OnViewChangedNotifier current
 * while initDependencies builds the preference stores, database, network and API helpers and reads
 * the launch extras. It then runs the superclass onCreate and restores the previous notifier. The
 * later setContentView call fires the notifier, so onViewChanged looks up the views, wires the
 * menu clicks and only then runs the screen's setup methods. loadSupport and refreshUserStatus run
 * their superclass bodies on a background executor, while the status and error display methods are
 * queued for the main thread.
 */
package com.evtevan.navigation;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;

import com.evtevan.navigation.api.RouteApiClient;
import com.evtevan.navigation.ian.SessionPreferences;
import com.evtevan.navigation.preferences.SettingsPreferences;
import com.evtevan.navigation.preferences.UserPreferences;
import com.evtevan.navigation.util.ConnectivityHelper;
import com.evtevan.navigation.util.NetworkUtils2;
import com.evtevan.navigation.util.SharedRouteDatabase;
import com.evtevan.navigation.util.StartupHelper;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SelectionActivity_
    extends SelectionActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds the listener that initDependencies registers. Each setContentView overload fires it,
     * and that is what triggers onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The registration in initDependencies goes to whichever notifier is current, so this
        // instance's notifier has to be swapped in first. The notifier that was current before is
        // kept here so it can be put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        initDependencies(savedInstanceState);
        // Dependencies and extras are already set when the superclass body runs, but the view
        // fields are still unassigned. Views are only bound once setContentView below fires the
        // notifier.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout after the notifier is restored still reaches onViewChanged, because
        // every setContentView overload calls notifyViewChanged on this instance's own notifier
        // field.
        setContentView(R.layout.selections_screen);
    }

    /**
     * Runs before super.onCreate, so every field assigned here is already set when the superclass
     * body executes.
     */
    private void initDependencies(Bundle savedInstanceState) {
        dataStore = new UserPreferences(this);
        settings = new SettingsPreferences(this);
        sessionPreferences = new SessionPreferences(this);
        // The listener is added to the static current notifier, which onCreate has just set to
        // this instance's own.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        tracks = SharedRouteDatabase.getInstance(this);
        networkUtils = NetworkUtils2.obtain(this);
        startupHelper = new StartupHelper();
        permissionChecker = ConnectivityHelper.getInstance(this);
        // Extras are read before the superclass onCreate, so trackId and errorCode already reflect
        // the launching intent there.
        readIntentExtras();
        api = new RouteApiClient(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Runs on each setContentView call. A lookup that finds nothing leaves its field null, and
        // the checks below guard the clickable views against that case.
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        coordinatorLayout = ((CoordinatorLayout) hasViews.internalFindViewById(R.id.selectionCoordinator));
        progressLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.selectionProgress));
        upgradeLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.statusbar));
        renewBadge = ((TextView) hasViews.internalFindViewById(R.id.statusbarIAP));
        statusText = ((TextView) hasViews.internalFindViewById(R.id.statusbarType));
        tensView = ((TextView) hasViews.internalFindViewById(R.id.statusbarDigitOne));
        onesView = ((TextView) hasViews.internalFindViewById(R.id.statusbarDigitTwo));
        unitView = ((TextView) hasViews.internalFindViewById(R.id.statusbarUnit));
        statusLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.offlineModeBar));
        onlineSwitch = ((SwitchCompat) hasViews.internalFindViewById(R.id.offlineModeSwitch));
        View view_menuBtnStart = hasViews.internalFindViewById(R.id.menuBtnStart);
        View view_menuBtnEditor = hasViews.internalFindViewById(R.id.menuBtnEditor);
        View view_menuBtnHistory = hasViews.internalFindViewById(R.id.menuBtnHistory);
        View view_menuBtnEvents = hasViews.internalFindViewById(R.id.menuBtnEvents);
        View view_menuBtnMaps = hasViews.internalFindViewById(R.id.menuBtnMaps);
        View view_menuBtnInfo = hasViews.internalFindViewById(R.id.menuBtnInfo);
        // Each listener is attached only if its view exists in the current layout. A missing view
        // means no handler, not an exception.
        if (upgradeLayout!= null) {
            upgradeLayout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    showSubscriptionInfo();
                }

            }
            );
        }
        if (view_menuBtnStart!= null) {
            view_menuBtnStart.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    openRoutes();
                }

            }
            );
        }
        if (view_menuBtnEditor!= null) {
            view_menuBtnEditor.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    openRouteEditor();
                }

            }
            );
        }
        if (view_menuBtnHistory!= null) {
            view_menuBtnHistory.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    openHistory();
                }

            }
            );
        }
        if (view_menuBtnEvents!= null) {
            view_menuBtnEvents.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    openEvents();
                }

            }
            );
        }
        if (view_menuBtnMaps!= null) {
            view_menuBtnMaps.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    openInstalledMaps();
                }

            }
            );
        }
        if (view_menuBtnInfo!= null) {
            view_menuBtnInfo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    startSupportLoad();
                }

            }
            );
        }
        // A tap anywhere on the offline-mode bar calls clickOnlineSwitch. The switch inside it is
        // only bound to onlineSwitch above and gets no listener here.
        if (statusLayout!= null) {
            statusLayout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    clickOnlineSwitch();
                }

            }
            );
        }
        // These run after every field above is bound, in this order. Calling them before the
        // lookups would hand them null views.
        setupViews();
        redirectIfExpired();
        showTrackCompleted();
        requestPermissions();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier.notifyViewChanged(this);
    }

    /**
     * Re-reading keeps the fields in step with a replaced intent, but keys absent from the new
     * intent leave the old values. For example, a new intent carrying only localTrackID changes
     * trackId and keeps the previous errorCode.
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        readIntentExtras();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier.notifyViewChanged(this);
    }

    /**
     * Returns a builder aimed at this subclass rather than SelectionActivity, so the started
     * activity goes through the dependency and view setup above.
     */
    public static SelectionActivity_ .SelectionActivityBuilder intent(Context context) {
        return new SelectionActivity_ .SelectionActivityBuilder(context);
    }

    /**
     * Serves view lookups for the notifier through HasViews. The result takes whatever type the
     * caller casts it to, so a layout element of the wrong type fails with ClassCastException at
     * the cast in onViewChanged.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * Copies each extra only when its key is present, so a missing key keeps the field's earlier
     * value instead of resetting it to 0. A null extras bundle changes nothing.
     */
    private void readIntentExtras() {
        Bundle innerExtras_ = getIntent().getExtras();
        if (innerExtras_!= null) {
            if (innerExtras_.containsKey("localTrackID")) {
                trackId = innerExtras_.getInt("localTrackID");
            }
            if (innerExtras_.containsKey("comingFromNavigationActivity")) {
                errorCode = innerExtras_.getInt("comingFromNavigationActivity");
            }
        }
    }

    @Override
    void loadSupport() {
        // The call returns at once and the superclass body runs later on a background thread. Any
        // view changes it needs have to go through main-thread methods such as those below.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    // The qualified super call runs the superclass body. Calling
                    // loadSupport() here would re-enter this override and queue the task
                    // again without end.
                    SelectionActivity_ .super.loadSupport();
                } catch (Throwable e) {
                    // A Throwable from the body would otherwise end on an executor thread with no
                    // caller to receive it, so it is passed to the default uncaught exception
                    // handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Collects extras into the intent through ActivityIntentBuilder. Either startForResult or the
     * inherited start methods then launch that intent.
     */
    public static class SelectionActivityBuilder
        extends ActivityIntentBuilder<SelectionActivityBuilder>
    {

        private Fragment fragment;
        private androidx.fragment.app.Fragment supportFragment;

        public SelectionActivityBuilder(Context context) {
            super(context, SelectionActivity_ .class);
        }

        /**
         * Picks the launcher in fixed priority: the support fragment, then the platform fragment,
         * then the context if it is an Activity. For any other context, a plain startActivity is
         * used, so requestCode is dropped and no result comes back.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (supportFragment!= null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // The returned starter wraps the same context for follow-up calls after the launch.
            return new PostActivityStarter(context);
        }

        /**
         * Stores the value under localTrackID, the same key readIntentExtras copies into trackId.
         * The builder has no setter for the comingFromNavigationActivity key.
         */
        public SelectionActivity_ .SelectionActivityBuilder localTrackId(int value) {
            return super.extra("localTrackID", value);
        }

    }

    @Override
    void refreshUserStatus() {
        // Same background pattern as loadSupport: the superclass body runs off the main
        // thread and failures go to the default handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    SelectionActivity_ .super.refreshUserStatus();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Queued for the main thread rather than run inline, so the call returns before the views
     * change and may be made from any thread, including a background executor thread.
     */
    @Override
    void updateStatusViews() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SelectionActivity_ .super.updateStatusViews();
            }

        }
        , 0L);
    }

    /**
     * Uses the same main-thread posting as updateStatusViews, so the error can be shown from a
     * background thread.
     */
    @Override
    void showNetworkError() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SelectionActivity_ .super.showNetworkError();
            }

        }
        , 0L);
    }

    /**
     * Also posted to the main thread, so the superclass display code always runs where views may
     * be touched.
     */
    @Override
    void showLoginExpired() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SelectionActivity_ .super.showLoginExpired();
            }

        }
        , 0L);
    }

    /**
     * Posted to the main thread like the other display methods. The caller does not wait for the
     * message to appear.
     */
    @Override
    void showServerError() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SelectionActivity_ .super.showServerError();
            }

        }
        , 0L);
    }

    /**
     * Posted to the main thread, so a background body can hide the progress layout once its work
     * ends.
     */
    @Override
    void hideProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SelectionActivity_ .super.hideProgress();
            }

        }
        , 0L);
    }

}
