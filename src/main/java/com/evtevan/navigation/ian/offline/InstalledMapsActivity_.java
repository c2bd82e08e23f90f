/*
 * Extends OfflineMapsActivity so that its dependencies, views and clicks are filled in, and moves
 * many of its methods onto the right thread. onCreate uses the same notifier swap as the download
 * screen, and init_ creates the settings, offline app state and connectivity helper. Setting the
 * layout fires onViewChanged, which binds the storage, list, loading and download views, hooks
 * storage clicks to checkStorageSettings, and starts toolbar setup, permission requests and map
 * loading. Menu, list, storage and download-cancel updates are posted to the UI thread. Package
 * lookup, cache loading and package handling run on a background executor, so every wrapper
 * returns before its work is done.
 */
package com.evtevan.navigation.ian.offline;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.here.android.mpa.odml.MapPackage;
import com.evtevan.navigation.R;
import com.evtevan.navigation.preferences.SettingsPreferences;
import com.evtevan.navigation.util.ConnectivityHelper;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.List;

public final class InstalledMapsActivity_
    extends OfflineMapsActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes the listener registration in init_ attach to this activity's notifier; the
        // previous one is put back once super.onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // Fields from init_ are already set when the superclass onCreate runs.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Triggers onViewChanged through the overridden setContentView below.
        setContentView(R.layout.activity_offline_installed);
    }

    private void init_(Bundle savedInstanceState) {
        settings = new SettingsPreferences(this);
        appState = new OfflinePreferences(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        permissionHelper = ConnectivityHelper.getInstance(this);
    }

    public static InstalledMapsActivity_.InstalledMapsActivityBuilder builder(Context context) {
        return new InstalledMapsActivity_.InstalledMapsActivityBuilder(context);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each overload notifies after the view is set, so the bindings and the startup calls in
        // onViewChanged repeat on every content-view change.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Unchecked cast; a mismatched view type surfaces as a ClassCastException in
        // onViewChanged.
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // Each lookup may yield null when the current layout lacks that id; later code must cope
        // with such fields.
        this.toolbar = ((Toolbar) finder.internalFindViewById(R.id.toolbar));
        this.loadingLayout = ((LinearLayout) finder.internalFindViewById(R.id.mapSpinner));
        this.packageList = ((RecyclerView) finder.internalFindViewById(R.id.installedMapList));
        this.listContainer = ((LinearLayout) finder.internalFindViewById(R.id.mapStorage));
        this.storageTypeText = ((TextView) finder.internalFindViewById(R.id.mapStorageName));
        this.storageIcon = ((ImageView) finder.internalFindViewById(R.id.mapStorageChange));
        this.storageRemainingText = ((TextView) finder.internalFindViewById(R.id.mapStorageNumber));
        this.storageProgress = ((ProgressBar) finder.internalFindViewById(R.id.mapStorageProgress));
        this.coordinatorLayout = ((CoordinatorLayout) finder.internalFindViewById(R.id.downloadCoordinator));
        this.noPackagesLayout = ((RelativeLayout) finder.internalFindViewById(R.id.downloadWrapper));
        this.downloadLabel = ((TextView) finder.internalFindViewById(R.id.downloadBar));
        this.downloadIcon = ((ImageView) finder.internalFindViewById(R.id.downloadFAB));
        this.emptyView = ((LinearLayout) finder.internalFindViewById(R.id.downloadInfo));
        {
            TextView view = this.storageTypeText;
            // The null check lets layouts without the storage label skip the listener instead of
            // failing.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        // The label and the icon below both open the same storage check.
                        InstalledMapsActivity_.this.checkStorageSettings();
                    }

                }
                );
            }
        }
        {
            ImageView view = this.storageIcon;
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        InstalledMapsActivity_.this.checkStorageSettings();
                    }

                }
                );
            }
        }
        // setupToolbar runs before requestPermissions and startMapLoading, and all run again on
        // every setContentView, not only the first.
        setupToolbar();
        // Runs after the views are bound, so permission handling can use them.
        requestPermissions();
        // Starts loading only after permissions have been requested.
        startMapLoading();
    }

    @Override
    void cancelDownload() {
        // Posted with no delay; the cancellation runs on the UI thread after this call returns.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                InstalledMapsActivity_.super.cancelDownload();
            }
        }, 0);
    }

    @Override
    public void setPackages(final List<SimpleMapPackage> packages, final boolean ignoreEmpties) {
        // The final parameters are captured by reference, so changes the caller makes to the list
        // before the task runs are what the superclass sees.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // Goes straight to the superclass so the task does not queue itself again through
                // this override.
                InstalledMapsActivity_.super.setPackages(packages, ignoreEmpties);
            }
        }, 0);
    }

    @Override
    public void onPackagesReceived(final MapPackage mapPackage) {
        // Moves package handling off the calling thread; the caller keeps no handle on the task or
        // its result.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    InstalledMapsActivity_.super.onPackagesReceived(mapPackage);
                } catch (Throwable throwable) {
                    // Exceptions would otherwise be lost on the worker; forwarding them to the
                    // default handler treats them like any uncaught crash.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }

        }
        );
    }

    @Override
    void updateStorageInfo() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                InstalledMapsActivity_.super.updateStorageInfo();
            }
        }, 0);
    }

    @Override
    void checkForUpdates() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                InstalledMapsActivity_.super.checkForUpdates();
            }
        }, 0);
    }

    @Override
    void lookupPackageAtLocation() {
        // Location lookup runs in the background, and any result must come back through the
        // methods that are posted to the UI thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    InstalledMapsActivity_.super.lookupPackageAtLocation();
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }

        }
        );
    }

    @Override
    void showPackageList() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                InstalledMapsActivity_.super.showPackageList();
            }
        }, 0);
    }

    @Override
    void updateMenuState() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                InstalledMapsActivity_.super.updateMenuState();
            }
        }, 0);
    }

    @Override
    public void loadCachedPackages() {
        // Cached packages load in the background; showing them is left to the UI-thread wrappers
        // such as setPackages.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    InstalledMapsActivity_.super.loadCachedPackages();
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }

        }
        );
    }

    public static class InstalledMapsActivityBuilder
        extends ActivityIntentBuilder<InstalledMapsActivity_.InstalledMapsActivityBuilder>
    {

        private Fragment fragment;
        private androidx.fragment.app.Fragment supportFragment;

        public InstalledMapsActivityBuilder(Context context) {
            super(context, InstalledMapsActivity_.class);
        }

        /**
         * Same launch order as the download screen's builder: support fragment, framework
         * fragment, activity, then a plain start that drops the request code.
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
            return new PostActivityStarter(context);
        }

    }

}
