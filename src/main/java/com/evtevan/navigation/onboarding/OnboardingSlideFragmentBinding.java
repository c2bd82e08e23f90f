/*
 * Concrete slide fragment that inflates R.layout.fragment_onboarding_slide, finds its views and
 * fills them. During onCreate it installs its own OnViewChangedNotifier and registers itself with
 * it; onViewCreated then notifies that notifier, which calls onViewChanged to look up each view by
 * id and run updateViews. onDestroyView drops the root view and every view reference, so
 * internalFindViewById returns null until a new view exists.
 */
package com.evtevan.navigation.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evtevan.navigation.R;

public final class OnboardingSlideFragmentBinding extends OnboardingSlideFragment implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener {
  private View rootView;

  private final org.androidannotations.api.view.OnViewChangedNotifier injector = new org.androidannotations.api.view.OnViewChangedNotifier();

  private void injectDependencies(Bundle savedInstanceState) {
    org.androidannotations.api.view.OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends View> T internalFindViewById(int id) {
    if (rootView == null) {
      return null;
    }
    // The cast is unchecked, so a wrong target type fails only where the result is used, such as
    // the casts in onViewChanged.
    return (T) rootView.findViewById(id);
  }

  @Override
  public void onViewChanged(org.androidannotations.api.view.HasViews finder) {
    slideImage = (ImageView) finder.internalFindViewById(R.id.onboardImage);
    badgeImage = (ImageView) finder.internalFindViewById(R.id.onboardBadge);
    swipeLeftIndicator = (ImageView) finder.internalFindViewById(R.id.onboardSwipeLeft);
    swipeRightIndicator = (ImageView) finder.internalFindViewById(R.id.onboardSwipeRight);
    titleText = (TextView) finder.internalFindViewById(R.id.onboardTitle);
    feature1Wrapper = (LinearLayout) finder.internalFindViewById(R.id.onboardFeature1Wrapper);
    feature1Text = (TextView) finder.internalFindViewById(R.id.onboardFeature1);
    feature2Wrapper = (LinearLayout) finder.internalFindViewById(R.id.onboardFeature2Wrapper);
    feature2Text = (TextView) finder.internalFindViewById(R.id.onboardFeature2);
    feature3Wrapper = (LinearLayout) finder.internalFindViewById(R.id.onboardFeature3Wrapper);
    feature3Text = (TextView) finder.internalFindViewById(R.id.onboardFeature3);
    // Runs only after every view is found, and the fields read in onCreate are already set by
    // then.
    updateViews();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The notifier is swapped only around registration and super.onCreate, then the previous one
    // is restored, so this fragment registers with its own injector.
    org.androidannotations.api.view.OnViewChangedNotifier previousValue = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(injector);
    injectDependencies(savedInstanceState);
    super.onCreate(savedInstanceState);
    org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousValue);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // If the superclass supplies no view, the slide layout is inflated without attaching it; the
    // fragment manager attaches it to the container.
    rootView = super.onCreateView(inflater, container, savedInstanceState);
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_onboarding_slide, container, false);
    }
    return rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Clearing the references lets the old views be released while the fragment itself stays alive
    // in the pager.
    rootView = null;
    slideImage = null;
    badgeImage = null;
    swipeLeftIndicator = null;
    swipeRightIndicator = null;
    titleText = null;
    feature1Wrapper = null;
    feature1Text = null;
    feature2Wrapper = null;
    feature2Text = null;
    feature3Wrapper = null;
    feature3Text = null;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Runs once the view exists, so that internalFindViewById can resolve the view ids.
    injector.notifyViewChanged(this);
  }
}
