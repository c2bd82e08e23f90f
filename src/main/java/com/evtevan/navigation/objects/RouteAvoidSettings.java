/*
 * Holds five boxed flags, named in JSON as motorway, tollroad, dirtRoad, boatFerry and tunnel,
 * that mark which road kinds a route avoids. equals and hashCode apply Boolean.equals and
 * Boolean.hashCode to each flag in one fixed order, so two instances match only when all five
 * flags agree.
 */
package com.evtevan.navigation.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RouteAvoidSettings {
    /**
     * avoidHighways and avoidTollroads default to false like the other flags;
     * equals, hashCode and Route.toContentValues need all five flags non-null.
     */
    @JsonProperty("motorway") Boolean avoidHighways = false;
    @JsonProperty("tollroad") Boolean avoidTollroads = false;
    @JsonProperty("dirtRoad") Boolean avoidDirtRoads = false;
    @JsonProperty("boatFerry") Boolean avoidFerries = false;
    @JsonProperty("tunnel") Boolean avoidTunnels = false;

    public RouteAvoidSettings() {

    }

    /**
     * Calls equals on this instance's flags, so a null flag here throws NullPointerException,
     * while a null flag on the other instance just compares unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RouteAvoidSettings that = (RouteAvoidSettings) o;

        if (!avoidHighways.equals(that.avoidHighways)) return false;
        if (!avoidTollroads.equals(that.avoidTollroads)) return false;
        if (!avoidDirtRoads.equals(that.avoidDirtRoads)) return false;
        if (!avoidFerries.equals(that.avoidFerries)) return false;
        return avoidTunnels.equals(that.avoidTunnels);

    }

    public Boolean getAvoidDirtRoads() {
        return avoidDirtRoads;
    }

    public Boolean getAvoidFerries() {
        return avoidFerries;
    }

    public Boolean getAvoidHighways() {
        return avoidHighways;
    }

    public Boolean getAvoidTollroads() {
        return avoidTollroads;
    }

    public Boolean getAvoidTunnels() {
        return avoidTunnels;
    }

    /**
     * Boolean.hashCode gives 1231 for true and 1237 for false, and these are combined with the
     * multiplier 31; all five flags false hashes to 1180475285.
     */
    @Override
    public int hashCode() {
        int result = avoidHighways.hashCode();
        result = 31 * result + avoidTollroads.hashCode();
        result = 31 * result + avoidDirtRoads.hashCode();
        result = 31 * result + avoidFerries.hashCode();
        result = 31 * result + avoidTunnels.hashCode();
        return result;
    }

    /**
     * Callers must pass non-null values here and to the other setters, for the reason given above
     * the fields.
     */
    public void setAvoidDirtRoads(Boolean avoidDirtRoads) {
        this.avoidDirtRoads = avoidDirtRoads;
    }

    public void setAvoidFerries(Boolean avoidFerries) {
        this.avoidFerries = avoidFerries;
    }

    public void setAvoidHighways(Boolean avoidHighways) {
        this.avoidHighways = avoidHighways;
    }

    public void setAvoidTollroads(Boolean avoidTollroads) {
        this.avoidTollroads = avoidTollroads;
    }

    public void setAvoidTunnels(Boolean avoidTunnels) {
        this.avoidTunnels = avoidTunnels;
    }

    @Override
    public String toString() {
        return "RouteAvoidSettings{" +
                "avoidHighways=" + avoidHighways +
                ", avoidTollroads=" + avoidTollroads +
                ", avoidDirtRoads=" + avoidDirtRoads +
                ", avoidFerries=" + avoidFerries +
                ", avoidTunnels=" + avoidTunnels +
                '}';
    }
}
