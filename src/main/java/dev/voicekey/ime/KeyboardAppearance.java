/*
 * Reads the keyboard theme, accent shade and two height percentages from preferences, and turns
 * them into fixed colors and scale factors when the object is built. Dark mode applies when theme
 * option 2 is stored, or option 0 while the system is in night mode. The stored shade picks an
 * accent from the light or dark table, and the board, letter and function surfaces are blended
 * toward it. Every field is final, so a settings change needs a new instance.
 */
package dev.voicekey.ime;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;

/** The theme, tint, and height chosen in settings, resolved once for the current layout and theme. */
final class KeyboardAppearance {
    static final String THEME = "keyboardTheme";
    static final String COLOR = "keyboardColor";
    static final String HEIGHT = "keyboardHeight";
    static final String MENU_HEIGHT = "voiceMenuHeight";
    static final int MIN_HEIGHT = 80, MAX_HEIGHT = 120, HEIGHT_STEP = 5;

    private static final int[] LIGHT_ACCENTS = {
            0xFF1B1B1B, 0xFF215CA3, 0xFF086958, 0xFF695298, 0xFFA23E61,
    };
    private static final int[] DARK_ACCENTS = {
            0xFFF1F1F1, 0xFF9AC5FF, 0xFF87D8C3, 0xFFC9B3FA, 0xFFF8AEC6,
    };

    final int board, letter, function, accent, onAccent, ink;
    final float heightScale, menuHeightScale;

    KeyboardAppearance(Context context, SharedPreferences prefs) {
        final int mode = context.getResources().getConfiguration().uiMode;
        final int theme = option(prefs, THEME, 3); // 0 system, 1 light, 2 dark
        final boolean dark = theme == 2 || theme == 0 && (mode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // Both accent tables hold five entries, so the shade is clamped to 0..4 and the same index
        // is valid whichever table is chosen.
        final int shade = option(prefs, COLOR, LIGHT_ACCENTS.length);
        accent = (dark ? DARK_ACCENTS : LIGHT_ACCENTS)[shade];
        onAccent = dark ? 0xFF111111 : 0xFFFFFFFF;
        ink = dark ? 0xFFFFFFFF : 0xFF000000;

        // Every surface is blended toward the accent unless the first, neutral shade is chosen.
        final int boardBase = dark ? 0xFF1B1B1B : 0xFFF1F1F1;
        final int letterBase = dark ? 0xFF262626 : 0xFFFFFFFF;
        final int functionBase = dark ? 0xFF474747 : 0xFFD4D4D4;
        // Example in dark mode with shade 1: board red is (27*83 + 154*17)/100 = 48, so the
        // surface picks up 17% of the accent.
        board = tint(boardBase, shade == 0 ? 0 : 17);
        letter = tint(letterBase, shade == 0 ? 0 : 6);
        function = tint(functionBase, shade == 0 ? 0 : 22);
        // Stored percentages are clamped to 80..120, giving scales from 0.8 to 1.2. A missing key
        // gives 100, which is 1.0.
        heightScale = height(prefs, HEIGHT) / 100f;
        menuHeightScale = height(prefs, MENU_HEIGHT) / 100f;
    }

    /**
     * Clamps the stored index into 0..options-1, and a missing key reads as 0. For example, a
     * stored 7 with three options becomes 2.
     */
    static int option(SharedPreferences prefs, String key, int options) {
        return Math.max(0, Math.min(options - 1, prefs.getInt(key, 0)));
    }

    static int height(SharedPreferences prefs, String key) {
        return Math.max(MIN_HEIGHT, Math.min(MAX_HEIGHT, prefs.getInt(key, 100)));
    }

    /**
     * Reads the accent field, so accent must be set before the first call, as the constructor
     * does. Integer division truncates each channel, and Color.rgb always returns an opaque color.
     */
    private int tint(int base, int percent) {
        final int keep = 100 - percent;
        return Color.rgb((Color.red(base) * keep + Color.red(accent) * percent) / 100,
                (Color.green(base) * keep + Color.green(accent) * percent) / 100,
                (Color.blue(base) * keep + Color.blue(accent) * percent) / 100);
    }
}
