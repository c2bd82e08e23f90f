/*
 * Runs HereSearchFragment inside a bare host activity and tests category search, text search,
 * choosing a result, and the history of chosen places with deletion from it. Setup grants location
 * and storage permissions, enables GPS and fixes a last known location, then installs a listener
 * that records each chosen result. After that it attaches the fragment and waits until its explore
 * layout is shown. titles() reads the adapter exactly as the listener does: history entries by
 * first line, other results by discovery title. Listed and chosen places can therefore be compared
 * by the same text.
 */
package com.evtevan.navigation.search;

import static com.evtevan.navigation.AppTestState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.evtevan.navigation.AppTestState;
import com.evtevan.navigation.util.SharedRouteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The place search over the HERE stand-in's places: by text, by category, and the history of
 * chosen places.
 */
@RunWith(RobolectricTestRunner.class)
public class HereSearchFragmentTest {

    /** Hands the permission result to the search, as the navigation screen does for code 3. */
    public static class Host extends AppCompatActivity {
        /**
         * Passes the result on only for request code 3, and only when the fragment in the content
         * container is a BaseSearchFragment. Any other code is handled by the activity alone.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // openSearch adds the fragment to android.R.id.content, so this lookup finds the
            // search.
            Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
            if (requestCode == 3 && fragment instanceof BaseSearchFragment) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    private HereSearchFragment search;
    /**
     * The listener appends one title per selection, in the order the places were chosen.
     */
    private final List<String> chosen = new ArrayList<>();

    @Before
    public void openSearch() {
        AppTestState.resetSingletons();
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before the fragment is created, so it attaches with them
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LocationManager locationManager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        // GPS is enabled and given a last known fix at latitude 52.37, longitude 4.89, stamped
        // with the current time, so location-based searches have a position.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location amsterdam = new Location(LocationManager.GPS_PROVIDER);
        amsterdam.setLatitude(52.37);
        amsterdam.setLongitude(4.89);
        amsterdam.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, amsterdam);

        Host host = Robolectric.buildActivity(Host.class).setup().get();
        search = new HereSearchFragment();
        search.setListener(new BaseSearchFragment.SearchListener() {
            @Override
            public void onResultSelected(SearchResult result, ExploreCategory category) {
                chosen.add(result.getType() == SearchResult.ResultType.HISTORY
                        ? result.getHistoryItem().getLine1() : result.getDiscoveryResult().getTitle());
            }

            @Override
            public boolean canSaveHistory() {
                return true;
            }
        });
        // commitNow attaches the fragment synchronously, so its views exist before the wait
        // begins.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, search).commitNow();
        waitFor(() -> search.exploreLayout.isShown());
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < search.resultAdapter.getCount(); i++) {
            SearchResult result = search.resultAdapter.getItem(i);
            titles.add(result.getType() == SearchResult.ResultType.HISTORY
                    ? result.getHistoryItem().getLine1() : result.getDiscoveryResult().getTitle());
        }
        return titles;
    }

    @Test
    public void categoryShowsItsResultsUnderTheCategoryLayout() {
        search.searchHospital();

        // The category's results appear while the category layout stays on screen.
        waitFor(() -> search.resultsList.isShown());
        assertTrue(search.categoryLayout.isShown());
        assertFalse(titles().isEmpty());
    }

    @Test
    public void chosenPlaceGoesToHistoryAndLongPressDeletesIt() {
        // Setting the text starts the search, so the test waits for the result list before reading
        // titles.
        search.searchField.setText("Euromast");
        waitFor(() -> search.resultsList.isShown());
        assertEquals("Euromast", titles().get(0));
        // Clicking index 0 hands the result to the listener, which records its title, and, with
        // history allowed, saves it to history.
        search.onResultClick(0);
        assertEquals("Euromast", chosen.get(0));

        search.searchField.setText("");
        search.showHistory();
        // The text search's single result may still be listed until the history replaces it
        waitFor(() -> search.resultAdapter.getCount() == 1
                && search.resultAdapter.getItem(0).getType() == SearchResult.ResultType.HISTORY);
        // The history entry carries the chosen place's title as its first line.
        assertEquals("Euromast", titles().get(0));

        search.onResultLongClick(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // The wait covers the asynchronous removal from the list. The database check that follows
        // shows the entry was removed from storage too.
        waitFor(() -> search.resultAdapter.getCount() == 0);
        assertTrue(SharedRouteDatabase.getInstance(RuntimeEnvironment.getApplication()).getHistory().isEmpty());
    }
}
