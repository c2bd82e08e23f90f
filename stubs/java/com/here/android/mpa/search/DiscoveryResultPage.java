// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): the places a search found, in order.
package com.here.android.mpa.search;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryResultPage {
    private final List<PlaceLink> placeLinks;

    DiscoveryResultPage(List<PlaceLink> placeLinks) {
        this.placeLinks = new ArrayList<>(placeLinks);
    }

    /** All items; every item is a place, so item i is place link i. */
    public List<DiscoveryResult> getItems() {
        return new ArrayList<DiscoveryResult>(placeLinks);
    }

    public List<PlaceLink> getPlaceLinks() {
        return new ArrayList<>(placeLinks);
    }
}
