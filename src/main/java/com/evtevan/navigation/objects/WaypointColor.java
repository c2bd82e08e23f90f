/*
 * Colours a waypoint can have. Each constant maps to a lowercase name in JSON through
 * @JsonProperty, to the same lowercase text through getAsString, and to an Android colour resource
 * through getColorResource. Database rows use the constant name instead.
 */
package com.evtevan.navigation.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.evtevan.navigation.R;

public enum WaypointColor
{
    @JsonProperty("blue")
    BLUE,

    @JsonProperty("yellow")
    YELLOW,

    @JsonProperty("green")
    GREEN,

    @JsonProperty("red")
    RED,

    @JsonProperty("rose")
    ROSE;

    /**
     * Returns the same text as the constant's JSON name, for example ROSE gives "rose". BLUE
     * shares its branch with default.
     */
    public String getAsString()
    {
        switch (this)
        {
            case ROSE:
                return "rose";
            case YELLOW:
                return "yellow";
            case RED:
                return "red";
            case GREEN:
                return "green";
            case BLUE:
            default:
                return "blue";
        }
    }

    /**
     * Returns the colour resource ID for each constant; BLUE shares its branch with default, so
     * blue is also the fallback.
     */
    public int getColorResource()
    {
        switch (this)
        {
            case ROSE:
                return R.color.waypointColorRose;
            case YELLOW:
                return R.color.waypointColorYellow;
            case RED:
                return R.color.waypointColorRed;
            case GREEN:
                return R.color.waypointColorGreen;
            case BLUE:
            default:
                return R.color.waypointColorBlue;
        }
    }
}
