/*
 * Vibrates on key presses at a strength from 0 (off) to 5 stored in preferences and returns a
 * string resource describing the outcome. The constructor finds the device vibrator and prebuilds
 * one one-shot effect per level; press() then checks system settings, tries the view's keyboard
 * tap for level 3 and otherwise plays the prebuilt pulse.
 */
package dev.voicekey.ime;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.View;

// Key press vibration at a user-chosen strength. Strength 3 uses the system
// keyboard tap; the other levels play the one-shot pulses below.
final class KeyHaptics {
    static final String STRENGTH = "keyVibrationStrength";
    static final int DEFAULT = 3;
    static final int MAX = 5;

    /**
     * Indexed by strength; entry 0 is never played since strength 0 returns early. Level 4, for
     * example, is 38 ms at amplitude 216.
     */
    private static final int[] MILLIS = {0, 14, 20, 28, 38, 52};
    private static final int[] AMPLITUDE = {0, 96, 136, 176, 216, 255};
    private static final AudioAttributes LEGACY_TOUCH = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build();

    private final Context context;
    private final SharedPreferences prefs;
    private final Vibrator vibrator;
    /**
     * Entries 1 to 5 stay null without a vibrator, which press() reports as haptic_absent.
     */
    private final VibrationEffect[] effects = new VibrationEffect[MAX + 1];

    KeyHaptics(Context context, SharedPreferences prefs) {
        this.context = context;
        this.prefs = prefs;
        Vibrator selected = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager manager = context.getSystemService(VibratorManager.class);
            if (manager != null) selected = manager.getDefaultVibrator();
        } else {
            selected = context.getSystemService(Vibrator.class);
        }
        vibrator = selected;
        if (vibrator == null || !vibrator.hasVibrator()) return;
        boolean amplitude = vibrator.hasAmplitudeControl();
        // Without amplitude control only the pulse length tells the levels apart.
        for (int value = 1; value <= MAX; value++) {
            effects[value] = VibrationEffect.createOneShot(
                MILLIS[value],
                amplitude ? AMPLITUDE[value] : VibrationEffect.DEFAULT_AMPLITUDE);
        }
    }

    static int strength(SharedPreferences prefs) {
        // Clamps the stored value, so 9 reads as 5 and -2 as 0.
        return Math.max(0, Math.min(MAX, prefs.getInt(STRENGTH, DEFAULT)));
    }

    private int systemSetting(String name, int fallback) {
        try { return Settings.System.getInt(context.getContentResolver(), name, fallback); }
        catch (SecurityException ignored) { return fallback; }
    }

    String preview(View key) {
        String purpose = context.getString(press(key));
        // Wraps the message in haptic_zero when a nonzero level is chosen but the system haptic
        // intensity reads 0; the -1 fallback keeps an absent setting from adding it.
        return strength(prefs) != 0 &&
            systemSetting("haptic_feedback_intensity", -1) == 0 ?
            context.getString(R.string.haptic_zero, purpose) : purpose;
    }

    // Plays the key feedback and returns a string resource describing the result.
    int press(View key) {
        int value = strength(prefs);
        if (value == 0) return R.string.haptic_off;
        VibrationEffect effect = effects[value];
        if (effect == null) return R.string.haptic_absent;
        // On Android 15 and later a disabled system keyboard vibration setting ends here without
        // vibrating.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM &&
            systemSetting("keyboard_vibration_enabled", 1) == 0) {
            return R.string.haptic_enable;
        }
        boolean touchOff = systemSetting("haptic_feedback_enabled", 1) == 0;
        // Below Android 13 with touch feedback off, every level tries the view's keyboard tap, and
        // nothing plays if that is refused.
        boolean preview = touchOff && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU;
        // performHapticFeedback returns false when it gave no feedback, so level 3 then falls
        // through to its own 28 ms pulse.
        if ((value == DEFAULT || preview) && key.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)) {
            return R.string.haptic_default;
        }
        if (preview) return R.string.haptic_touch;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            vibrator.vibrate(effect, VibrationAttributes.createForUsage(
                VibrationAttributes.USAGE_TOUCH));
        } else vibrator.vibrate(effect, LEGACY_TOUCH);
        return touchOff ? R.string.haptic_check : R.string.haptic_selected;
    }
}
