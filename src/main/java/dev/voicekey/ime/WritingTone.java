/*
 * Lists the dictation writing tones, each with a stored id and a label string. The chosen tone is
 * kept under one preference key, and a missing or unrecognised stored id reads back as ORIGINAL.
 */
package dev.voicekey.ime;

import android.content.Context;
import android.content.SharedPreferences;

enum WritingTone {
    ORIGINAL("original", R.string.tone_original),
    GENTLE("gentle", R.string.tone_gentle),
    POLITE("polite", R.string.tone_polite),
    FORMAL("formal", R.string.tone_formal);

    final String id;
    final int label;
    WritingTone(String id, int label) { this.id = id; this.label = label; }

    static final String PREFERENCE = "dictationWritingTone";

    /**
     * A null or unknown id, such as "casual", matches no tone and returns ORIGINAL.
     */
    static WritingTone from(String id) {
        for (WritingTone tone : values()) if (tone.id.equals(id)) return tone;
        return ORIGINAL;
    }

    static WritingTone saved(SharedPreferences preferences) {
        return from(preferences.getString(PREFERENCE, ORIGINAL.id));
    }

    void save(SharedPreferences preferences) {
        preferences.edit().putString(PREFERENCE, id).apply();
    }

    /**
     * Labels follow declaration order, so labels[i] names values()[i] and a picker index maps
     * straight back to a tone.
     */
    static String[] labels(Context context) {
        WritingTone[] tones = values();
        String[] labels = new String[tones.length];
        for (int i=0; i<tones.length; i++) labels[i] = context.getString(tones[i].label);
        return labels;
    }
}
