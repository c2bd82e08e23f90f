/*
 * Wraps one search list entry, which is either a HERE SDK place held as a DiscoveryResult and
 * PlaceLink, or a history item. type tells which fields are set, and the others stay null.
 */
package com.evtevan.navigation.search;

import com.here.android.mpa.search.DiscoveryResult;
import com.here.android.mpa.search.PlaceLink;
import com.evtevan.navigation.objects.HistoryItem;

public class SearchResult {

    public enum ResultType {
        HERERESULT, HISTORY;
    }

    private DiscoveryResult discoveryResult;
    private PlaceLink placeLink;
    private HistoryItem historyItem;
    private ResultType type;

    /**
     * Leaves type null, so no branch of the sort comparator or of bind matches it.
     */
    public SearchResult() {
    }

    public HistoryItem getHistoryItem() {
        return this.historyItem;
    }

    public PlaceLink getPlaceLink() {
        return this.placeLink;
    }

    public DiscoveryResult getDiscoveryResult() {
        return this.discoveryResult;
    }

    public ResultType getType() {
        return this.type;
    }

    public SearchResult(HistoryItem item) {
        this.type = ResultType.HISTORY;
        this.historyItem = item;
    }

    public SearchResult(DiscoveryResult discoveryResult, PlaceLink placeLink) {
        this.type = ResultType.HERERESULT;
        this.discoveryResult = discoveryResult;
        this.placeLink = placeLink;
    }
}
