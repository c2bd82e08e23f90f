// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): a postal address.
package com.here.android.mpa.search;

public class Address {
    private final String street;
    private final String city;
    private final String countryName;

    Address(String street, String city, String countryName) {
        this.street = street;
        this.city = city;
        this.countryName = countryName;
    }

    public String getStreet() {
        return street;
    }

    public String getCity() {
        return city;
    }

    /** The address lines joined by newlines. */
    public String getText() {
        return street + "\n" + city + "\n" + countryName;
    }
}
