/*
 * Maps each explore category to Android resource IDs: an icon drawable, a display label and a
 * search query string. Each of the three static lookups switches on the value and throws
 * IllegalArgumentException for any value without a case. Callers must therefore pass only
 * categories that the chosen lookup supports.
 */
package com.evtevan.navigation.search;

import com.evtevan.navigation.R;

public enum ExploreCategory {
    /**
     * NONE has no case in any of the lookups, so passing it to any of them throws.
     */
    NONE,
    FUEL,
    PARKING,
    EATDRINK,
    ACCOMMODATION,
    SIGHTS,
    HOSPITAL,
    MAINTENANCE,
    /**
     * A value added here needs a case in each lookup below, or those lookups throw for it.
     */
    HISTORY;

    /**
     * Covers every value except NONE; a null argument throws NullPointerException, as any switch
     * on a null enum does.
     */
    public static int getIconResource(ExploreCategory e) {
        int drawable;
        switch (e) {
            case FUEL:
                drawable = R.drawable.ic_search_explore_fuel;
                break;
            case PARKING:
                drawable = R.drawable.ic_search_explore_parking;
                break;
            case EATDRINK:
                drawable = R.drawable.ic_search_explore_eatdrink;
                break;
            case ACCOMMODATION:
                drawable = R.drawable.ic_search_explore_accommodation;
                break;
            case SIGHTS:
                drawable = R.drawable.ic_search_explore_sights;
                break;
            case HOSPITAL:
                drawable = R.drawable.ic_search_explore_hospital;
                break;
            case MAINTENANCE:
                drawable = R.drawable.ic_search_explore_maintenance;
                break;
            case HISTORY:
                drawable = R.drawable.ic_search_explore_history;
                break;
            // Reached only by NONE, since every other value has a case above.
            default:
                throw new IllegalArgumentException("Drawable resource for " + e + " not found");
        }
        return drawable;
    }

    /**
     * Same coverage as getIconResource: every value except NONE.
     */
    public static int getLabelResource(ExploreCategory e) {
        int labelResource;
        switch (e) {
            case FUEL:
                labelResource = R.string.search_explore_fuel;
                break;
            case PARKING:
                labelResource = R.string.search_explore_parking;
                break;
            case EATDRINK:
                labelResource = R.string.search_explore_eatdrink;
                break;
            case ACCOMMODATION:
                labelResource = R.string.search_explore_accommodation;
                break;
            case SIGHTS:
                labelResource = R.string.search_explore_sights;
                break;
            case HOSPITAL:
                labelResource = R.string.search_explore_hospital;
                break;
            case MAINTENANCE:
                labelResource = R.string.search_explore_maintenance;
                break;
            case HISTORY:
                labelResource = R.string.search_explore_history;
                break;
            default:
                throw new IllegalArgumentException("Readable string resource for " + e + " not found");
        }
        return labelResource;
    }

    /**
     * Covers fewer values than the other two lookups: HISTORY has no search query case, so HISTORY
     * throws here as well as NONE.
     */
    public static int getSearchQueryResource(ExploreCategory e) {
        int searchQuery;
        switch (e) {
            case FUEL:
                searchQuery = R.string.search_query_fuel;
                break;
            case PARKING:
                searchQuery = R.string.search_query_parking;
                break;
            case EATDRINK:
                searchQuery = R.string.search_query_eatdrink;
                break;
            case ACCOMMODATION:
                searchQuery = R.string.search_query_accommodation;
                break;
            case SIGHTS:
                searchQuery = R.string.search_query_sights;
                break;
            case HOSPITAL:
                searchQuery = R.string.search_query_hospital;
                break;
            case MAINTENANCE:
                searchQuery = R.string.search_query_maintenance;
                break;
            // Reached by NONE and HISTORY.
            default:
                throw new IllegalArgumentException("Search string resource for " + e + " not found");
        }
        return searchQuery;
    }
}
