// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): one lane ahead. The stand-in has no
// lane data, so guidance reports none.
package com.here.android.mpa.guidance;

import java.util.EnumSet;

public class LaneInformation {
    public enum Direction {
        UNDEFINED, STRAIGHT, SLIGHTLY_RIGHT, RIGHT, SHARP_RIGHT, U_TURN_LEFT, SHARP_LEFT, LEFT, SLIGHTLY_LEFT,
        MERGE_RIGHT, MERGE_LEFT, MERGE_LANES, U_TURN_RIGHT, SECOND_RIGHT, SECOND_LEFT
    }

    public enum RecommendationState { RECOMMENDED, HIGHLY_RECOMMENDED }

    private final EnumSet<Direction> directions;
    private final RecommendationState recommendationState;

    public LaneInformation(EnumSet<Direction> directions, RecommendationState recommendationState) {
        this.directions = directions.isEmpty() ? EnumSet.noneOf(Direction.class) : EnumSet.copyOf(directions);
        this.recommendationState = recommendationState;
    }

    public EnumSet<Direction> getDirections() {
        return EnumSet.copyOf(directions);
    }

    public RecommendationState getRecommendationState() {
        return recommendationState;
    }
}
