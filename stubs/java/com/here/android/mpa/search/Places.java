// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): the stand-in's place data, the file
// places.txt next to this class (name | category words | street | city | country | latitude |
// longitude).
package com.here.android.mpa.search;

import com.here.android.mpa.common.DataFile;
import com.here.android.mpa.common.GeoCoordinate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Places {
    static final class Place {
        final String name;
        final Address address;
        final GeoCoordinate position;
        final String searchText;

        Place(String[] f) {
            name = f[0];
            address = new Address(f[2], f[3], f[4]);
            position = new GeoCoordinate(Double.parseDouble(f[5]), Double.parseDouble(f[6]));
            searchText = (name + " " + f[1] + " " + address.getText()).toLowerCase(Locale.ROOT);
        }
    }

    private static List<Place> places;

    private Places() {
    }

    static synchronized List<Place> all() {
        if (places == null) {
            places = new ArrayList<>();
            for (String[] f : DataFile.read(Places.class, "places.txt")) {
                places.add(new Place(f));
            }
        }
        return places;
    }
}
