/*
 * Displays one onboarding slide. newInstance packs an image, a title, three feature strings and
 * three flags into the argument bundle, onCreate reads them back into fields, and updateViews
 * copies them onto the views. newInstance returns the subclass OnboardingSlideFragmentBinding,
 * which looks up the views and calls updateViews, so this class never finds views itself.
 */
package com.evtevan.navigation.onboarding;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class OnboardingSlideFragment extends Fragment {

    private int slideRes;

    private int titleRes;

    private int feature1Res;

    private int feature2Res;

    private int feature3Res;

    private boolean showBadge;

    private boolean slideLeft;

    private boolean slideRight;

    ImageView slideImage;

    ImageView badgeImage;

    ImageView swipeLeftIndicator;

    ImageView swipeRightIndicator;

    TextView titleText;

    LinearLayout feature1Wrapper;

    TextView feature1Text;

    LinearLayout feature2Wrapper;

    TextView feature2Text;

    LinearLayout feature3Wrapper;

    TextView feature3Text;

    public static OnboardingSlideFragmentBinding newInstance(int slideRes, int titleRes, int feature1Res,
            int feature2Res, int feature3Res, boolean showBadge, boolean slideLeft, boolean slideRight) {
        // Values travel in the argument Bundle rather than a constructor so the platform can
        // recreate the fragment with them.
        OnboardingSlideFragmentBinding fragment = new OnboardingSlideFragmentBinding();
        Bundle args = new Bundle();
        args.putInt("slide", slideRes);
        args.putInt("title", titleRes);
        args.putInt("feature1", feature1Res);
        args.putInt("feature2", feature2Res);
        args.putInt("feature3", feature3Res);
        args.putBoolean("badge", showBadge);
        args.putBoolean("slideleft", slideLeft);
        args.putBoolean("slideright", slideRight);
        fragment.setArguments(args);
        return fragment;
    }

    void updateViews() {
        slideImage.setImageResource(slideRes);
        badgeImage.setVisibility(showBadge ? View.VISIBLE : View.GONE);

        // INVISIBLE keeps each indicator's space so the layout does not shift between slides,
        // while the badge uses GONE.
        swipeLeftIndicator.setVisibility(slideLeft ? View.VISIBLE : View.INVISIBLE);
        swipeRightIndicator.setVisibility(slideRight ? View.VISIBLE : View.INVISIBLE);


        titleText.setText(titleRes);
        feature1Text.setText(feature1Res);
        feature2Text.setText(feature2Res);
        feature3Text.setText(feature3Res);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults apply only when a key is missing: the badge then shows and both swipe
        // indicators stay hidden.
        slideRes = getArguments().getInt("slide", 0);
        titleRes = getArguments().getInt("title", 0);
        feature1Res = getArguments().getInt("feature1", 0);
        feature2Res = getArguments().getInt("feature2", 0);
        feature3Res = getArguments().getInt("feature3", 0);
        showBadge = getArguments().getBoolean("badge", true);
        slideLeft = getArguments().getBoolean("slideleft", false);
        slideRight = getArguments().getBoolean("slideright", false);
    }


}
