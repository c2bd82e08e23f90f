// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): lets the app take over voice prompts.
package com.here.android.mpa.guidance;

public interface AudioPlayerDelegate {
    /** True when the app plays the files itself. */
    boolean playFiles(String[] files);

    /** True when the app speaks the text itself. */
    boolean playText(String text);
}
