/*
 * Fills one search row from a SearchResult. A subclass assigns the child views after inflation.
 * bind runs on each getView call, on a new or a recycled view, so every element it shows is set
 * again for each item.
 */
package com.evtevan.navigation.search;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evtevan.navigation.R;
import com.evtevan.navigation.settings.DistanceUnit;
import com.evtevan.navigation.util.DistanceConverter;
import com.evtevan.navigation.util.GlideRequestManagers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Displays a search result view.
 * It either shows the distance & icon, or a date and address, depending on it's type
 */
class SearchResultView extends LinearLayout {

    /**
     * Set by SearchResultItemView.onViewChanged, and null until that has run.
     */
    TextView titleView;

    TextView subtitleView;

    ImageView iconView;

    TextView distanceView;

    public SearchResultView(Context context) {
        super(context);
    }

    public void bind(SearchResult object, int position, DistanceConverter distanceFormatter, Context context, boolean showDistance) {
        // Even positions get the white background and odd ones the light one; position 3, for
        // example, is light.
        setBackgroundResource(position % 2 == 0 ? R.drawable.list_background_white : R.drawable.list_background_light);

        if (object.getType() == SearchResult.ResultType.HERERESULT) {
            // Visibility is reset on every bind because a recycled view may have been hidden by a
            // history row.
            iconView.setVisibility(View.VISIBLE);
            GlideRequestManagers.getRequestManager(context).load(object.getDiscoveryResult().getIconUrl()).into(iconView);
        } else if (object.getType() == SearchResult.ResultType.HISTORY) {
            iconView.setVisibility(View.GONE);
        }

        if (object.getType() == SearchResult.ResultType.HERERESULT) {
            titleView.setText(object.getDiscoveryResult().getTitle());
            // Any <br/> in the vicinity text is replaced with ", " so the address fits on one
            // line.
            subtitleView.setText(object.getDiscoveryResult().getVicinity().replace("<br/>", ", "));
        } else if (object.getType() == SearchResult.ResultType.HISTORY) {
            titleView.setText(object.getHistoryItem().getLine1());

            String date;
            // Items added in the last 7 days show a relative time to the nearest minute. Older
            // items show a medium date with a short time in the default locale.
            if (object.getHistoryItem().getAdded() > System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7L)) { //if added within the last week
                date = DateUtils.getRelativeTimeSpanString(object.getHistoryItem().getAdded(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            } else {
                date = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault()).format(object.getHistoryItem().getAdded());
            }

            // A bullet separates the date from the history item's second line.
            subtitleView.setText(date + " \u2022 " + object.getHistoryItem().getLine2());
        }
        if (object.getType() == SearchResult.ResultType.HERERESULT && showDistance) {
            // Below 1.0 the converter's value is scaled to the short unit and shown with the short
            // label: times 1000 for KILOMETERS, 5280 for MILES_FT and 1760 for any other unit. For
            // example, 0.4 in KILOMETERS shows as 400. %.0f rounds to a whole number, so 2.6 shows
            // as 3.
            double distance = distanceFormatter.toLongDistance(object.getPlaceLink().getDistance());
            String distanceStr;
            if (distance < 1.0D) {
                double multiplier;
                if (distanceFormatter.getDistanceUnit() == DistanceUnit.KILOMETERS) {
                    multiplier = 1000.0D;
                } else if (distanceFormatter.getDistanceUnit() == DistanceUnit.MILES_FT) {
                    multiplier = 5280.0D;
                } else {
                    multiplier = 1760.0D;
                }
                distance *= multiplier;
                distanceStr = String.format(Locale.getDefault(), "%.0f %s", new Object[]{distance, getContext().getString(distanceFormatter.getDistanceUnit().getShortLabelRes())});
            } else {
                distanceStr = String.format(Locale.getDefault(), "%.0f %s", new Object[]{distance, getContext().getString(distanceFormatter.getDistanceUnit().getLabelRes())});
            }
            distanceView.setVisibility(View.VISIBLE);
            distanceView.setText(distanceStr);
        } else {
            // Hidden for history rows, or when showDistance is false, so a recycled place row
            // doesn't keep its old distance.
            distanceView.setVisibility(View.GONE);
        }
    }
}
