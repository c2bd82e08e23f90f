/*
 * Drives a place-search screen: it switches among loader, permissions, explore, results and
 * no-results views, runs text or category searches against the HERE search API or the local
 * history store, and reports the chosen result to a SearchListener. Startup runs in order:
 * checkPermissions, onRequestPermissionsResult, initMapEngine, then initSearch, and only
 * initSearch sets viewReady, which several view methods check before touching views. Each edit
 * posts searchRunnable after 500 ms and cancels any earlier post, so a burst of typing leads to
 * one search. The current category and lastLocation are shared state that searchRunnable reads,
 * and category searches apply their category only after requestLocation delivers a fix.
 */
package com.evtevan.navigation.search;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.common.OnEngineInitListener;
import com.here.android.mpa.search.DiscoveryResultPage;
import com.here.android.mpa.search.ErrorCode;
import com.here.android.mpa.search.PlaceLink;
import com.here.android.mpa.search.ResultListener;
import com.here.android.mpa.search.SearchRequest;
import com.evtevan.navigation.R;
import com.evtevan.navigation.application.EvteVanApplication;
import com.evtevan.navigation.objects.HistoryItem;
import com.evtevan.navigation.preferences.SettingsPreferences;
import com.evtevan.navigation.util.ConnectivityHelper;
import com.evtevan.navigation.util.DistanceConverter;
import com.evtevan.navigation.util.LocationSource;
import com.evtevan.navigation.util.PermissionChecker;
import com.evtevan.navigation.util.RouteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Search Fragment
 */
public class BaseSearchFragment extends Fragment {
    // constants
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.WRITE_EXTERNAL_STORAGE,};

    /**
     * onResultSelected receives the picked result together with the category active at that
     * moment; canSaveHistory decides whether onResultClick writes to or updates the history store
     * first.
     */
    public interface SearchListener {
        void onResultSelected(SearchResult result, ExploreCategory category);
        boolean canSaveHistory();
    }
    /**
     * Holds the cached latitude and longitude strings written by requestLocation and read by
     * searchRunnable when there is no live fix, plus the offline-mode flag read after engine init.
     */
    public SettingsPreferences settings;
    protected LinearLayout loaderLayout;
    protected LinearLayout permissionsLayout;
    protected LinearLayout mainLayout;
    protected AppCompatEditText searchField;
    protected FrameLayout clearButton;
    protected LinearLayout categoryLayout;
    protected ImageView categoryIcon;
    protected TextView categoryText;
    protected FrameLayout categoryClearButton;
    protected ListView resultsList;
    protected LinearLayout noResultsLayout;
    protected TextView noResultsText;
    protected LinearLayout exploreLayout;
    protected Button permissionsRetryButton;
    // data
    protected SearchResultAdapter resultAdapter;
    /**
     * Reset to null at the start of every requestLocation call and set only when a fix arrives;
     * searchRunnable uses it as the first choice of search centre.
     */
    private Location lastLocation = null;
    SearchListener listener;
    /**
     * Becomes true only when the retry button is pressed; until then a rationale case shows the
     * permissions view instead of asking the system again.
     */
    private boolean permissionRequested = false;
    /**
     * Built once and reused, so repeated showGpsDialog calls show the same dialog instead of
     * stacking new ones.
     */
    private AlertDialog gpsDialog = null;
    /**
     * Schedules the delayed searchRunnable posts; removeCallbacks on this same handler is what
     * cancels a pending search.
     */
    private Handler handler = new Handler();
    /**
     * False until initSearch has created the adapter and listeners; the view methods that check it
     * return early before then.
     */
    private boolean viewReady = false;
    // providers
    protected LocationSource locationSource;
    protected DistanceConverter adapterFactory;
    protected PermissionChecker engineHelper;
    protected RouteDatabase historyRepository;
    // search
    public Runnable pendingAction;

    /**
     * NONE means a free-text search; any other value prefixes the query in searchRunnable, shows
     * the category bar, and HISTORY switches to the local store.
     */
    private ExploreCategory category = ExploreCategory.NONE;


    /**
     * Returns true when it consumed the back press: it first clears non-empty text, otherwise
     * clears a set category, and with both empty returns false so the caller handles back.
     * Clearing the text also fires the text watcher, which queues a new search.
     */
    public boolean handleBack() {
        if (!searchField.getText().toString().equals("")) {
            searchField.setText("");
            return true;
        } else if (category != ExploreCategory.NONE) {
            resetCategory();
            return true;
        }
        return false;
    }


    /**
     * With GPS on, it starts updates and calls getLocation repeatedly until one is non-null, then
     * caches the coordinates and runs onSuccess on the calling thread. The loop ends only when a
     * fix arrives, so the caller waits until then. With GPS off it only shows the dialog, and
     * onSuccess is not run.
     */
    public void requestLocation(final Runnable onSuccess) {
        lastLocation = null;
        if (isGpsEnabled()) {
            locationSource.startUpdates();
            // poll until the location source delivers a fix
            boolean canFire = false;
            while (!canFire) {
                Location newLocation = locationSource.getLocation();
                if (newLocation != null) {
                    canFire = true;
                    lastLocation = newLocation;
                    // Stored as strings so searchRunnable can fall back to them later when
                    // lastLocation is null; the coordinates are written before onSuccess runs.
                    settings.getLocationCacheLat().put(String.valueOf(newLocation.getLatitude()));
                    settings.getLocationCacheLng().put(String.valueOf(newLocation.getLongitude()));
                    onSuccess.run();
                }
            }
        }
        else {
            showGpsDialog();
        }
    }

    /**
     * Unlike the category clear button, this runs no search; it returns to the explore view, which
     * itself issues a location request.
     */
    public void resetCategory() {
        category = ExploreCategory.NONE;
        updateCategoryBar();
        showExplore();
    }


    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    /**
     * The adapter is refilled and sorted even when the view is not ready; only the visibility
     * changes are skipped then. An empty list goes to showNoResults(false), the no-result text
     * rather than the error text.
     */
    protected void showResults(List<SearchResult> results) {
        resultAdapter.clear();
        resultAdapter.addAll(results);
        resultAdapter.sortResults();
        resultAdapter.notifyDataSetChanged();

        if (getContext() == null || !viewReady) return;

        // Moves the list back to its first entry so a new result set does not open mid-scroll.
        resultsList.setSelectionAfterHeaderView();

        if (results.size() > 0) {
            loaderLayout.setVisibility(View.GONE);
            permissionsLayout.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
            resultsList.setVisibility(View.VISIBLE);
            noResultsLayout.setVisibility(View.GONE);
            exploreLayout.setVisibility(View.GONE);
        }
        else {
            showNoResults(false);
        }
    }


    /**
     * Runs once the map engine is ready. If the field already holds text, a search is posted
     * before viewReady is set, but it runs 500 ms later, after the flag is true. viewReady is set
     * before showExplore so that call passes its own guard.
     */
    protected void initSearch() {
        if  (getContext() == null || ((Activity)getContext()).isFinishing()) return;

        // set up list view
        resultAdapter = new SearchResultAdapter(getContext(), adapterFactory);
        resultsList.setAdapter(resultAdapter);
        // add listeners
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clear search filter
                searchField.setText("");
                // setText("") has already fired the watcher; this direct run shows explore at once
                // instead of waiting for the 500 ms post.
                updateCategoryBar();
                searchRunnable.run();
            }
        });
        categoryClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // remove category
                category = ExploreCategory.NONE;
                updateCategoryBar();
                searchRunnable.run();
            }
        });

        searchField.addTextChangedListener(searchTextWatcher);

        if (!searchField.getText().toString().equals("")) {
            updateCategoryBar();
            handler.postDelayed(searchRunnable, 500);
        }
        viewReady = true;
        showExplore();
    }

    /**
     * Returns without action when the fragment is detached or the dialog is already on screen. The
     * positive button opens the system location settings; nothing here checks GPS again after the
     * user returns.
     */
    public void showGpsDialog() {
        if  (getContext() == null || getActivity() == null || getActivity().isFinishing()) return;
        if (gpsDialog != null && gpsDialog.isShowing()) return;

        if (gpsDialog == null) {
            Context context = getContext();
            gpsDialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.GPS_disabled)
                    .setMessage(R.string.GPS_disabled_long)
                    .setPositiveButton(R.string.system_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            getContext().startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .create();
        }
        gpsDialog.show();
    }

    /**
     * Changes only the three top-level containers; the layouts inside mainLayout keep their
     * previous visibility.
     */
    protected void showPermissionsView() {
        loaderLayout.setVisibility(View.GONE);
        permissionsLayout.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);
    }

    /**
     * isError picks the failure message over the empty-result message; both cases show the same
     * layout.
     */
    public void showNoResults(boolean isError) {
        if (getContext() == null || !viewReady) return;

        if (isError) {
            noResultsText.setText(R.string.search_none_error);
        } else {
            noResultsText.setText(R.string.search_none_noresult);
        }
        loaderLayout.setVisibility(View.GONE);
        permissionsLayout.setVisibility(View.GONE);
        mainLayout.setVisibility(View.VISIBLE);
        resultsList.setVisibility(View.GONE);
        noResultsLayout.setVisibility(View.VISIBLE);
        exploreLayout.setVisibility(View.GONE);
    }

    /**
     * Also calls requestLocation with an empty callback, so each visit to explore refreshes
     * lastLocation and the cached coordinates, or shows the GPS dialog when GPS is off.
     */
    public void showExplore() {
        if (getContext() == null || !viewReady) return;

        loaderLayout.setVisibility(View.GONE);
        permissionsLayout.setVisibility(View.GONE);
        mainLayout.setVisibility(View.VISIBLE);
        resultsList.setVisibility(View.GONE);
        noResultsLayout.setVisibility(View.GONE);
        exploreLayout.setVisibility(View.VISIBLE);
        requestLocation(new Runnable() {
            @Override
            public void run() {

            }
        });

    }

    /**
     * In both branches the text clear button is visible only when the field has text; the bar and
     * the category clear button follow whether a category is set.
     */
    public void updateCategoryBar() {
        if (getContext() == null || !viewReady) return;

        if (category != ExploreCategory.NONE) {
            clearButton.setVisibility(searchField.getText().toString().equals("") ? View.GONE : View.VISIBLE);
            categoryClearButton.setVisibility(View.VISIBLE);
            categoryIcon.setImageResource(ExploreCategory.getIconResource(category));
            categoryIcon.setContentDescription(getString(ExploreCategory.getLabelResource(category)));
            categoryText.setText(ExploreCategory.getLabelResource(category));
            categoryLayout.setVisibility(View.VISIBLE);
        } else {
            categoryLayout.setVisibility(View.GONE);
            categoryClearButton.setVisibility(View.GONE);
            if (searchField.getText().toString().equals("")) {
                clearButton.setVisibility(View.GONE);
            } else {
                clearButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The fragment must be attached, since its context and activity are used directly. It shows
     * the loader and collects the ungranted permissions. When every permission is already granted,
     * it passes an all-granted array to the activity's onRequestPermissionsResult with request
     * code 3, the same code given to requestPermissions.
     */
    public void checkPermissions() {
        loaderLayout.setVisibility(View.VISIBLE);
        permissionsLayout.setVisibility(View.GONE);
        mainLayout.setVisibility(View.GONE);
        permissionsRetryButton.setOnClickListener(this::onPermissionsRetry);

        List<String> permissionsToRequest = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }
        if (!permissionsToRequest.isEmpty()) {
            String[] permissions = permissionsToRequest.toArray(new String[permissionsToRequest.size()]);
            boolean showRationale = false;
            for (String permission : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                    showRationale = true;
                }
            }

            // A rationale case shows the in-fragment permissions view on the first pass or while
            // the fragment is hidden. Example: after an earlier denial the view appears; tapping
            // retry sets permissionRequested, and if the fragment is visible the system request is
            // made.
            if (showRationale && (!permissionRequested || !isVisible())){
                showPermissionsView();
            } else {
                ActivityCompat.requestPermissions(getActivity(), permissions, 3);
            }
        } else {
            int[] grantResults = new int[PERMISSIONS.length];
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
            getActivity().onRequestPermissionsResult(3, PERMISSIONS, grantResults);
        }
    }

    private void onPermissionsRetry(View v) {
        permissionRequested = true;
        checkPermissions();
    }

    /**
     * The category is applied, and the search run, only inside the location callback. The callback
     * first checks that the fragment is still attached, because it runs only after requestLocation
     * has waited for a fix.
     */
    protected void searchCategory(final ExploreCategory category) {
        if (pendingAction != null) {
            pendingAction.run();
        }
        this.requestLocation(new Runnable() {
            @Override
            public void run() {
                if  (getContext() == null || getActivity().isFinishing()) return;
                if (lastLocation != null) {
                    BaseSearchFragment.this.category = category;
                    BaseSearchFragment.this.updateCategoryBar();
                    searchRunnable.run();
                }
                else {
                    new AlertDialog.Builder(getContext())
                            .setMessage("Sorry, we need to get a location to search")
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
            }
        });
    }

    /**
     * Does nothing without a listener. When history is allowed, a non-history result becomes a new
     * HistoryItem from the discovery title, the vicinity with "<br/>" turned into ", " (for
     * example "1 Main St<br/>Town" becomes "1 Main St, Town") and the place coordinates. A history
     * result instead gets its added time set to now and the search is run again.
     */
    protected void onResultClick(int index) {
        final SearchResult result = resultAdapter.getItem(index);
        if (result == null) return;
        if (listener != null) {
            if (listener.canSaveHistory()) {
                // add to history
                if (result.getType() != SearchResult.ResultType.HISTORY) {
                    historyRepository.addHistoryItem(new HistoryItem(
                            result.getDiscoveryResult().getTitle(),
                            result.getDiscoveryResult().getVicinity().replace("<br/>", ", "),
                            result.getPlaceLink().getPosition().getLatitude(),
                            result.getPlaceLink().getPosition().getLongitude()));
                } else {
                    // update date
                    if (result.getType() == SearchResult.ResultType.HISTORY) {
                        HistoryItem item = result.getHistoryItem();
                        item.setAdded(System.currentTimeMillis());

                        historyRepository.updateHistoryItem(item);

                        searchRunnable.run();
                    }
                }
            }
            // Called after any history write, so the listener sees the result and the category
            // that was active at the click.
            listener.onResultSelected(result, category);
        }
    }

    protected void searchAccommodation() {
        searchCategory(ExploreCategory.ACCOMMODATION);
    }

    protected void searchEatDrink() {
        searchCategory(ExploreCategory.EATDRINK);
    }
    /**
     * Stops location updates when the fragment pauses; the next requestLocation call starts them
     * again.
     */
    @Override
    public void onPause() {
        locationSource.stopUpdates();
        super.onPause();
    }
    /**
     * Empty arrays, as Android delivers for a cancelled request, or any entry that is not granted,
     * show the permissions view; only a fully granted result moves on to initMapEngine. The
     * request code is not checked. The loop runs backwards but stops at the first failure, so the
     * order does not change the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissions.length > 0 && grantResults.length > 0) {
            boolean foundFail = false;
            for (int a = permissions.length - 1; a >= 0; a--) {
                if (grantResults[a] != PackageManager.PERMISSION_GRANTED) {
                    foundFail = true;
                    break;
                }
            }
            if (foundFail) {
                showPermissionsView();
                return;
            }
            initMapEngine();
        } else {
            showPermissionsView();
        }
    }
    protected void searchFuel() {
        searchCategory(ExploreCategory.FUEL);
    }

    protected void showHistory() {
        searchCategory(ExploreCategory.HISTORY);
    }

    protected void searchHospital() {
        searchCategory(ExploreCategory.HOSPITAL);
    }

    protected void searchMaintenance() {
        searchCategory(ExploreCategory.MAINTENANCE);
    }

    protected void searchParking() {
        searchCategory(ExploreCategory.PARKING);
    }

    protected void searchSights() {
        searchCategory(ExploreCategory.SIGHTS);
    }


    /**
     * If the engine is already initialised, it goes straight to initSearch. Otherwise it
     * initialises the engine with the application's HERE context and calls initSearch only on
     * Error.NONE, so a failed init leaves the loader visible. If engineHelper.hasPermissions() is
     * false, nothing further happens.
     */
    protected void initMapEngine() {
        if (getContext() == null) return;
        if (MapEngine.isInitialized()) {
            // engine already initialized
            initSearch();
        } else {
            if (engineHelper == null) {
                engineHelper = ConnectivityHelper.getInstance(getContext());
            }
            if (engineHelper.hasPermissions()) {
                MapEngine.getInstance().init(((EvteVanApplication)getContext().getApplicationContext()).getHereContext(), new OnEngineInitListener() {
                    @Override
                    public void onEngineInitializationCompleted(Error error) {
                        // Runs whether or not init succeeded; it sets online mode to the inverse
                        // of the offline-mode setting.
                        MapEngine.setOnline(!settings.getOfflineMode().get());
                        if (error == Error.NONE) {
                            initSearch();
                        }
                    }
                });
            }
        }
    }

    /**
     * Every edit refreshes the category bar and restarts a 500 ms delay. Example: typing "caf"
     * quickly posts three times, but the earlier posts are removed, so searchRunnable runs once,
     * 500 ms after the "f".
     */
    public TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            updateCategoryBar();
            handler.removeCallbacks(searchRunnable);
            handler.postDelayed(searchRunnable, 500);
        }
    };

    /**
     * There are three paths. HISTORY lists local history, filtered by the text when its trimmed
     * form is non-empty. With no category and fewer than 2 characters, it shows explore only for
     * an empty field and otherwise does nothing. Every other case queries HERE search. Example:
     * "ab" searches "ab", while a set category with empty text searches the category's query
     * string followed by " ".
     */
    public Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            if (getContext() == null || !viewReady) return;

            if (category == ExploreCategory.HISTORY) {
                Editable filter=searchField.getText();
                List<HistoryItem> historyItems;
                if (filter.toString().trim().length() > 0) {
                    historyItems = historyRepository.searchHistory(filter.toString());
                }
                else {
                    historyItems = historyRepository.getHistory();
                }

                List<SearchResult> resultList = new ArrayList<>();
                if (historyItems.size() > 0) {
                    for (HistoryItem item : historyItems) {
                        resultList.add(new SearchResult(item));
                    }
                }
                showResults(resultList);
            }
            else
            if (searchField.getText().toString().length() < 2 && category == ExploreCategory.NONE) {
                // empty filter, show explore
                if (searchField.getText().toString().length() == 0) {
                    showExplore();
                }
            }
            else {
                try {
                    String searchQuery = searchField.getText().toString();
                    if (category != ExploreCategory.NONE) {
                        searchQuery = getString(ExploreCategory.getSearchQueryResource(category)) + " " +
                                searchQuery;
                    }
                    Log.i("HERESearch", "Searching for " + searchQuery);
                    SearchRequest request;
                    // The search centre is the live fix if there is one, then the cached
                    // coordinates, otherwise none. Distances are shown with a live fix or with no
                    // centre, and hidden when the cached position is used.
                    if (lastLocation != null) {
                        request = new SearchRequest(searchQuery)
                                .setSearchCenter(new GeoCoordinate(lastLocation.getLatitude(), lastLocation.getLongitude()));
                        resultAdapter.setShowDistance(true);
                    }
                    else {
                        if (settings.getLocationCacheLat().get() != null && !settings.getLocationCacheLat().get().equals("") && settings.getLocationCacheLng().get() != null && !settings.getLocationCacheLng().get().equals("")) {
                            request = new SearchRequest(searchQuery)
                                    .setSearchCenter(new GeoCoordinate(Double.parseDouble(settings.getLocationCacheLat().get()), Double.parseDouble(settings.getLocationCacheLng().get())));
                            resultAdapter.setShowDistance(false);
                        }
                        else {
                            request = new SearchRequest(searchQuery);
                            resultAdapter.setShowDistance(true);
                        }
                    }
                    // Asks for at most 25 results, labelled in the device's default locale.
                    request.setCollectionSize(25);
                    request.setLocale(Locale.getDefault());
                    request.execute(new ResultListener<DiscoveryResultPage>() {
                                @Override
                                public void onCompleted(final DiscoveryResultPage data, ErrorCode error) {
                                    // Any error code other than NONE shows the failure message; a
                                    // successful page with no place links shows the empty-result
                                    // message through showResults.
                                    if (error == ErrorCode.NONE) {
                                        List<SearchResult> resultList = new ArrayList<>();
                                        // Only items that are place links are kept, each paired
                                        // with itself as its place link.
                                        for (int a = 0; a < data.getItems().size(); a++) {
                                            Log.i("HERESearch", "Result type " + data.getItems().get(a).getResultType().toString());
                                            if (data.getItems().get(a) instanceof PlaceLink) {
                                                resultList.add(new SearchResult(data.getItems().get(a), (PlaceLink) data.getItems().get(a)));
                                            }
                                        }
                                        showResults(resultList);
                                    } else {
                                        showNoResults(true);
                                    }
                                }
                            });
                } catch (IllegalArgumentException e) {
                    showNoResults(true);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    };

    /**
     * Any exception, such as a null context on a detached fragment, returns false, so
     * requestLocation falls back to showGpsDialog.
     */
    public boolean isGpsEnabled() {
        try {
            LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * HERE search results act as a plain click. Any other result gets a menu titled from its
     * history item: entry 0 opens it through onResultClick, and entry 1 deletes the history item
     * and runs the search again to refresh the list.
     */
    protected void onResultLongClick(final int index) {
        final SearchResult result = resultAdapter.getItem(index);
        if (result == null) return;
        if (result.getType() == SearchResult.ResultType.HERERESULT) {
            onResultClick(index);
            return;
        }

        if (getContext() == null) return;
        CharSequence actions[] = new CharSequence[] {getString(R.string.file_open),
                getString(R.string.file_delete_server)};
        new AlertDialog.Builder(getContext())
                .setTitle(result.getHistoryItem().getLine1())
                .setItems(actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which != 1) { //0
                            onResultClick(index);
                        } else { // 1
                            historyRepository.deleteHistoryItem(result.getHistoryItem());
                            searchRunnable.run();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

}
