package dev.voicekey.ime;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

// Looks up the Hanja candidates for a Hangul syllable in the bundled raw table,
// whose rows are the syllable, a tab and the candidates.
final class HanjaReadings {
    static String lookup(Context context, char character) {
        // Only precomposed syllables U+AC00 to U+D7A3 can have an entry.
        if (character < 0xAC00 || character > 0xD7A3) return "";
        try (
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.hanja),
                StandardCharsets.UTF_8
            ))
        ) {
            String row;
            // Every call rereads the table from the start, and the first matching row wins.
            while ((row = reader.readLine()) != null) {
                // Length above 2 requires at least one character after the tab.
                if (row.length() > 2 &&
                    row.charAt(0) == character &&
                    row.charAt(1) == '\t') {
                    return row.substring(2);
                }
            }
        } catch (IOException failure) {
            Log.w("VoiceKeyboard", "Unable to read Hanja candidates", failure);
        }
        return "";
    }
}
