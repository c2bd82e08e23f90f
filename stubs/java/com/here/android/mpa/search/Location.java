// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): a place found by reverse geocoding.
package com.here.android.mpa.search;

public class Location {
    private final Address address;

    Location(Address address) {
        this.address = address;
    }

    public Address getAddress() {
        return address;
    }
}
