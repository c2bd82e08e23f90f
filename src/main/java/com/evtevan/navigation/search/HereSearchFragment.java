/*
 * Connects BaseSearchFragment to the fragment_heresearch layout through AndroidAnnotations'
 * view-injection interfaces. onCreate installs this fragment's own notifier while initDependencies
 * builds the providers, so the listener registration lands on it. onViewCreated then fires that
 * notifier, and onViewChanged binds views, attaches click handlers and starts checkPermissions.
 * requestLocation moves to a background thread and the view-changing overrides post to the UI
 * thread, so the waiting location loop stays off the UI thread while view updates stay on it.
 */
package com.evtevan.navigation.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.evtevan.navigation.R;
import com.evtevan.navigation.preferences.SettingsPreferences;
import com.evtevan.navigation.util.PreferenceDistanceConverter;
import com.evtevan.navigation.util.ConnectivityHelper;
import com.evtevan.navigation.util.LocationSourceFactory;
import com.evtevan.navigation.util.SharedRouteDatabase;

import java.util.List;

/**
 * Search Fragment
 */
public final class HereSearchFragment extends BaseSearchFragment implements org.androidannotations.api.view.HasViews,
        org.androidannotations.api.view.OnViewChangedListener  {
    // injector
    private final org.androidannotations.api.view.OnViewChangedNotifier injectorHelper = new org.androidannotations.api.view.OnViewChangedNotifier();
    // views
    private View rootView;


    /**
     * Returns null while there is no view, before onCreateView or after onDestroyView, so every
     * lookup in onViewChanged would then give null.
     */
    @Override
    public <T extends View> T internalFindViewById(int resourceId) {
        return rootView == null ? null : rootView.findViewById(resourceId);
    }

    /**
     * Binds every view field the base class uses, then attaches listeners only to the explore
     * buttons the layout contains, so a missing button is skipped. Item click and long click go to
     * the base handlers; returning true consumes the long press. checkPermissions comes last
     * because the permission, engine and search chain it starts needs these fields bound.
     */
    @Override
    public void onViewChanged(org.androidannotations.api.view.HasViews injectableView) {
        loaderLayout = injectableView.internalFindViewById(R.id.searchLoader);
        permissionsLayout = injectableView.internalFindViewById(R.id.searchPermissions);
        mainLayout = injectableView.internalFindViewById(R.id.searchMain);
        searchField = injectableView.internalFindViewById(R.id.searchField);
        clearButton = injectableView.internalFindViewById(R.id.searchClear);
        categoryLayout = injectableView.internalFindViewById(R.id.searchCategory);
        categoryIcon = injectableView.internalFindViewById(R.id.searchCategoryIcon);
        categoryText = injectableView.internalFindViewById(R.id.searchCategoryText);
        categoryClearButton = injectableView.internalFindViewById(R.id.searchCategoryClear);
        resultsList = injectableView.internalFindViewById(R.id.searchResults);
        noResultsLayout = injectableView.internalFindViewById(R.id.searchNone);
        noResultsText = injectableView.internalFindViewById(R.id.searchNoneText);
        exploreLayout = injectableView.internalFindViewById(R.id.searchExplore);
        permissionsRetryButton = injectableView.internalFindViewById(R.id.searchPermissionsRetry);
        final View buttonFuel = injectableView.internalFindViewById(R.id.exploreFuel);
        final View buttonParking = injectableView.internalFindViewById(R.id.exploreParking);
        final View buttonEatDrink = injectableView.internalFindViewById(R.id.exploreEatDrink);
        final View buttonAccommodation = injectableView.internalFindViewById(R.id.exploreAccommodation);
        final View buttonSights = injectableView.internalFindViewById(R.id.exploreSights);
        final View buttonHospital = injectableView.internalFindViewById(R.id.exploreHospital);
        final View buttonMaintenance = injectableView.internalFindViewById(R.id.exploreMaintenance);
        final View buttonHistory = injectableView.internalFindViewById(R.id.exploreHistory);
        if (buttonFuel != null) {
            buttonFuel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchFuel();
                }
            });
        }
        if (buttonParking != null) {
            buttonParking.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchParking();
                }
            });
        }
        if (buttonEatDrink != null) {
            buttonEatDrink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchEatDrink();
                }
            });
        }
        if (buttonAccommodation != null) {
            buttonAccommodation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchAccommodation();
                }
            });
        }
        if (buttonSights != null) {
            buttonSights.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchSights();
                }
            });
        }
        if (buttonHospital != null) {
            buttonHospital.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchHospital();
                }
            });
        }
        if (buttonMaintenance != null) {
            buttonMaintenance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMaintenance();
                }
            });
        }
        if (buttonHistory != null) {
            buttonHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHistory();
                }
            });
        }
        if (resultsList != null) {
            resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onResultClick(position);
                }
            });
            resultsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    onResultLongClick(position);
                    return true;
                }
            });
        }
        checkPermissions();
    }

    /**
     * Runs inside onCreate while injectorHelper is the active notifier, so
     * registerOnViewChangedListener attaches this fragment to it. The settings, location source,
     * distance converter, engineHelper and history store all come from the activity and must exist
     * before checkPermissions and searching use them.
     */
    private void initDependencies(Bundle savedInstanceState) {
        settings = new SettingsPreferences(getActivity());
        org.androidannotations.api.view.OnViewChangedNotifier.registerOnViewChangedListener(this);
        locationSource = LocationSourceFactory.getInstance(getActivity());
        adapterFactory = PreferenceDistanceConverter.create(getActivity());

        engineHelper = ConnectivityHelper.getInstance(getActivity());
        historyRepository = SharedRouteDatabase.getInstance(getActivity());
    }

    /**
     * The onSuccess callback also runs on that background thread, so anything it calls that
     * changes views depends on the UI-thread posting done by the overrides below.
     */
    @Override
    public void requestLocation(final Runnable onSuccess) {
        // Wraps the base request in a Runnable handed to BackgroundExecutor.execute. Any Throwable from the base
        // call goes to the thread's default uncaught-exception handler instead of propagating.
        org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    HereSearchFragment.super.requestLocation(onSuccess);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler()
                            .uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * The list is handed over as given; the base method clears and refills the adapter when the
     * posted task runs.
     */
    @Override
    protected void showResults(final List<SearchResult> results) {
        // The base method runs only when this Runnable is run by UiThreadExecutor.runTask. The same wrapping
        // applies to the other view overrides below.
        org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                HereSearchFragment.super.showResults(results);
            }
        }, 0);
    }

    /**
     * The base requestLocation calls this from the background thread when GPS is off; posting
     * builds and shows the dialog on the UI thread.
     */
    @Override
    public void showGpsDialog() {
        org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                HereSearchFragment.super.showGpsDialog();
            }
        }, 0);
    }

    /**
     * Search callbacks and the exception path in searchRunnable call this; posting keeps the
     * visibility changes on the UI thread.
     */
    @Override
    public void showNoResults(final boolean isError) {
        org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                HereSearchFragment.super.showNoResults(isError);
            }
        }, 0);
    }

    /**
     * The base version ends with requestLocation, which this class sends back to a background
     * thread, so the explore refresh does not block the UI thread while it waits for a fix.
     */
    @Override
    public void showExplore() {
        org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                HereSearchFragment.super.showExplore();
            }
        }, 0);
    }

    /**
     * Called from the text watcher and from the searchCategory location callback; the callback
     * runs on the background thread.
     */
    @Override
    public void updateCategoryBar() {
        org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                HereSearchFragment.super.updateCategoryBar();
            }
        }, 0);
    }

    /**
     * injectorHelper replaces the active notifier during dependency setup and the base onCreate,
     * and the previous notifier is restored afterwards, so only this fragment's registration goes
     * to injectorHelper.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // inject my dependencies
        final org.androidannotations.api.view.OnViewChangedNotifier backup = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(injectorHelper);
        initDependencies(savedInstanceState);
        // now do what you normally do
        super.onCreate(savedInstanceState);
        org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(backup);
    }

    /**
     * Uses a view from the base class if it returns one, otherwise inflates fragment_heresearch
     * without attaching it; rootView must be set here for internalFindViewById to work.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) rootView = inflater.inflate(R.layout.fragment_heresearch, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The view references are dropped after the base teardown. internalFindViewById returns null until the next
        // onCreateView.
        super.onDestroyView();
        rootView = null;
        loaderLayout = null;
        permissionsLayout = null;
        mainLayout = null;
        searchField = null;
        clearButton = null;
        categoryLayout = null;
        categoryIcon = null;
        categoryText = null;
        categoryClearButton = null;
        resultsList = null;
        noResultsLayout = null;
        noResultsText = null;
        exploreLayout = null;
        permissionsRetryButton = null;
    }

    /**
     * onViewChanged, and through it checkPermissions, runs again each time the view is recreated.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has set rootView, so lookups through internalFindViewById see the inflated layout.
        injectorHelper.notifyViewChanged(this);
    }
}
