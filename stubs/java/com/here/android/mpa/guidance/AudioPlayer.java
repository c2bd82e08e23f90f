// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): the guidance voice output. The
// stand-in makes no sound: a prompt the delegate does not take "plays" for a time that grows with its
// length, and the audio feedback listeners hear its start and end.
package com.here.android.mpa.guidance;

import android.os.Handler;
import android.os.Looper;

public class AudioPlayer {
    interface Feedback {
        void onAudioStart();

        void onAudioEnd();
    }

    private static final long MILLIS_PER_CHARACTER = 60;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Feedback feedback;
    private float volume = 1f;
    private AudioPlayerDelegate delegate;
    private boolean playing;

    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            if (playing) {
                playing = false;
                feedback.onAudioEnd();
            }
        }
    };

    AudioPlayer(Feedback feedback) {
        this.feedback = feedback;
    }

    public void setVolume(float volume) {
        this.volume = Math.max(0f, volume);
    }

    public float getVolume() {
        return volume;
    }

    /** The stand-in makes no sound, so the stream is not used. */
    public void setStreamId(int streamId) {
    }

    public void setDelegate(AudioPlayerDelegate delegate) {
        this.delegate = delegate;
    }

    /** Ends the prompt being played. */
    public void stop() {
        handler.removeCallbacks(end);
        end.run();
    }

    void playText(String text) {
        if (delegate != null && delegate.playText(text)) {
            return;
        }
        if (volume <= 0f) {
            return;
        }
        stop();
        playing = true;
        feedback.onAudioStart();
        handler.postDelayed(end, text.length() * MILLIS_PER_CHARACTER);
    }
}
