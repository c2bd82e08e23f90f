/*
 * Shows a bottom sheet about one traffic event. It holds an icon, the capitalized event text, the
 * affected streets, whether the event lies on a given route, when it started or starts, and when
 * it was last updated. The caller sets the event and route through setTrafficEvent and setRoute
 * before the dialog is built, because setupDialog reads them once while filling the views. The
 * public static helpers turn an event into a bitmap or display string and return null for a null
 * event. With no event set, the content views keep their layout defaults and only the close button
 * acts.
 */
package com.evtevan.navigation.ian.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.mapping.TrafficEvent;
import com.here.android.mpa.routing.Route;
import com.evtevan.navigation.R;

import java.text.DateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TrafficEventSheet extends BottomSheetDialogFragment {

    /**
     * Both stay null until their setters are called. setupDialog treats a null event as nothing to
     * show and a null route as off route.
     */
    private TrafficEvent trafficEvent = null;
    private Route route = null;

    Button closeButton;

    ImageView trafficIconView;

    TextView titleView;

    TextView roadsView;

    TextView onRouteView;

    TextView descriptionView;

    TextView updatedView;

    /**
     * Closes the sheet when it is swiped to hidden. onSlide needs no action.
     */
    private BottomSheetBehavior.BottomSheetCallback behaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            // auto close bottomsheets on swipe down
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismissSheet();
            }
        }
    };

    public TrafficEventSheet() {} // Required empty public constructor

    /**
     * Converts density-independent pixels to screen pixels using the display metrics, rounded to
     * the nearest whole pixel. Without a context it assumes a factor of 2, so 40 dp becomes 80 px.
     */
    private static int dpToPx(Context context, final int dp) {
        if (context == null) {
            return dp * 2;
        }
        else {
            return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
        }
    }

    private void dismissSheet() {
        dismiss();
    }

    /**
     * Returns the off-route icon as a bitmap. SVG images are rendered into a 40 dp square, and
     * other images come out at their own size. A null event or a missing icon gives null.
     */
    public static Bitmap getOffRouteIcon(Context context, TrafficEvent event) {
        if (event != null && event.getIconOffRoute() != null) {
            int px = dpToPx(context, 40);
            if (event.getIconOffRoute().getType() == Image.Type.SVG) {
                return event.getIconOffRoute().getBitmap(px, px);
            }
            else {
                return event.getIconOffRoute().getBitmap();
            }
        }
        return null;
    }

    /**
     * Works like getOffRouteIcon, but for the on-route icon.
     */
    public static Bitmap getOnRouteIcon(Context context, TrafficEvent event) {
        if (event != null && event.getIconOnRoute() != null) {
            int px = dpToPx(context, 40);
            if (event.getIconOnRoute().getType() == Image.Type.SVG) {
                return event.getIconOnRoute().getBitmap(px, px);
            }
            else {
                return event.getIconOnRoute().getBitmap();
            }
        }
        return null;
    }

    /**
     * Joins the trimmed street names with ", ", except before the last name, which gets " & ". For
     * A, B, C, the checks against i+2 and then i+1 give "A, B & C". One street gives just its
     * name, and an event with no streets gives null.
     */
    public static String formatAffectedStreets(TrafficEvent event) {
        if (event != null && event.getAffectedStreets().size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i=0; i< event.getAffectedStreets().size(); i++) {
                String street = event.getAffectedStreets().get(i);
                sb.append(street.trim());

                int next = i+2;
                if (next < event.getAffectedStreets().size()) {
                    sb.append(", ");
                }
                else {
                    next = i+1;
                    if (next < event.getAffectedStreets().size()) {
                        sb.append(" & ");
                    }
                }
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * A past activation uses the started text. Within the last 24 hours it shows a relative time
     * with minute resolution, and older ones show a medium date with a short time in the default
     * locale. A future activation uses the starts text with the default date-time format. A null
     * event or context gives null.
     */
    public static String formatActivationTime(Context context, TrafficEvent event) {
        if (event != null && context != null) {
            if (System.currentTimeMillis() > event.getActivationDate().getTime()) {
                return context.getString(R.string.traffic_started,
                        ((event.getActivationDate().getTime() > System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1))
                                ? DateUtils.getRelativeTimeSpanString(event.getActivationDate().getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString()
                                : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault()).format(event.getActivationDate()))
                );
            }
            else {
                return context.getString(R.string.traffic_starts, DateFormat.getDateTimeInstance().format(event.getActivationDate()));
            }
        }
        return null;
    }

    /**
     * Formats the last update as a time relative to now, with minute resolution and numeric dates
     * where a date is shown.
     */
    public static String formatUpdateTime(TrafficEvent event) {
        if (event != null) {
            return DateUtils.getRelativeTimeSpanString(event.getUpdateDate().getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_NUMERIC_DATE).toString();
        }
        return null;
    }

    /**
     * Both icon helpers report whether the event has that icon, so setupDialog can fall back to
     * the other one.
     */
    private boolean showOffRouteIcon() {
        if (trafficEvent != null && trafficEvent.getIconOffRoute() != null) {
            trafficIconView.setImageBitmap(getOffRouteIcon(getContext(), trafficEvent));
            return true;
        }
        return false;
    }

    private boolean showOnRouteIcon() {
        if (trafficEvent != null && trafficEvent.getIconOnRoute() != null) {
            trafficIconView.setImageBitmap(getOnRouteIcon(getContext(), trafficEvent));
            return true;
        }
        return false;
    }

    // the content from the xml layout will appear
    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {

        super.setupDialog(dialog, style);

        final View contentView = View.inflate(getContext(), R.layout.bottom_sheet_trafficevent, null);
        dialog.setContentView(contentView);

        final CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams()).getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(behaviorCallback);

            // wait for open
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(

                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {

                            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            int height = contentView.getMeasuredHeight();

                            if (((BottomSheetBehavior) behavior).getPeekHeight() < height) {
                                // set height
                                ((BottomSheetBehavior) behavior).setPeekHeight(height);
                            }
                        }
                    });
        }

        // An event counts as on route only when both an event and a route are set.
        boolean onRoute = false;

        if (this.trafficEvent != null && this.route != null) {
            onRoute = this.trafficEvent.isOnRoute(this.route);
        }

        trafficIconView = (ImageView) contentView.findViewById(R.id.trafficIcon);
        if (this.trafficEvent != null) {
            // The icon that matches the on-route state is tried first, and the other one serves as
            // the fallback.
            if (onRoute == true) {
                if (!showOnRouteIcon()) {
                    // fallback
                    showOffRouteIcon();
                }
            }
            else {
                if (!showOffRouteIcon()) {
                    // fallback
                    showOnRouteIcon();
                }
            }
        }

        titleView = (TextView) contentView.findViewById(R.id.trafficTitle);
        if (this.trafficEvent != null) {
            // Spring's StringUtils.capitalize upper-cases only the first character.
            titleView.setText(org.springframework.util.StringUtils.capitalize(trafficEvent.getEventText()));
        }

        roadsView = (TextView) contentView.findViewById(R.id.trafficRoads);
        // When there are no affected streets, the streets line keeps the visibility set in the
        // layout.
        if (this.trafficEvent != null && this.trafficEvent.getAffectedStreets().size() > 0) {
            roadsView.setText(formatAffectedStreets(this.trafficEvent));
            roadsView.setVisibility(View.VISIBLE);
        }

        onRouteView = (TextView) contentView.findViewById(R.id.trafficOnRoute);
        if (this.trafficEvent != null && onRoute == true) {
            onRouteView.setVisibility(View.VISIBLE);
        }

        descriptionView = (TextView) contentView.findViewById(R.id.trafficText);
        if (this.trafficEvent != null) {
            String description = formatActivationTime(getContext(), this.trafficEvent);
            descriptionView.setText(description);
            descriptionView.setVisibility(View.VISIBLE);
        }

        updatedView = (TextView) contentView.findViewById(R.id.trafficUpdated);
        if (this.trafficEvent != null) {
            updatedView.setText(getString(R.string.traffic_updated, formatUpdateTime(this.trafficEvent)));
            updatedView.setVisibility(View.VISIBLE);
        }

        // close button
        closeButton = (Button) contentView.findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSheet();
            }
        });
    }

    // dialog is canceled
    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling only dismisses, since this sheet has no settings to apply.
        dismissSheet();
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    /**
     * This has an effect on the content only if called before setupDialog runs.
     */
    public void setTrafficEvent(TrafficEvent trafficEvent) {
        this.trafficEvent = trafficEvent;
    }
}
