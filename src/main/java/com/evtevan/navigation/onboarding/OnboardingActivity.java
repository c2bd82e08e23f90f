/*
 * Decides where a launch goes. continueOnboarding sends a user with a stored user id through
 * routeToNextScreen, and otherwise shows the four-slide pager. routeToNextScreen builds a back
 * stack that always starts with the selection screen, adds the navigation screen while tracking or
 * navigating is active, or else may act on a shortcut action, then starts the stack and finishes
 * this activity. The "newroute" shortcut stores a fresh route through createNewRoute before
 * opening its editor. The view, preference and analytics fields are read here and must be set
 * before these methods run.
 */
package com.evtevan.navigation.onboarding;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.evtevan.navigation.R;
import com.evtevan.navigation.SelectionActivity;
import com.evtevan.navigation.editor.activity.EditorActivity;
import com.evtevan.navigation.editor.activity.RouteListActivity;
import com.evtevan.navigation.ian.NavigationActivity_;
import com.evtevan.navigation.ian.SessionPreferences;
import com.evtevan.navigation.ian.controllers.navigation.FreeRideNavigationMethod;
import com.evtevan.navigation.objects.Route;
import com.evtevan.navigation.objects.RouteAvoidSettings;
import com.evtevan.navigation.objects.RouteLocal;
import com.evtevan.navigation.objects.RouteSettings;
import com.evtevan.navigation.preferences.SettingsPreferences;
import com.evtevan.navigation.preferences.UserPreferences;
import com.evtevan.navigation.util.Analytics;
import com.evtevan.navigation.util.ExpiryChecker;
import com.evtevan.navigation.util.SharedRouteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class OnboardingActivity extends androidx.appcompat.app.AppCompatActivity {

    ViewPager pager;

    TabLayout tabLayout;


    /**
     * Compared with "freedrive" and "newroute"; null means no shortcut, and any other value adds
     * nothing to the stack.
     */
    String shortcutAction;

    SessionPreferences appSettings;

    Analytics analytics;

    UserPreferences sessionPreferences;
    SettingsPreferences privacyPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    void openLogin() {
        LoginActivity_.newIntentBuilder(this).start();

    }

    /**
     * Builds a drive-mode route with every avoid option off and the local-change flag set, stores
     * it, and returns the id that addRoute gives it.
     */
    private long createNewRoute() {

        RouteLocal routeLocal = new RouteLocal();
        routeLocal.setName(getString(R.string.new_route));
        routeLocal.setModeEnum(Route.Mode.DRIVE);
        routeLocal.setDownloaded(true);
        // Both timestamps are in seconds, not milliseconds; for example 1,700,000,000,123 ms
        // becomes 1,700,000,000.
        routeLocal.setLastUpdated(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        routeLocal.setCreatedOn(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        // Privacy follows the user's setting for sharing finished tracks.
        routeLocal.setPrivacy(privacyPreferences.getSharingFinishedTracks().get());
        routeLocal.setHasLocalChanges(true);
        RouteSettings routeSettings = new RouteSettings();
        RouteAvoidSettings routeAvoidSettings = new RouteAvoidSettings();
        routeAvoidSettings.setAvoidHighways(false);
        routeAvoidSettings.setAvoidTollroads(false);
        routeAvoidSettings.setAvoidFerries(false);
        routeAvoidSettings.setAvoidDirtRoads(false);
        routeAvoidSettings.setAvoidTunnels(false);
        routeSettings.setAvoid(routeAvoidSettings);
        routeLocal.setPrefs(routeSettings);
        return SharedRouteDatabase.getInstance(this).addRoute(routeLocal);
    }

    void routeToNextScreen() {

        List<Intent> nextIntentList = new ArrayList<>();
        nextIntentList.add(SelectionActivity.createIntent(this));


        // An active tracking or navigating session takes priority: the navigation screen opens and
        // any shortcut action is ignored.
        if (appSettings.getTracking().get() || appSettings.getNavigating().get()) {
            nextIntentList.add(NavigationActivity_
                    .createBuilder(this)
                    .get());
        } else {
            // A shortcut is acted on only when ExpiryChecker.isExpired returns true for the stored
            // status, end date, current time and recurring flag; otherwise only the selection
            // screen opens.
            if (this.shortcutAction != null && ExpiryChecker.isExpired(sessionPreferences.getStatus().get(), sessionPreferences.getEnding().get(), System.currentTimeMillis(), sessionPreferences.getRecurring().get())) {
                switch (this.shortcutAction) {

                    case "freedrive":
                        FreeRideNavigationMethod navigationMethod = new FreeRideNavigationMethod(getString(R.string.freeDrive), Route.Mode.DRIVE);
                        nextIntentList.add(NavigationActivity_
                                .createBuilder(this)
                                .withMethod(navigationMethod)
                                .get());
                        analytics.logEvent("shortcutFreeDrive");
                        break;
                    case "newroute":
                        nextIntentList.add(new Intent(this, RouteListActivity.class));
                        long routeId = createNewRoute();
                        // The long id is cast to int for the "routeid" extra; the stack is
                        // selection, route list, then editor on top.
                        nextIntentList.add(new Intent(this, EditorActivity.class).putExtra("routeid", (int) routeId));
                        analytics.logEvent("shortcutNewRoute");
                        break;


                }

            }


        }

        // One intent uses startActivity; several use startActivities, which puts the last on top,
        // so selection plus navigation shows navigation with selection behind.
        if (nextIntentList.size() > 1) {
            startActivities(nextIntentList.toArray(new Intent[nextIntentList.size()]));
        } else {
            startActivity(nextIntentList.get(0));
        }
        finish();
    }

    void setupPager() {
        OnboardingPagerAdapter pagerAdapter = new OnboardingPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // The true argument makes the tabs refresh when the adapter's content changes.
        tabLayout.setupWithViewPager(pager, true);
    }

    void continueOnboarding() {
        if (sessionPreferences.getUserId().exists()) {
            routeToNextScreen();
        } else {
            setupPager();
        }
    }

    void setLightStatusBar() {
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from API 23, so older devices keep their default
        // bar; the flag is ORed in to keep the existing flags and gives dark icons on the white
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().setStatusBarColor(Color.WHITE);
        }
    }

    /**
     * Four fixed slides. pageCount must match the cases in getItem, because a position without a case
     * returns null.
     */
    public static class OnboardingPagerAdapter extends FragmentPagerAdapter {

        private static int pageCount = 4;

        public OnboardingPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }


        @Override
        public Fragment getItem(int position) {


            // The last three arguments are the badge, swipe-left and swipe-right flags: the first
            // slide hides the left indicator, and the last hides the badge and the right
            // indicator.
            switch (position) {
                case 0:
                    return OnboardingSlideFragment.newInstance(
                            R.drawable.onboard_slide1,
                            R.string.onboard_slide_1_title,
                            R.string.onboard_slide_1_feature1,
                            R.string.onboard_slide_1_feature2,
                            R.string.onboard_slide_1_feature3,
                            true,
                            false,
                            true);
                case 1:
                    return OnboardingSlideFragment.newInstance(
                            R.drawable.onboard_slide2,
                            R.string.onboard_slide_2_title,
                            R.string.onboard_slide_2_feature1,
                            R.string.onboard_slide_2_feature2,
                            R.string.onboard_slide_2_feature3,
                            true,
                            true,
                            true);

                case 2:
                    return OnboardingSlideFragment.newInstance(
                            R.drawable.onboard_slide3,
                            R.string.onboard_slide_3_title,
                            R.string.onboard_slide_3_feature1,
                            R.string.onboard_slide_3_feature2,
                            R.string.onboard_slide_3_feature3,
                            true,
                            true,
                            true);

                case 3:
                    return OnboardingSlideFragment.newInstance(
                            R.drawable.onboard_slide4,
                            R.string.onboard_slide_4_title,
                            R.string.onboard_slide_4_feature1,
                            R.string.onboard_slide_4_feature2,
                            R.string.onboard_slide_4_feature3,
                            false,
                            true,
                            false);
            }


            return null;
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }

}
