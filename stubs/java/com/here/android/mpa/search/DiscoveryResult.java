// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): one item of a search answer.
package com.here.android.mpa.search;

public class DiscoveryResult {
    public enum ResultType { PLACE }

    private final String title;
    private final String vicinity;
    private final ResultType resultType;

    DiscoveryResult(String title, String vicinity, ResultType resultType) {
        this.title = title;
        this.vicinity = vicinity;
        this.resultType = resultType;
    }

    public String getTitle() {
        return title;
    }

    /** Address lines separated by "<br/>". */
    public String getVicinity() {
        return vicinity;
    }

    public ResultType getResultType() {
        return resultType;
    }

    /** Null: the stand-in's places carry no icons. */
    public String getIconUrl() {
        return null;
    }
}
