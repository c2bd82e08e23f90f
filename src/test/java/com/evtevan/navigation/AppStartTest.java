/*
 * Starts the app the way the launcher would, then reads its window as a user would see it. A
 * recursive walk gathers the visible texts, the decor view is drawn into a bitmap saved as PNG,
 * and the pager is stepped page by page, each page's fragment found by tag and its title, badge
 * and swipe hint checked. The test ends by clicking continue and reading back the intent
 * Robolectric recorded.
 */
package com.evtevan.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.evtevan.navigation.onboarding.LoginActivity_;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start as a device runs it, with Robolectric as the host: the server stand-in runs on
 * 127.0.0.1 with the app's server setting pointed at it, the application starts the activity the
 * manifest names as launcher, what the first screen shows is printed and drawn to
 * target/start-screen.png, the slides page through and continue opens the login screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    /**
     * As a class rule its setup runs once before any test and its teardown after all of them.
     */
    @ClassRule
    public static final ExternalResource server = AppTestState.server();

    /**
     * Depth-first walk, parents before children: a hidden ancestor stops the branch, and a view
     * clipped wholly off screen has no visible rect and is skipped.
     */
    private static void visibleTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void launcherShowsTheFirstSlideAndContinueOpensLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Asking the package manager tests the manifest's launcher entry; with none declared the
        // intent is null and the test fails here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start, postCreate, resume and visible, so the decor view is laid
        // out before it is read and drawn.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        View screen = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        visibleTexts(screen, texts);
        System.out.println("First screen, " + activity.getClass().getSimpleName() + ": " + texts);
        // The bitmap takes the decor view's laid-out size; a zero size would make createBitmap
        // throw.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The relative path resolves against the working directory, so a missing target directory
        // makes the stream fail to open.
        try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(texts.contains(app.getString(R.string.onboard_slide_1_title)));

        int[] titles = {R.string.onboard_slide_1_title, R.string.onboard_slide_2_title, R.string.onboard_slide_3_title,
                R.string.onboard_slide_4_title};
        ViewPager slides = activity.findViewById(R.id.slides);
        assertEquals(titles.length, slides.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            // Jumping without smooth scroll, then idling the main looper, lets the pager attach
            // and lay out the page's fragment before it is read.
            slides.setCurrentItem(i, false);
            shadowOf(activity.getMainLooper()).idle();
            texts.clear();
            visibleTexts(screen, texts);
            System.out.println("Slide " + (i + 1) + ": " + texts);
            // The tag has the form FragmentPagerAdapter gives its pages, android:switcher:, pager
            // id, position; with no fragment under it the lookup is null and the test fails.
            View slide = ((FragmentActivity) activity).getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.slides + ":" + i).getView();
            assertEquals(app.getString(titles[i]), ((TextView) slide.findViewById(R.id.onboardTitle)).getText().toString());
            // The last slide shows no badge and no hint to swipe further
            assertEquals(i < 3, slide.findViewById(R.id.onboardBadge).getVisibility() == View.VISIBLE);
            assertEquals(i < 3, slide.findViewById(R.id.onboardSwipeRight).getVisibility() == View.VISIBLE);
        }

        // The started intent is only recorded by Robolectric, not shown.
        activity.findViewById(R.id.continueToLogin).performClick();
        // getNextStartedActivity removes the recorded intent from the queue; null means nothing
        // started and fails the test.
        assertEquals(LoginActivity_.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
