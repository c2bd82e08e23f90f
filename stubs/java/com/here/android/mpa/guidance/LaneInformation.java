// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): one lane ahead. The stand-in has no
// lane data, so guidance reports none.
package com.here.android.mpa.guidance;

import java.util.EnumSet;

public abstract class LaneInformation {
    public enum Direction {
        UNDEFINED, STRAIGHT, SLIGHTLY_RIGHT, RIGHT, SHARP_RIGHT, U_TURN_LEFT, SHARP_LEFT, LEFT, SLIGHTLY_LEFT,
        MERGE_RIGHT, MERGE_LEFT, MERGE_LANES, U_TURN_RIGHT, SECOND_RIGHT, SECOND_LEFT
    }

    public enum RecommendationState { RECOMMENDED, HIGHLY_RECOMMENDED }

    public abstract EnumSet<Direction> getDirections();

    public abstract RecommendationState getRecommendationState();
}
