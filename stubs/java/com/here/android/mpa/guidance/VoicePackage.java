// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): a voice offered by the catalogue.
package com.here.android.mpa.guidance;

public class VoicePackage {
    public enum Gender { MALE, FEMALE }

    private final long id;
    private final String marcCode;
    private final String localizedLanguage;
    private final Gender gender;
    private final boolean tts;

    VoicePackage(long id, String marcCode, String localizedLanguage, Gender gender, boolean tts) {
        this.id = id;
        this.marcCode = marcCode;
        this.localizedLanguage = localizedLanguage;
        this.gender = gender;
        this.tts = tts;
    }

    public long getId() {
        return id;
    }

    /** Three-letter MARC language code, e.g. "dut". */
    public String getMarcCode() {
        return marcCode;
    }

    public String getLocalizedLanguage() {
        return localizedLanguage;
    }

    public Gender getGender() {
        return gender;
    }

    /** True for a text-to-speech voice, false for recorded prompts. */
    public boolean isTts() {
        return tts;
    }
}
