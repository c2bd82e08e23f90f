/*
 * Feeds SearchResult entries to a list, building each row through SearchResultItemView. Each row
 * is bound with its position, the distance converter and the showDistance flag. sortResults
 * reorders the held items in place.
 */
package com.evtevan.navigation.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.evtevan.navigation.util.DistanceConverter;

import java.util.Collections;
import java.util.Comparator;

public class SearchResultAdapter extends ArrayAdapter<SearchResult> {

    private Context context;
    private DistanceConverter distanceFormatter;
    private boolean showDistance;

    public SearchResultAdapter(Context context, DistanceConverter formatter) {
        // Resource 0 is never inflated, because getView builds its rows itself.
        super(context, 0);
        this.showDistance = true;
        this.context = context;
        this.distanceFormatter = formatter;
    }

    public void setShowDistance(boolean value) {
        this.showDistance = value;
    }

    /**
     * The comparator ranks a nearer place and a newer history item as greater, and reverseOrder
     * flips that, so places come nearest first and history newest first. For example, places at
     * 500 and 200 end up ordered 200, 500. A place and a history item compare as 0.
     */
    public void sortResults() {
        super.sort(Collections.reverseOrder(new Comparator<SearchResult>() {
            @Override
            public int compare(SearchResult lhs, SearchResult rhs) {
                int toReturn = 0;
                if (lhs.getType() == SearchResult.ResultType.HERERESULT && rhs.getType() == SearchResult.ResultType.HERERESULT) {
                    if (lhs.getPlaceLink().getDistance() < rhs.getPlaceLink().getDistance()) {
                        toReturn = 1;
                    } else if (lhs.getPlaceLink().getDistance() > rhs.getPlaceLink().getDistance()) {
                        toReturn = -1;
                    } else {
                        toReturn = 0;
                    }
                } else if (lhs.getType() == SearchResult.ResultType.HISTORY && rhs.getType() == SearchResult.ResultType.HISTORY) {
                    if (lhs.getHistoryItem().getAdded() > rhs.getHistoryItem().getAdded()) {
                        toReturn = 1;
                    } else if (lhs.getHistoryItem().getAdded() < rhs.getHistoryItem().getAdded()) {
                        toReturn = -1;
                    }
                }
                return toReturn;
            }
        }));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchResultView resultItem;
        // A recycled row is cast back to SearchResultView and rebound rather than building a new
        // one.
        if (convertView == null) {
            resultItem = SearchResultItemView.create(this.context);
        } else {
            resultItem = (SearchResultView) convertView;
        }
        resultItem.bind(getItem(position), position, this.distanceFormatter, this.context, this.showDistance);
        return resultItem;
    }
}
