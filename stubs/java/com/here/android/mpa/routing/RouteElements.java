// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): the elements of a route in order.
package com.here.android.mpa.routing;

import java.util.ArrayList;
import java.util.List;

public class RouteElements {
    private final List<RouteElement> elements;

    RouteElements(List<RouteElement> elements) {
        this.elements = new ArrayList<>(elements);
    }

    public List<RouteElement> getElements() {
        return new ArrayList<>(elements);
    }
}
