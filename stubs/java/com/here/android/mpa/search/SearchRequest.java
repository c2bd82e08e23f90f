// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): a text search over the stand-in's
// places. A place matches when every word of the query occurs in its name, category words or address;
// matches come nearest first from the search centre (by name without one).
package com.here.android.mpa.search;

import android.os.Handler;
import android.os.Looper;

import com.here.android.mpa.common.GeoCoordinate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class SearchRequest {
    private final String[] words;
    private GeoCoordinate searchCenter;
    private int collectionSize = 20;

    /** @throws IllegalArgumentException for an empty query */
    public SearchRequest(String query) {
        if (query == null || query.trim().isEmpty()) {
            throw new IllegalArgumentException("empty search query");
        }
        words = query.trim().toLowerCase(Locale.ROOT).split("\\s+");
    }

    public SearchRequest setSearchCenter(GeoCoordinate center) {
        searchCenter = center;
        return this;
    }

    public SearchRequest setCollectionSize(int size) {
        collectionSize = size;
        return this;
    }

    /** The stand-in's places have one language, so the locale is not kept. */
    public SearchRequest setLocale(Locale locale) {
        return this;
    }

    /** Answers on the main looper. */
    public ErrorCode execute(final ResultListener<DiscoveryResultPage> listener) {
        final List<PlaceLink> found = new ArrayList<>();
        for (Places.Place place : Places.all()) {
            boolean all = true;
            for (String word : words) {
                all &= place.searchText.contains(word);
            }
            if (all) {
                found.add(new PlaceLink(place, searchCenter != null ? searchCenter.distanceTo(place.position) : 0));
            }
        }
        Collections.sort(found, new Comparator<PlaceLink>() {
            @Override
            public int compare(PlaceLink a, PlaceLink b) {
                int byDistance = Double.compare(a.getDistance(), b.getDistance());
                return byDistance != 0 ? byDistance : a.getTitle().compareToIgnoreCase(b.getTitle());
            }
        });
        final List<PlaceLink> page = found.subList(0, Math.min(collectionSize, found.size()));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCompleted(new DiscoveryResultPage(page), ErrorCode.NONE);
            }
        });
        return ErrorCode.NONE;
    }
}
