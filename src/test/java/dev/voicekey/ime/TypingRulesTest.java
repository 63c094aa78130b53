/*
 * Checks the typing building blocks without a running input method. It covers Hangul composition,
 * phone-style Hangul multitap, romaji to kana, the enabled and active language preferences,
 * appearance clamping and colours, haptic outcomes, key hold timing, and private-field detection.
 * Each call to prefs clears the "keyboard" file first, so every test starts empty. Writes use
 * commit, so the values are stored before the next read.
 */
package dev.voicekey.ime;

import static dev.voicekey.ime.Screen.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;

import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The rules the typing jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class TypingRulesTest {
    static SharedPreferences prefs() {
        var prefs = app().getSharedPreferences("keyboard", Context.MODE_PRIVATE);
        // commit clears the file synchronously, unlike apply, so the returned preferences are
        // empty at once.
        prefs.edit().clear().commit();
        return prefs;
    }

    static String type(HangulComposer composer, String keys) {
        var committed = new StringBuilder();
        for (char key : keys.toCharArray()) committed.append(composer.push(key));
        // Everything push returned is the committed text, shown before "|"; the pending
        // composition follows. For example, ㄱㅏㄴㅏ keeps ㄴ as the final of 간 until the last ㅏ
        // arrives, then commits 가 and leaves 나 pending, giving "가|나".
        return committed + "|" + composer.text();
    }

    @Test
    public void hangulComposer() {
        // ㅂ and ㅅ form a double final in 값. A following vowel pulls the ㅅ into a new syllable: 갑
        // is committed and 사 stays pending.
        assertEquals("|값", type(new HangulComposer(), "ㄱㅏㅂㅅ"));
        assertEquals("갑|사", type(new HangulComposer(), "ㄱㅏㅂㅅㅏ"));
        assertEquals("가|나", type(new HangulComposer(), "ㄱㅏㄴㅏ"));
        // ㅗ followed by ㅏ combines into the single vowel of 과.
        assertEquals("|과", type(new HangulComposer(), "ㄱㅗㅏ"));
        assertEquals("|ㄸ", type(new HangulComposer(), "ㄸ"));
        // ㄸ cannot end a syllable, so after 가 it commits that syllable and starts afresh.
        assertEquals("가|ㄸ", type(new HangulComposer(), "ㄱㅏㄸ"));
        assertEquals("가|ㅣ", type(new HangulComposer(), "ㄱㅏㅣ"));
        // ㅏ followed by ㅣ merges into ㅐ only when the composer is built with true. Without it, ㅣ
        // starts a new pending letter.
        assertEquals("|개", type(new HangulComposer(true), "ㄱㅏㅣ"));

        var composer = new HangulComposer(true);
        type(composer, "ㄱㅗㅏㅣㄹㄱ");
        // The six jamo ㄱ ㅗ ㅏ ㅣ ㄹ ㄱ compose into one syllable, which is one char long like 굵.
        assertEquals("굵".length(), composer.text().length());
        // Each backspace removes one jamo in turn: the final ㄺ loses ㄱ and then ㄹ, ㅙ falls back to
        // ㅘ and then to ㅗ, and finally ㄱ goes.
        for (String expected : new String[] {"괠", "괘", "과", "고", "ㄱ", ""}) {
            assertTrue(composer.backspace());
            assertEquals(expected, composer.text());
        }
        // With nothing pending, backspace returns false, and a non-jamo key is rejected with an
        // exception.
        assertFalse(composer.backspace());
        assertThrows(IllegalArgumentException.class, () -> composer.push('a'));
    }

    @Test
    public void phoneHangul() {
        var cheon = new PhoneHangul();
        // Times are in milliseconds. The second tap of the same CHEON key at 500 ms falls within
        // the multitap window and turns ㄱ into ㅋ. Taps here commit nothing, so tap returns an
        // empty string.
        assertEquals("", cheon.tap(PhoneHangul.CHEON, 3, 0));
        assertEquals("", cheon.tap(PhoneHangul.CHEON, 3, 500));
        assertEquals("ㅋ", cheon.text());
        assertEquals("", cheon.tap(PhoneHangul.CHEON, 1, 600));
        assertEquals("ㅋㆍ", cheon.text());
        assertEquals("", cheon.tap(PhoneHangul.CHEON, 2, 700));
        // ㅋ, then ㆍ, then the key at index 2 together form 코. Backspace removes only the last
        // stroke.
        assertEquals("코", cheon.text());
        assertTrue(cheon.backspace());
        assertEquals("ㅋㆍ", cheon.text());
        // After the multitap window the same key starts a new letter.
        var slow = new PhoneHangul();
        slow.tap(PhoneHangul.CHEON, 3, 0);
        // The second tap comes more than MULTITAP_MS after the first, so it adds a second ㄱ
        // instead of cycling.
        slow.tap(PhoneHangul.CHEON, 3, 751 + PhoneHangul.MULTITAP_MS);
        assertEquals("ㄱㄱ", slow.text());

        var narat = new PhoneHangul();
        narat.tap(PhoneHangul.NARAT, 0, 0);
        narat.tap(PhoneHangul.NARAT, 9, 10);
        // Key 0 then key 9 shows ㅋ, and key 11 leaves it unchanged. Key 9 then key 11 again gives
        // ㄲ, and key 2 adds the vowel for 까.
        assertEquals("ㅋ", narat.text());
        narat.tap(PhoneHangul.NARAT, 11, 20);
        assertEquals("ㅋ", narat.text());
        narat.tap(PhoneHangul.NARAT, 9, 30);
        narat.tap(PhoneHangul.NARAT, 11, 40);
        assertEquals("ㄲ", narat.text());
        assertEquals("", narat.tap(PhoneHangul.NARAT, 2, 60));
        assertEquals("까", narat.text());
        // reset drops the pending letters.
        narat.reset();
        assertEquals("", narat.text());
    }

    @Test
    public void romajiToKana() {
        // The second argument finishes the input: a trailing n stays as romaji while more may
        // follow, and becomes ん when finishing.
        assertEquals("こn", CjkComposition.kana("kon", false));
        assertEquals("こん", CjkComposition.kana("kon", true));
        // "nn" gives ん, so "konnnitiha" reads as ko, nn, ni, ti, ha.
        assertEquals("こんにちは", CjkComposition.kana("konnnitiha", true));
        assertEquals("きって", CjkComposition.kana("kitte", false));
        // A doubled consonant gives っ, as in kitte. An apostrophe separates n from the vowel after
        // it, giving んあ.
        assertEquals("んあ", CjkComposition.kana("n'a", false));
        assertEquals("しんぶん", CjkComposition.kana("shinbun", true));
        // Letters that do not form kana, such as the final q, stay as romaji after the converted
        // きゃ.
        assertEquals("きゃq", CjkComposition.kana("kyaq", true));
        var buffer = new CjkComposition();
        // After 48 pushes the buffer reports full, and raw keeps the letters in lower case.
        for (int i = 0; i < 48; i++) buffer.push('A');
        assertTrue(buffer.isFull());
        assertEquals('a', buffer.raw().charAt(0));
    }

    @Test
    public void typingLanguages() {
        var prefs = prefs();
        // Empty preferences enable English only. The boolean KOREAN_ENABLED adds Korean.
        assertEquals(EnumSet.of(TypingLanguage.EN), TypingLanguage.enabled(prefs));
        prefs.edit().putBoolean(SettingsActivity.KOREAN_ENABLED, true).commit();
        assertEquals(EnumSet.of(TypingLanguage.EN, TypingLanguage.KO), TypingLanguage.enabled(prefs));
        // The LANGUAGES list overrides the boolean. The unknown "xx" and the second "zh" are
        // dropped.
        prefs.edit().putString(TypingLanguage.LANGUAGES, "zh,xx,ja,zh").commit();
        assertEquals(EnumSet.of(TypingLanguage.JA, TypingLanguage.ZH), TypingLanguage.enabled(prefs));
        // With no ACTIVE entry, Japanese is active even though "zh" comes first in the stored
        // list, so the fallback follows enum order.
        assertEquals(TypingLanguage.JA, TypingLanguage.active(prefs));
        prefs.edit().putString(TypingLanguage.ACTIVE, "zh").commit();
        assertEquals(TypingLanguage.ZH, TypingLanguage.active(prefs));
        // Saving an empty set reads back as English only.
        TypingLanguage.save(prefs, EnumSet.noneOf(TypingLanguage.class));
        assertEquals(EnumSet.of(TypingLanguage.EN), TypingLanguage.enabled(prefs));
        prefs.edit().putString(TypingLanguage.LANGUAGES, "en,ko").remove(TypingLanguage.ACTIVE)
                .putInt("koreanLayout", 1).commit();
        // With English and Korean enabled, no ACTIVE entry and a stored Korean layout of 1, Korean
        // is reported active.
        assertEquals(TypingLanguage.KO, TypingLanguage.active(prefs));
    }

    @Test
    public void keyboardAppearance() {
        var prefs = prefs();
        prefs.edit().putInt(KeyboardAppearance.COLOR, 9).putInt(KeyboardAppearance.HEIGHT, 300)
                .putInt(KeyboardAppearance.MENU_HEIGHT, -5).putInt(KeyboardAppearance.THEME, 1).commit();
        // Out-of-range values are clamped: colour 9 among 5 options becomes 4, height 300 becomes
        // 1.2 and menu height -5 becomes 0.8.
        assertEquals(4, KeyboardAppearance.option(prefs, KeyboardAppearance.COLOR, 5));
        var light = new KeyboardAppearance(app(), prefs);
        assertEquals(1.2f, light.heightScale, 0.001);
        assertEquals(0.8f, light.menuHeightScale, 0.001);
        assertEquals(0xFFA23E61, light.accent);
        assertEquals(0xFF000000, light.ink);
        // 17% of the accent blended into the light board: (241*83 + 162*17) / 100 = 227 red.
        assertEquals(227, android.graphics.Color.red(light.board));

        prefs.edit().putInt(KeyboardAppearance.COLOR, 0).putInt(KeyboardAppearance.THEME, 0).commit();
        // Theme 0 follows the configuration's night mode, so a night configuration context gives
        // the dark board, accent and ink.
        var night = new Configuration(app().getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        var dark = new KeyboardAppearance(app().createConfigurationContext(night), prefs);
        assertEquals(0xFF1B1B1B, dark.board);
        assertEquals(0xFFF1F1F1, dark.accent);
        assertEquals(0xFFFFFFFF, dark.ink);
    }

    @Test
    public void keyHapticsPress() {
        var prefs = prefs();
        var view = new View(app());
        var vibrator = shadowOf(app().getSystemService(Vibrator.class));
        prefs.edit().putInt(KeyHaptics.STRENGTH, 0).commit();
        // press returns a string resource naming the outcome. Strength 0 reports off without
        // vibrating.
        assertEquals(R.string.haptic_off, new KeyHaptics(app(), prefs).press(view));
        prefs.edit().putInt(KeyHaptics.STRENGTH, 9).commit();
        assertEquals(R.string.haptic_selected, new KeyHaptics(app(), prefs).press(view));
        // Strength 9 vibrates for 52 ms, the same as strength 5 does in KeyboardJobsTest.
        assertEquals(52, vibrator.getMilliseconds());
        Settings.System.putInt(app().getContentResolver(), "keyboard_vibration_enabled", 0);
        // System settings persist between these calls. Keyboard vibration is turned back on before
        // haptic feedback is turned off. When no vibrator is present, that outcome wins even with
        // haptic feedback still off.
        assertEquals(R.string.haptic_enable, new KeyHaptics(app(), prefs).press(view));
        Settings.System.putInt(app().getContentResolver(), "keyboard_vibration_enabled", 1);
        Settings.System.putInt(app().getContentResolver(), "haptic_feedback_enabled", 0);
        assertEquals(R.string.haptic_check, new KeyHaptics(app(), prefs).press(view));
        vibrator.setHasVibrator(false);
        assertEquals(R.string.haptic_absent, new KeyHaptics(app(), prefs).press(view));
    }

    /**
     * The key sits in a 100 × 100 frame in a real activity window, so x = 10 falls inside the key
     * and x = 500 outside it.
     */
    static KeyboardKey attachedKey(SharedPreferences prefs) {
        var activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        var key = new KeyboardKey(activity, new KeyHaptics(activity, prefs), prefs);
        key.setText("x");
        var frame = new FrameLayout(activity);
        frame.addView(key, 100, 100);
        activity.setContentView(frame);
        ShadowLooper.idleMainLooper();
        return key;
    }

    static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
    }

    @Test
    public void keyboardKeyHold() {
        var prefs = prefs();
        prefs.edit().putInt(KeyboardKey.HOLD_DELAY, 10).commit();
        // holdDelay clamps the stored value into the range from MIN_HOLD_MS to MAX_HOLD_MS.
        assertEquals(KeyboardKey.MIN_HOLD_MS, KeyboardKey.holdDelay(prefs));
        prefs.edit().putInt(KeyboardKey.HOLD_DELAY, 5000).commit();
        assertEquals(KeyboardKey.MAX_HOLD_MS, KeyboardKey.holdDelay(prefs));
        prefs.edit().putInt(KeyboardKey.HOLD_DELAY, 300).commit();

        var repeating = attachedKey(prefs);
        int[] clicks = {0};
        repeating.setOnClickListener(v -> clicks[0]++);
        repeating.repeatOnHold();
        touch(repeating, MotionEvent.ACTION_DOWN, 10);
        // A repeating key clicks at once on touch down.
        assertEquals(1, clicks[0]);
        ShadowLooper.idleMainLooper(300 + 75 * 2, TimeUnit.MILLISECONDS);
        // After the 300 ms hold delay, the key repeats every 75 ms. Clicks come at 0, 300, 375 and
        // 450 ms, which makes four.
        assertEquals(4, clicks[0]);
        touch(repeating, MotionEvent.ACTION_UP, 10);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // Lifting the finger stops the repeats, and no further clicks come in the next second.
        assertEquals(4, clicks[0]);

        var longPress = attachedKey(prefs);
        int[] events = {0, 0};
        longPress.setOnClickListener(v -> events[0]++);
        longPress.setOnLongClickListener(v -> ++events[1] > 0);
        touch(longPress, MotionEvent.ACTION_DOWN, 10);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        touch(longPress, MotionEvent.ACTION_UP, 10);
        // Holding for the full delay fires the long click once, and the release does not add a
        // click.
        assertEquals(0, events[0]);
        assertEquals(1, events[1]);
        // Sliding off the key before the hold cancels both.
        touch(longPress, MotionEvent.ACTION_DOWN, 10);
        touch(longPress, MotionEvent.ACTION_MOVE, 500);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        touch(longPress, MotionEvent.ACTION_UP, 500);
        // Sliding outside the key before the delay fires neither the long click nor a click on
        // release.
        assertEquals(0, events[0]);
        assertEquals(1, events[1]);
        touch(longPress, MotionEvent.ACTION_DOWN, 10);
        touch(longPress, MotionEvent.ACTION_UP, 10);
        // A quick press and release inside the key clicks once.
        assertEquals(1, events[0]);
    }

    static EditorInfo field(int type, int imeOptions, int selection) {
        var info = new EditorInfo();
        info.inputType = type;
        info.imeOptions = imeOptions;
        // Sets both selection ends to the same value.
        info.initialSelStart = info.initialSelEnd = selection;
        return info;
    }

    @Test
    public void privateTextFields() {
        int text = InputType.TYPE_CLASS_TEXT;
        // Password and web password variations count as private whatever the boolean argument.
        assertTrue(VoiceKeyboard.isPrivateTextField(field(text | InputType.TYPE_TEXT_VARIATION_PASSWORD, 0, 0), true));
        assertTrue(VoiceKeyboard.isPrivateTextField(field(text | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD, 0, 0), false));
        assertFalse(VoiceKeyboard.isPrivateTextField(field(text, 0, 0), false));
        int visible = text | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        // A visible password with NO_EXTRACT_UI and selection -1 counts as private only when the
        // boolean is false. Selection 0 or no flags make it private when the boolean is true.
        assertTrue(VoiceKeyboard.isPrivateTextField(field(visible, EditorInfo.IME_FLAG_NO_EXTRACT_UI, -1), false));
        assertFalse(VoiceKeyboard.isPrivateTextField(field(visible, EditorInfo.IME_FLAG_NO_EXTRACT_UI, -1), true));
        assertTrue(VoiceKeyboard.isPrivateTextField(field(visible, EditorInfo.IME_FLAG_NO_EXTRACT_UI, 0), true));
        assertTrue(VoiceKeyboard.isPrivateTextField(field(visible, 0, -1), true));
    }
}
