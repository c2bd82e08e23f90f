/*
 * Shows a bottom sheet of route options for the activity's current navigation method, then applies
 * them when the sheet closes. setupDialog inflates the layout. It fills the mode buttons and
 * switches from NavigationActivity.navigationMethod and wires listeners that write each change
 * straight back to that same object. Start point choices go through a single-choice dialog and,
 * for a waypoint number, a second picker dialog. The close button, a swipe down and a cancel each
 * run applyAndDismiss, which reloads route points and refreshes the route so the edited method
 * takes effect.
 */
package com.evtevan.navigation.ian.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.evtevan.navigation.R;
import com.evtevan.navigation.ian.NavigationActivity;
import com.evtevan.navigation.ian.controllers.navigation.NavigationMethod;
import com.evtevan.navigation.ian.controllers.navigation.RouteWaypointsNavigationMethod;
import com.evtevan.navigation.ian.controllers.navigation.routewaypoints.NavigationStartBeginningOfRoute;
import com.evtevan.navigation.ian.controllers.navigation.routewaypoints.NavigationStartClosest;
import com.evtevan.navigation.ian.controllers.navigation.routewaypoints.NavigationStartLocation;
import com.evtevan.navigation.ian.controllers.navigation.routewaypoints.NavigationStartNumber;
import com.evtevan.navigation.ian.track.NavigationController;
import com.evtevan.navigation.ian.track.LocationCallback;
import com.evtevan.navigation.objects.Route;
import com.evtevan.navigation.preferences.SettingsPreferences;

public class RouteSettingsSheet extends BottomSheetDialogFragment {

    /**
     * RouteSettingsSheetInjected.onCreate sets this to a SettingsPreferences for the host activity
     * before the base onCreate runs.
     */
    public SettingsPreferences sheetHelper;

    TextView titleView;

    Button closeButton;

    ImageButton motorbikeButton;

    ImageButton bicycleButton;

    ImageButton walkButton;

    SwitchCompat avoidHighwaysSwitch;

    SwitchCompat avoidTollroadsSwitch;

    SwitchCompat avoidDirtRoadsSwitch;

    SwitchCompat avoidTunnelsSwitch;

    SwitchCompat avoidFerriesSwitch;

    LinearLayout startPointLayout;

    TextView startPointValue;

    SwitchCompat trafficAwareSwitch;

    /**
     * Sends the swipe-down close through applyAndDismiss, so the settings are applied just as they
     * are with the close button. onSlide needs no action.
     */
    private BottomSheetBehavior.BottomSheetCallback behaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            // auto close bottomsheets on swipe down
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                applyAndDismiss();
            }
        }
    };

    /**
     * The three mode buttons share this listener, and the clicked view's id picks the mode. Any id
     * other than walk or bicycle means DRIVE, which here is the motorbike button. The button
     * highlight is updated before the mode is written to the navigation method.
     */
    private View.OnClickListener modeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            NavigationActivity activity = (NavigationActivity) getActivity();
            // The mode lives on the activity, so once the fragment is detached there is nothing to
            // change and the click is ignored.
            if (activity == null) return;

            switch (v.getId()) {
                case R.id.walk:
                    updateModeButtons(Route.Mode.WALK);
                    activity.navigationMethod.setMode(Route.Mode.WALK);
                    break;
                case R.id.bicycle:
                    updateModeButtons(Route.Mode.BIKE);
                    activity.navigationMethod.setMode(Route.Mode.BIKE);
                    break;
                default:
                    updateModeButtons(Route.Mode.DRIVE);
                    activity.navigationMethod.setMode(Route.Mode.DRIVE);
                    break;
            }
        }
    };

    /**
     * Handles the row picked in the start point dialog. Index 1 selects the route point closest to
     * a freshly requested location, and 2 opens the number picker. Index 0, and any index other
     * than 1 or 2, falls to the default branch and selects the start of the route. After each new
     * start location the map event handler gets the method again and the label is refreshed.
     */
    private void onStartLocationChosen(int which, final DialogInterface dialog) {
        final NavigationActivity activity = (NavigationActivity) getActivity();
        switch (which) {
            // beginning
            default:
                ((RouteWaypointsNavigationMethod) activity.navigationMethod).setStartLocation(new NavigationStartBeginningOfRoute());
                activity.mapEventHandler.setNavigationMethod(activity.navigationMethod);
                updateStartPointText(((RouteWaypointsNavigationMethod) activity.navigationMethod).getStartLocation());
                dialog.dismiss();
                break;

            // closest
            case 1:
                // The choice dialog stays open until a location arrives. The closest point is
                // worked out from the method's route points and that location when the callback
                // runs.
                activity.locationProvider.requestLocation(new LocationCallback() {
                    @Override
                    public void onLocation(Location location) {
                        NavigationMethod navigationMethod;
                        ((RouteWaypointsNavigationMethod) (navigationMethod = activity.navigationMethod)).setStartLocation(new NavigationStartClosest(navigationMethod.getRoutePoints(), location));
                        activity.mapEventHandler.setNavigationMethod(activity.navigationMethod);
                        updateStartPointText(((RouteWaypointsNavigationMethod) activity.navigationMethod).getStartLocation());
                        dialog.dismiss();
                    }
                });
                break;

            // number
            case 2:
                // The choice dialog is closed first. The start location is set later, and only if
                // the number picker is confirmed.
                dialog.dismiss();
                showNumberPicker();
                break;
        }
    }

    /**
     * Applies the edited settings and closes the sheet. If there is no live NavigationActivity
     * with a navigation method, it only dismisses. Otherwise it resets the location provider,
     * updates pedestrian features, reloads route points, runs setupMethod if the method is not set
     * up yet, and then refreshes the route.
     */
    private void applyAndDismiss() {
        if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof NavigationActivity && ((NavigationActivity) getActivity()).navigationMethod != null) {
            final NavigationActivity activity = (NavigationActivity) getActivity();
            // This is read before the provider reset and the route reload, so it reflects whether
            // navigation was active when the sheet was closed. Any controller state other than
            // STOPPED counts as running.
            boolean wasRunning = false;

            // cache state
            if (activity.navigationController.getState() != NavigationController.ControllerState.STOPPED)
                wasRunning = true;

            // setup controller
            activity.locationProvider.reset();
            activity.updatePedestrianFeatures();
            activity.loadRoutePoints();

            // A method that is already set up is not set up again when the sheet is closed more
            // than once.
            if (activity.navigationMethod.isSetup() == false)
                activity.navigationMethod.setupMethod(activity);

            // restore state
            activity.refreshRoute(wasRunning, true);
            // The method is pushed to the view model only when navigation was running. An
            // exception there is printed and does not stop the dismiss.
            if (wasRunning) {
                // if we were running, update
                try {
                    activity.navigationViewModel.setMethod(activity.navigationMethod);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // close
            dismiss();
        }
        else {
            dismiss();
        }
    }

    // the content from the xml layout will appear
    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        // The layout is inflated here rather than in onCreateView. The content view's parent is
        // the sheet container, and its CoordinatorLayout params hold the BottomSheetBehavior.
        final View contentView = View.inflate(getContext(), R.layout.bottom_sheet_ian_routesettings, null);
        dialog.setContentView(contentView);

        final CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams()).getBehavior();

        if (behavior != null && behavior instanceof BottomSheetBehavior) {

            ((BottomSheetBehavior) behavior).setBottomSheetCallback(behaviorCallback);

            // wait for open
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(

                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {

                            // The listener removes itself on its first call, so the peek height is
                            // adjusted once, after the content is first measured. The peek height
                            // is only ever raised. For example, 900 px of content with a 600 px
                            // peek opens at 900 px, while 400 px of content keeps the 600 px peek.
                            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            int height = contentView.getMeasuredHeight();
                            if (((BottomSheetBehavior) behavior).getPeekHeight() < height) {
                                // set height
                                ((BottomSheetBehavior) behavior).setPeekHeight(height);
                            }
                        }
                    });
        }

        if (getActivity() != null && !getActivity().isFinishing()) {
            final NavigationActivity activity = (NavigationActivity) getActivity();

            // With no navigation method there is nothing to edit, and applyAndDismiss takes its
            // plain dismiss branch.
            if (activity.navigationMethod == null) {
                applyAndDismiss();
                return;
            }

            titleView = (TextView) contentView.findViewById(R.id.routeNavOptionsTitle);
            titleView.setText(getString(R.string.ian_settings_route, activity.navigationMethod.getName()));

            // mode buttons
            motorbikeButton = (ImageButton) contentView.findViewById(R.id.motorbike);
            bicycleButton = (ImageButton) contentView.findViewById(R.id.bicycle);
            walkButton = (ImageButton) contentView.findViewById(R.id.walk);
            motorbikeButton.setOnClickListener(modeClickListener);
            bicycleButton.setOnClickListener(modeClickListener);
            walkButton.setOnClickListener(modeClickListener);
            updateModeButtons(activity.navigationMethod.getMode());

            // avoids
            avoidHighwaysSwitch = (SwitchCompat) contentView.findViewById(R.id.avoidHighways);
            // Each avoid switch starts from the method's current flag and writes its checked state
            // back on every click. That way the method already holds all edits when
            // applyAndDismiss runs.
            avoidHighwaysSwitch.setChecked(activity.navigationMethod.getAvoidHighways());
            avoidHighwaysSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigationActivity activity = (NavigationActivity) getActivity();
                    if (activity != null)
                        activity.navigationMethod.setAvoidHighways(((SwitchCompat) v).isChecked());
                }
            });
            avoidTollroadsSwitch = (SwitchCompat) contentView.findViewById(R.id.avoidTollroads);
            avoidTollroadsSwitch.setChecked(activity.navigationMethod.getAvoidTollroads());
            avoidTollroadsSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigationActivity activity = (NavigationActivity) getActivity();
                    if (activity != null)
                        activity.navigationMethod.setAvoidTollroads(((SwitchCompat) v).isChecked());
                }
            });
            avoidDirtRoadsSwitch = (SwitchCompat) contentView.findViewById(R.id.avoidDirtRoads);
            avoidDirtRoadsSwitch.setChecked(activity.navigationMethod.getAvoidDirtRoads());
            avoidDirtRoadsSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigationActivity activity = (NavigationActivity) getActivity();
                    if (activity != null)
                        activity.navigationMethod.setAvoidDirtRoads(((SwitchCompat) v).isChecked());
                }
            });
            avoidTunnelsSwitch = (SwitchCompat) contentView.findViewById(R.id.avoidTunnels);
            avoidTunnelsSwitch.setChecked(activity.navigationMethod.getAvoidTunnels());
            avoidTunnelsSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigationActivity activity = (NavigationActivity) getActivity();
                    if (activity != null)
                        activity.navigationMethod.setAvoidTunnels(((SwitchCompat) v).isChecked());
                }
            });
            avoidFerriesSwitch = (SwitchCompat) contentView.findViewById(R.id.avoidFerries);
            avoidFerriesSwitch.setChecked(activity.navigationMethod.getAvoidFerries());
            avoidFerriesSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigationActivity activity = (NavigationActivity) getActivity();
                    if (activity != null)
                        activity.navigationMethod.setAvoidFerries(((SwitchCompat) v).isChecked());
                }
            });

            // mode start
            startPointLayout = (LinearLayout) contentView.findViewById(R.id.startPoint);
            startPointValue = (TextView) contentView.findViewById(R.id.startPointValue);
            // STATE is selectable
            if (activity.navigationMethod instanceof RouteWaypointsNavigationMethod && activity.navigationController.getState() == NavigationController.ControllerState.STOPPED) {
                startPointLayout.setVisibility(View.VISIBLE);
                updateStartPointText(((RouteWaypointsNavigationMethod) activity.navigationMethod).getStartLocation());
                startPointLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            NavigationActivity activity = (NavigationActivity) getContext();

                            // The type of the current start location picks the preselected row. A
                            // type that matches none of the three leaves row 0 selected.
                            int defaultItem = 0;

                            // desc
                            CharSequence[] choices = new CharSequence[3];
                            choices[0] = getString(R.string.ian_navigation_start_beginning);
                            choices[1] = getString(R.string.ian_navigation_start_closest);
                            choices[2] = getString(R.string.ian_navigation_start_number);

                            // current
                            if (((RouteWaypointsNavigationMethod) activity.navigationMethod).getStartLocation() instanceof NavigationStartBeginningOfRoute)
                                defaultItem = 0;
                            else if (((RouteWaypointsNavigationMethod) activity.navigationMethod).getStartLocation() instanceof NavigationStartClosest)
                                defaultItem = 1;
                            else if (((RouteWaypointsNavigationMethod) activity.navigationMethod).getStartLocation() instanceof NavigationStartNumber)
                                defaultItem = 2;

                            // Cancel only closes this dialog and leaves the start location
                            // unchanged.
                            new AlertDialog.Builder(activity)
                                    .setTitle(R.string.ian_navigation_start_title)
                                    .setSingleChoiceItems(choices, defaultItem,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    onStartLocationChosen(which, dialog);
                                                }
                                            }).setNegativeButton(R.string.cancel, null)
                                    .show();
                        }
                    }
                });
            }
            else {
                startPointLayout.setVisibility(View.GONE);
            }

            // traffic aware
            trafficAwareSwitch = (SwitchCompat) contentView.findViewById(R.id.trafficAwareRouting);
            // Works like the avoid switches: it starts from the method's flag and writes each
            // click back.
            trafficAwareSwitch.setChecked(activity.navigationMethod.isTrafficAwareRouting());
            trafficAwareSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigationActivity activity = (NavigationActivity) getActivity();
                    if (activity != null)
                        activity.navigationMethod.setTrafficAwareRouting(((SwitchCompat) v).isChecked());
                }
            });

            // close button
            closeButton = (Button) contentView.findViewById(R.id.close);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyAndDismiss();
                }
            });
        }
        else {
            // If the activity is gone or finishing, no views are wired and the sheet closes at
            // once.
            applyAndDismiss();
        }
    }

    // dialog is canceled
    @Override
    public void onCancel(DialogInterface dialog) {
        // Applies the settings before the framework handles the cancel, as the close button does.
        applyAndDismiss();
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Lets the user pick a waypoint by its 1-based number, from 1 up to the route point count, and
     * stores it 0-based. For example, choosing 3 stores index 2, which updateStartPointText shows
     * again as 3. RouteSettingsSheetInjected runs this method through UiThreadExecutor.runTask
     * with zero delay.
     */
    void showNumberPicker() {

        NavigationActivity activity = (NavigationActivity) getActivity();

        if (activity == null)
            return;

        int max = activity.navigationMethod.getRoutePoints().size();

        View view = getLayoutInflater().inflate(R.layout.dialog_numberpicker, null);
        final NumberPicker numberPicker = (NumberPicker) view.findViewById(R.id.numberPicker);
        view.findViewById(R.id.numberDescription).setVisibility(View.GONE);
        numberPicker.setMinValue(1);
        numberPicker.setMaxValue(max);
        numberPicker.setValue(1);

        // NumberPicker needs exactly max - min + 1 displayed values. Since min is 1 that is max,
        // so max 4 gives "1", "2", "3", "4".
        final String[] list = new String[max];
        for (int i=1; i<= max; i++) {
            list[i-1] = String.valueOf(i);
        }
        numberPicker.setDisplayedValues(list);
        // Wrapping is off, so scrolling past the last number does not lead back to 1.
        numberPicker.setWrapSelectorWheel(false);

        final NavigationActivity finalActivity = activity;
        new AlertDialog.Builder(activity)
            .setTitle(R.string.ian_navigation_start_number)
            .setView(view)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((RouteWaypointsNavigationMethod) finalActivity.navigationMethod).setStartLocation(new NavigationStartNumber(numberPicker.getValue()-1));
                    finalActivity.mapEventHandler.setNavigationMethod(finalActivity.navigationMethod);
                    updateStartPointText(((RouteWaypointsNavigationMethod) finalActivity.navigationMethod).getStartLocation());
                    dialog.dismiss();
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    /**
     * Marks exactly one mode button as selected. DRIVE, and any mode other than WALK or BIKE,
     * selects the motorbike button. RouteSettingsSheetInjected runs this through
     * UiThreadExecutor.runTask.
     */
    void updateModeButtons(Route.Mode mode) {
        switch (mode) {
            case WALK:
                motorbikeButton.setBackgroundResource(R.drawable.tab_unselected);
                bicycleButton.setBackgroundResource(R.drawable.tab_unselected);
                walkButton.setBackgroundResource(R.drawable.tab_selected);
                break;
            case BIKE:
                motorbikeButton.setBackgroundResource(R.drawable.tab_unselected);
                bicycleButton.setBackgroundResource(R.drawable.tab_selected);
                walkButton.setBackgroundResource(R.drawable.tab_unselected);
                break;
            default:
                motorbikeButton.setBackgroundResource(R.drawable.tab_selected);
                bicycleButton.setBackgroundResource(R.drawable.tab_unselected);
                walkButton.setBackgroundResource(R.drawable.tab_unselected);
                break;
        }
    }

    /**
     * Sets the start point label from the type of the location. The number case appends the
     * 1-based number right after the label text, so index 4 shows the label followed by 5. A null
     * location or any other type leaves the text unchanged.
     */
    void updateStartPointText(NavigationStartLocation location) {
        if (location instanceof NavigationStartBeginningOfRoute)
            startPointValue.setText(R.string.ian_navigation_start_beginning);

        else if (location instanceof NavigationStartClosest)
            startPointValue.setText(R.string.ian_navigation_start_closest);

        else if (location instanceof NavigationStartNumber)
            startPointValue.setText(getString(R.string.ian_navigation_start_number) + String.valueOf((location.getIndex() + 1)));

    }

}
