/*
 * Drives the keyboard end to end under Robolectric, much as a user would. Each test starts from
 * freshProcess and signs in a newly registered account. It then opens the settings screen's
 * keyboard test page, binds an ImeHost to one of its fields, taps keys by their visible labels and
 * checks the field's text. Settings reach the keyboard either through the settings widgets or by
 * writing the "keyboard" preferences directly, and each write is followed by idling the main
 * looper before the next tap. open sets the settings and keyboard fields that key, tap, hold and
 * language read, so it must run first.
 */
package dev.voicekey.ime;

import static dev.voicekey.ime.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.ImeHost;

/** The typing jobs, tapping VoiceKeyboard's keys in real fields as a user would. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardJobsTest {
    /**
     * Set by open; language and some tests read switches and spinners from it.
     */
    private SettingsActivity settings;
    /**
     * Replaced by each open; tests rebind it to other fields to check behaviour per field type.
     */
    private ImeHost keyboard;

    @Before
    public void setUp() throws Exception {
        // Resets the AccountSession instance and starts a new ApiServer, so no session carries
        // over from an earlier test.
        freshProcess();
    }

    /**
     * Registers a freshly named account through AccountJobsTest and marks it signed in on the
     * app's AccountSession. It returns the token so a test can forget that session later. It is
     * static because SettingsJobsTest signs in the same way.
     */
    static String signIn() throws Exception {
        var session = AccountJobsTest.registerOnServer(AccountJobsTest.newName());
        AccountSession.get(app()).signedIn(session);
        return session.getString("token");
    }

    /**
     * The same preferences file the keyboard and settings screen use. Unlike
     * TypingRulesTest.prefs, it does not clear it, so values written earlier in a test stay in
     * place.
     */
    static SharedPreferences prefs() {
        return app().getSharedPreferences("keyboard", Context.MODE_PRIVATE);
    }

    /** Opens the keyboard test page from settings and binds the keyboard to one of its fields. */
    private EditText open(int field) {
        // launch runs the activity through setup, and testPage clicks "Keyboard test" to show the
        // dialog that holds the fields.
        settings = launch().get();
        EditText edit = testPage(settings).getDialog().findViewById(field);
        keyboard = new ImeHost();
        keyboard.bind(edit);
        return edit;
    }

    private TextView key(String label) {
        // Fails with the missing label in the message instead of a NullPointerException on the
        // next call.
        var key = find(keyboard.view(), label);
        assertNotNull("No key " + label, key);
        return key;
    }

    private void tap(String... labels) {
        Screen.tap(keyboard, labels);
    }

    private void hold(String label) {
        // performLongClick fires the long-click listener at once without waiting for the hold
        // delay. The idle afterwards lets any work it posts run.
        key(label).performLongClick();
        ShadowLooper.idleMainLooper();
    }

    /** Turns a language on in the settings screen and switches to it with the language key. */
    private void language(int toggle, String layoutPreference, int layout) {
        ((Switch) settings.findViewById(toggle)).setChecked(true);
        // A layout of 0 writes nothing and leaves the stored or default layout value as it is.
        if (layout > 0) prefs().edit().putInt(layoutPreference, layout).apply();
        ShadowLooper.idleMainLooper();
        // The language key steps through the enabled languages, so it is tapped until the active
        // language's layoutPreference matches. For example, with English and Korean on, one tap
        // from English lands on Korean. The do-while form taps at least once even if the language
        // was already active.
        do tap("🌐"); while (!TypingLanguage.active(prefs()).layoutPreference.equals(layoutPreference));
    }

    @Test
    public void signInGateLeavesOnlySignInAndSwitchButTheAppsAuthFieldsType() throws Exception {
        var token = signIn();
        open(R.id.test_general);
        // Forgetting the token after the keyboard is shown puts the already visible keyboard
        // behind the sign-in gate, with no letter keys.
        AccountSession.get(app()).forget(token);
        ShadowLooper.idleMainLooper();
        assertNotNull(find(keyboard.view(), "Switch keyboard"));
        assertNull(find(keyboard.view(), "q"));
        tap("Sign in");
        // "Sign in" opens the app's preferences screen through ACTION_APPLICATION_PREFERENCES.
        Intent opened = shadowOf((Application) app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_APPLICATION_PREFERENCES, opened.getAction());

        EditText username = settings.findViewById(R.id.auth_username);
        // The app's own username field still gets letter keys while signed out, so an account can
        // be typed in.
        keyboard.bind(username);
        tap("a", "b");
        assertEquals("ab", username.getText().toString());
    }

    @Test
    public void qwertyAndDvorakWithShiftCapsLockAndDigits() throws Exception {
        signIn();
        var field = open(R.id.test_general);
        // Labels change with shift state and find matches them exactly. One "⇧" shifts a single
        // letter, so "I" is typed and the key shows "i" again. Two "⇧" taps lock caps for "A" and
        // "B". "⇪" unlocks it, so "c" comes out lower case. The result is "hIiABc10".
        tap("h", "⇧", "I", "i", "⇧", "⇧", "A", "B", "⇪", "c", "1", "0");
        assertEquals("hIiABc10", field.getText().toString());
        ((Spinner) settings.findViewById(R.id.setting_english_layout)).setSelection(1);
        ShadowLooper.idleMainLooper();
        tap("p", "y");
        assertEquals("hIiABc10py", field.getText().toString());
    }

    @Test
    public void symbolPagesAndShortcutKeys() throws Exception {
        signIn();
        var field = open(R.id.test_general);
        // "!#1" opens the symbol page, where "@" is typed. "1/2" turns to the next symbol page for
        // "π". "ABC" returns to letters, where "," is its own key.
        tap("!#1", "@", "1/2", "π", "ABC", ",");
        assertEquals("@π,", field.getText().toString());
        // Holding "," opens a paged symbol chooser, and "›" and "‹" move between its four pages.
        hold(",");
        assertNotNull(find(keyboard.view(), "Choose a symbol"));
        assertNotNull(find(keyboard.view(), "1 / 4"));
        tap("›");
        assertNotNull(find(keyboard.view(), "2 / 4"));
        tap("‹", "?");
        tap("?");
        // Across the two "?" taps, the field gains a single "?".
        assertEquals("@π,?", field.getText().toString());
        hold("?");
        // The BACK down and up events are dispatched through the service's KeyDispatcherState as a
        // matched pair. changeAction reuses the down event's fields for the up event.
        var back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        back.dispatch(keyboard.service, keyboard.service.getKeyDispatcherState(), keyboard.service);
        KeyEvent.changeAction(back, KeyEvent.ACTION_UP)
                .dispatch(keyboard.service, keyboard.service.getKeyDispatcherState(), keyboard.service);
        ShadowLooper.idleMainLooper();
        assertNull(find(keyboard.view(), "Choose a symbol"));
        assertNotNull(find(keyboard.view(), "q"));
    }

    @Test
    public void koreanTwoSetComposesSyllables() throws Exception {
        signIn();
        var field = open(R.id.test_general);
        // Korean layout 0, two-set. Here ㄴ stays as the final of 한 until ㄱ arrives and starts a
        // new syllable, and ㅡ and ㄹ then complete 글.
        language(R.id.korean_enabled, "koreanLayout", 0);
        tap("ㅎ", "ㅏ", "ㄴ", "ㄱ", "ㅡ", "ㄹ");
        assertEquals("한글", field.getText().toString());
    }

    @Test
    public void naratAndCheonjiinWithDigitsOnLongPress() throws Exception {
        signIn();
        var field = open(R.id.test_general);
        language(R.id.korean_enabled, "koreanLayout", 1);
        // Layout 1 shows a combined "ㅏㅓ" vowel key. "Stroke" turns ㄱ into ㅋ, giving 카. Holding ㄱ
        // types the digit 1.
        tap("ㄱ", "ㅏㅓ", "ㅇ");
        assertEquals("강", field.getText().toString());
        tap("ㄱ", "Stroke", "ㅏㅓ");
        assertEquals("강카", field.getText().toString());
        hold("ㄱ");
        assertEquals("강카1", field.getText().toString());

        // With layout 2, two "ㅅㅎ" taps give ㅎ, ㅣ and ㆍ give ㅏ, and "ㄴㄹ" gives ㄴ, forming 한.
        // Holding "ㅇㅁ" types 0.
        prefs().edit().putInt("koreanLayout", 2).apply();
        ShadowLooper.idleMainLooper();
        tap("ㅅㅎ", "ㅅㅎ", "ㅣ", "ㆍ", "ㄴㄹ");
        assertEquals("강카1한", field.getText().toString());
        hold("ㅇㅁ");
        assertEquals("강카1한0", field.getText().toString());
    }

    @Test
    public void hanjaForThePendingOrPrecedingSyllable() throws Exception {
        signIn();
        var field = open(R.id.test_general);
        language(R.id.korean_enabled, "koreanLayout", 2);
        // With 한 still pending, "漢字" offers Hanja for it, and choosing 漢 replaces the syllable.
        tap("ㅅㅎ", "ㅅㅎ", "ㅣ", "ㆍ", "ㄴㄹ", "漢字", "漢");
        assertEquals("漢", field.getText().toString());
        // "Confirm 한" commits the syllable first, so "漢字" then works on the preceding committed
        // syllable and replaces it with 韓.
        tap("ㅅㅎ", "ㅅㅎ", "ㅣ", "ㆍ", "ㄴㄹ", "Confirm 한", "漢字", "韓");
        assertEquals("漢韓", field.getText().toString());
        tap("漢字");
        // The character before the cursor is now 韓 and nothing is pending, so only a toast
        // appears.
        assertEquals("Type a Hangul syllable first to choose its Hanja.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void japaneseRomajiCandidatesAndTheKanaGrid() throws Exception {
        signIn();
        var field = open(R.id.test_general);
        language(R.id.japanese_enabled, "japaneseLayout", 0);
        tap("n", "i", "h", "o", "n");
        // The trailing n stays as romaji because it could still start "na" or similar. Candidate
        // keys are polled with waitFor rather than checked right after the tap.
        assertEquals("にほn", field.getText().toString());
        waitFor(() -> find(keyboard.view(), "日本") != null);
        tap("日本");
        assertEquals("日本", field.getText().toString());

        // Layout 1 is the kana grid, where ね and こ are typed directly and 猫 appears among the
        // candidates.
        prefs().edit().putInt("japaneseLayout", 1).apply();
        ShadowLooper.idleMainLooper();
        tap("ね", "こ");
        waitFor(() -> find(keyboard.view(), "猫") != null);
        tap("猫");
        assertEquals("日本猫", field.getText().toString());
    }

    @Test
    public void chineseCandidatesInBothCatalogues() throws Exception {
        signIn();
        var field = open(R.id.test_general);
        // The same pinyin, xiexie, offers 谢谢 under layout 0 and 謝謝 under layout 1, and both picks
        // append to the field.
        language(R.id.chinese_enabled, "chineseLayout", 0);
        tap("x", "i", "e", "x", "i", "e");
        waitFor(() -> find(keyboard.view(), "谢谢") != null);
        tap("谢谢");
        prefs().edit().putInt("chineseLayout", 1).apply();
        ShadowLooper.idleMainLooper();
        tap("x", "i", "e", "x", "i", "e");
        waitFor(() -> find(keyboard.view(), "謝謝") != null);
        tap("謝謝");
        assertEquals("谢谢謝謝", field.getText().toString());
    }

    @Test
    public void numberAndPhonePads() throws Exception {
        signIn();
        var card = open(R.id.test_card);
        // The card field gets a number pad with no letter keys.
        assertNull(find(keyboard.view(), "q"));
        tap("4", "2");
        assertEquals("42", card.getText().toString());
        EditText phone = card.getRootView().findViewById(R.id.test_phone);
        keyboard.bind(phone);
        // The phone pad types "+", "-" and "#" as well as digits.
        tap("+", "1", "-", "#");
        assertEquals("+1-#", phone.getText().toString());
        EditText decimal = card.getRootView().findViewById(R.id.test_decimal);
        keyboard.bind(decimal);
        // The decimal field accepts a leading minus and a decimal point.
        tap("-", "3", ".", "5");
        assertEquals("-3.5", decimal.getText().toString());
    }

    @Test
    public void terminalModeSendsKeyEvents() throws Exception {
        signIn();
        // Written before open, so the keyboard starts in terminal mode on its first bind.
        prefs().edit().putBoolean("forceTerminal", true).apply();
        var field = open(R.id.test_general);
        List<Integer> codes = new ArrayList<>();
        // This listener returns false, so each key event still reaches the field and inserts text.
        // That lets the test check both the key codes and the resulting "ls -l".
        field.setOnKeyListener((view, code, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) codes.add(code);
            return false;
        });
        tap("l", "s", "␣", "!#1", "-", "ABC", "l");
        assertEquals("ls -l", field.getText().toString());
        assertEquals(List.of(KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_MINUS,
                KeyEvent.KEYCODE_L), codes);

        List<KeyEvent> events = new ArrayList<>();
        // This listener returns true and consumes every event, so the field text stays "ls -l"
        // while the events are recorded.
        field.setOnKeyListener((view, code, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) events.add(event);
            return true;
        });
        tap("Esc", "Tab", "←", "↑", "Ctrl", "c", "⌫");
        assertEquals("ls -l", field.getText().toString());
        codes.clear();
        for (var event : events) codes.add(event.getKeyCode());
        assertEquals(List.of(KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_TAB, KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_DEL), codes);
        // Ctrl is one-shot: the following "c" carries the Ctrl meta state, and the "⌫" after it
        // does not.
        assertTrue(events.get(5).isCtrlPressed());
        assertFalse(events.get(6).isCtrlPressed());

        prefs().edit().putBoolean("asciiText", true).apply();
        // The field is rebound after asciiText is set, so the new preference applies. Space and
        // letters then go in as text with no key events at all.
        keyboard.bind(field);
        events.clear();
        tap("␣", "l", "s");
        assertEquals("ls -l ls", field.getText().toString());
        assertTrue(events.isEmpty());
    }

    @Test
    public void languageKeySpaceDragBackspaceEnterAndSettingsKey() throws Exception {
        signIn();
        var field = open(R.id.test_general);
        ((Switch) settings.findViewById(R.id.korean_enabled)).setChecked(true);
        ShadowLooper.idleMainLooper();
        tap("🌐");
        // With English and Korean enabled, one tap of "🌐" makes Korean active and shows Korean
        // keys such as ㅂ.
        assertEquals(TypingLanguage.KO, TypingLanguage.active(prefs()));
        assertNotNull(find(keyboard.view(), "ㅂ"));
        // The long press is handled, since it returns true, rather than falling through to a
        // click.
        assertTrue(key("🌐").performLongClick());
        // The second "🌐" tap cycles back to English before the letters are typed.
        tap("🌐", "a", "b", "c", "d", "⌫");
        assertEquals("abc", field.getText().toString());

        var space = key("␣");
        float x = 5, y = 5;
        long down = SystemClock.uptimeMillis();
        space.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling just past holdDelay turns the held space key into cursor-drag mode, shown by its
        // "◀ ▶" label.
        ShadowLooper.idleMainLooper(KeyboardKey.holdDelay(prefs()) + 10, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("◀ ▶", space.getText().toString());
        var moves = new ArrayList<Integer>();
        field.setOnKeyListener((view, code, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) moves.add(code);
            return false;
        });
        // A leftward drag of twice dp(16) from x = 5 produces exactly two DPAD_LEFT events, and
        // the text stays "abc".
        space.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, x - 2 * Ui.dp(app(), 16), y, 0));
        space.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT), moves);
        field.setOnKeyListener(null);
        field.setSelection(1);
        assertEquals("abc", field.getText().toString());

        // In the general field, enter inserts a newline at the caret, which setSelection(1) placed
        // after "a".
        tap("↵");
        assertEquals("a\nbc", field.getText().toString());
        EditText url = field.getRootView().findViewById(R.id.test_url);
        keyboard.bind(url);
        // In the URL field, enter moves focus to the code field instead of inserting text.
        tap("↵");
        assertTrue(field.getRootView().findViewById(R.id.test_code).isFocused());

        tap("Settings");
        Intent opened = shadowOf((Application) app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_APPLICATION_PREFERENCES, opened.getAction());
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void appearanceAndKeyVibration() throws Exception {
        signIn();
        open(R.id.test_general);
        ((Spinner) settings.findViewById(R.id.setting_theme)).setSelection(2);
        ((Spinner) settings.findViewById(R.id.setting_color)).setSelection(1);
        prefs().edit().putInt("keyboardHeight", 80).apply();
        ShadowLooper.idleMainLooper();
        // The panel is three parents above the q key, and its background is a ColorDrawable in the
        // board colour.
        var panel = (View) key("q").getParent().getParent().getParent();
        var dark = new KeyboardAppearance(app(), prefs());
        assertEquals(dark.board, ((ColorDrawable) panel.getBackground()).getColor());
        assertEquals(dark.ink, key("q").getCurrentTextColor());
        // Height preference 80 scales the 48 dp row: 48 × 0.8 = 38.4, which rounds to 38, so the
        // row is dp(38).
        assertEquals(Ui.dp(app(), Math.round(48 * 0.8f)), ((View) key("q").getParent()).getLayoutParams().height);

        prefs().edit().putInt("keyVibrationStrength", 5).apply();
        var q = key("q");
        long now = SystemClock.uptimeMillis();
        // The touch down alone triggers the vibration. Strength 5 gives a 52 ms buzz, as
        // TypingRulesTest also sees with strength 9.
        q.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(52, shadowOf(app().getSystemService(Vibrator.class)).getMilliseconds());
    }
}
