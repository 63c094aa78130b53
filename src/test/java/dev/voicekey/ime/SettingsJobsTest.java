/*
 * Each test starts from a fresh process, a signed-in account and a launched SettingsActivity. It
 * then changes one group of settings through the widgets and checks the stored "keyboard"
 * preferences, the shown labels or the started intents. For languages and terminal mode, an
 * ImeHost bound to a field on the keyboard test page confirms that the keyboard picks the change
 * up. Preferences are read through KeyboardJobsTest.prefs, which does not clear them, so values
 * the activity writes are visible.
 */
package dev.voicekey.ime;

import static dev.voicekey.ime.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.ImeHost;

/** The settings screen's keyboard, language, dictation, appearance, haptics and terminal jobs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        freshProcess();
        KeyboardJobsTest.signIn();
        settings = launch().get();
    }


    /**
     * Set by keyboardOn so a test can attach listeners to the bound field.
     */
    private EditText field;

    /**
     * Opens the keyboard test page on each call and binds a new ImeHost to the chosen field.
     */
    private ImeHost keyboardOn(int id) {
        var keyboard = new ImeHost();
        field = testPage(settings).getDialog().findViewById(id);
        keyboard.bind(field);
        return keyboard;
    }

    /** Moves a slider one step right, as with the keyboard's arrow key. */
    private void stepRight(int slider) {
        SeekBar bar = settings.findViewById(slider);
        // Calls the SeekBar's onKeyDown directly, with no need for focus. The idle lets the change
        // listener's work run before the preference is read.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        ShadowLooper.idleMainLooper();
    }

    private String shown(String text) {
        // Returns null when no visible view has exactly this text, so callers can use
        // assertNotNull.
        var view = find(root(settings), text);
        return view == null ? null : view.getText().toString();
    }

    @Test
    public void enableAndChooseTheKeyboard() {
        click(settings, "Enable keyboard");
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
        click(settings, "Choose keyboard");
        // Unlike "Enable keyboard", "Choose keyboard" starts no activity.
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void keyboardTestPageHasAFieldOfEachType() {
        var page = testPage(settings).getDialog();
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD,
                ((EditText) page.findViewById(R.id.test_pin)).getInputType());
        assertEquals(InputType.TYPE_CLASS_PHONE, ((EditText) page.findViewById(R.id.test_phone)).getInputType());
        EditText card = page.findViewById(R.id.test_card);
        card.setText("12345678901234567890x");
        // The card field keeps 19 of the 21 characters set: the twentieth digit and the "x" are
        // dropped.
        assertEquals("1234567890123456789", card.getText().toString());
        // The page's "←" control dismisses the dialog.
        find(page.getWindow().getDecorView(), "←").performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(page.isShowing());
    }

    @Test
    public void inputLanguagesKeepOneOnAndTheirLayoutsReachTheKeyboard() {
        Switch english = settings.findViewById(R.id.english_enabled);
        Switch korean = settings.findViewById(R.id.korean_enabled);
        var koreanLayout = (View) settings.findViewById(R.id.setting_layout).getParent();
        // The Korean layout row stays hidden until Korean is switched on.
        assertEquals(View.GONE, koreanLayout.getVisibility());
        korean.setChecked(true);
        assertEquals(View.VISIBLE, koreanLayout.getVisibility());
        english.setChecked(false);
        korean.setChecked(false);
        // Turning English off and then Korean off leaves Korean on, because at least one language
        // must stay enabled. The stored list becomes just "ko".
        assertTrue(korean.isChecked());
        assertEquals("ko", KeyboardJobsTest.prefs().getString(TypingLanguage.LANGUAGES, ""));
        ((Spinner) settings.findViewById(R.id.setting_layout)).setSelection(1);
        ShadowLooper.idleMainLooper();
        var keyboard = keyboardOn(R.id.test_general);
        // Layout spinner position 1 reaches the keyboard, which then shows the "Stroke" key.
        assertNotNull(find(keyboard.view(), "Stroke"));
    }

    @Test
    public void dictationOptionsStayInStepWithThePreference() {
        Switch enter = settings.findViewById(R.id.setting_enter_after_insert);
        enter.setChecked(true);
        assertTrue(KeyboardJobsTest.prefs().getBoolean("enterAfterDictationInsert", false));
        // Writing the preference directly flips the switch back, so the binding runs both ways.
        KeyboardJobsTest.prefs().edit().putBoolean("enterAfterDictationInsert", false).apply();
        ShadowLooper.idleMainLooper();
        assertFalse(enter.isChecked());
        Spinner tone = settings.findViewById(R.id.setting_writing_tone);
        tone.setSelection(WritingTone.FORMAL.ordinal());
        ShadowLooper.idleMainLooper();
        assertEquals(WritingTone.FORMAL, WritingTone.saved(KeyboardJobsTest.prefs()));
        // Saving a tone outside the spinner moves the spinner to match.
        WritingTone.GENTLE.save(KeyboardJobsTest.prefs());
        ShadowLooper.idleMainLooper();
        assertEquals(WritingTone.GENTLE.ordinal(), tone.getSelectedItemPosition());
    }

    @Test
    public void appearanceSpinnersSlidersAndPreview() {
        ((Spinner) settings.findViewById(R.id.setting_theme)).setSelection(2);
        ((Spinner) settings.findViewById(R.id.setting_color)).setSelection(3);
        ShadowLooper.idleMainLooper();
        // Theme and colour are stored as the spinner positions themselves.
        assertEquals(2, KeyboardJobsTest.prefs().getInt(KeyboardAppearance.THEME, 0));
        assertEquals(3, KeyboardJobsTest.prefs().getInt(KeyboardAppearance.COLOR, 0));
        stepRight(R.id.setting_height);
        // One step from the starting height lands on 105, which the label also shows as a
        // percentage.
        assertEquals(105, KeyboardJobsTest.prefs().getInt(KeyboardAppearance.HEIGHT, 0));
        assertNotNull(shown("Keyboard height: 105%"));
        stepRight(R.id.setting_menu_height);
        assertEquals(105, KeyboardJobsTest.prefs().getInt(KeyboardAppearance.MENU_HEIGHT, 0));
        EditText preview = settings.findViewById(R.id.appearance_preview);
        assertEquals("Try the keyboard's look here", preview.getHint().toString());
    }

    @Test
    public void hapticsSlidersVibrationTestAndSoundSettings() {
        stepRight(R.id.setting_vibration);
        // One step right stores strength 4, and the label reads it as "4 of 5".
        assertEquals(4, KeyboardJobsTest.prefs().getInt(KeyHaptics.STRENGTH, 0));
        assertNotNull(shown("Vibration: 4 of 5"));
        assertNotNull(shown("Vibration at the chosen strength"));
        click(settings, "Test vibration");
        assertNotNull(shown("Vibration at the chosen strength"));
        int hold = KeyboardKey.holdDelay(KeyboardJobsTest.prefs());
        stepRight(R.id.setting_hold_delay);
        // Hold delay moves on a 50 ms grid: the current value is floored to the grid and one step
        // is added. For example, 300 becomes 350.
        assertEquals(hold / 50 * 50 + 50, KeyboardJobsTest.prefs().getInt(KeyboardKey.HOLD_DELAY, 0));
        click(settings, "System sound settings");
        assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void sliderStepsFloorAnOffGridValue() {
        KeyboardJobsTest.prefs().edit().putInt(KeyboardKey.HOLD_DELAY, 1230).apply();
        settings = launch().get();
        // The label shows the exact stored 1230 even though it is off the grid.
        assertNotNull(shown("Hold delay: 1230 ms"));
        assertEquals(20, ((SeekBar) settings.findViewById(R.id.setting_hold_delay)).getProgress());
        stepRight(R.id.setting_hold_delay);
        // The step goes from the floored grid value to the next one, 1250, not 1230 + 50 = 1280.
        assertEquals(1250, KeyboardJobsTest.prefs().getInt(KeyboardKey.HOLD_DELAY, 0));
        assertEquals(8, ((SeekBar) settings.findViewById(R.id.setting_height)).getMax());
        // Height slider: progress 4 on a scale of 0 to 8 with a fresh preference.
        assertEquals(4, ((SeekBar) settings.findViewById(R.id.setting_height)).getProgress());
    }

    @Test
    public void terminalTogglesReachTheKeyboard() {
        click(settings, "Always use terminal mode");
        click(settings, "Show terminal keys");
        click(settings, "Type ASCII as text in terminals");
        var keyboard = keyboardOn(R.id.test_general);
        // After the three toggles, the keyboard shows its "Terminal" marker but no "Esc" key.
        assertNotNull(find(keyboard.view(), "Terminal"));
        assertNull(find(keyboard.view(), "Esc"));
        var keys = new ArrayList<Integer>();
        // The listener would record any key event. It stays empty, so "a" arrived as text only.
        field.setOnKeyListener((view, code, event) -> keys.add(code));
        find(keyboard.view(), "a").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("a", field.getText().toString());
        assertTrue(keys.isEmpty());
    }

    @Test
    public void appPreferencesIntentClosesTheTestPageWithoutTheNotice() {
        var page = testPage(settings);
        settings.onNewIntent(new Intent(Intent.ACTION_APPLICATION_PREFERENCES));
        ShadowLooper.idleMainLooper();
        // The preferences intent removes the test page fragment without showing any alert dialog.
        assertFalse(page.isAdded());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
