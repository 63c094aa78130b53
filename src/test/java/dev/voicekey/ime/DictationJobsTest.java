/*
 * Drives dictation through the keyboard as a user would: ImeHost hosts the keyboard bound to a
 * field of the settings screen's keyboard test page, and taps on labelled keys carry it through
 * recording, upload to ApiServer, preview, editing, undo, tone change and insertion. ready signs
 * in, stores audio consent and grants the microphone before open builds the screen; a test that
 * skips these meets the voice setup path instead. The host's microphone records nothing, so
 * transcripts read "Heard 0 bytes of audio/mp4", and after each insert the test polls the server's
 * last accepted dictation.
 */
package dev.voicekey.ime;

import static dev.voicekey.ime.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.ApiServer;
import stubs.ImeHost;

/** Voice setup and dictation, from the keyboard through the API stand-in, as a user would. */
@RunWith(RobolectricTestRunner.class)
public class DictationJobsTest {
    /**
     * Set by open: the launched activity, the keyboard host and the field it is bound to; some
     * tests later rebind the keyboard to other fields.
     */
    private SettingsActivity settings;
    private ImeHost keyboard;
    private EditText field;

    @Before
    public void setUp() throws Exception {
        freshProcess();
    }

    /** A signed-in user who agreed to voice processing and allowed the microphone. */
    private void ready() throws Exception {
        // open comes last, so the screen and keyboard are built with sign-in, consent and
        // permission already in place.
        KeyboardJobsTest.signIn();
        KeyboardJobsTest.prefs().edit().putBoolean(SettingsActivity.AUDIO_CONSENT, true).apply();
        shadowOf((Application) app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        open();
    }

    private void open() {
        settings = launch().get();
        field = testPage(settings).getDialog().findViewById(R.id.test_general);
        keyboard = new ImeHost();
        keyboard.bind(field);
    }

    /**
     * Screen.tap fixed to this test's keyboard host.
     */
    private void tap(String label) {
        Screen.tap(keyboard, label);
    }

    /**
     * Returns null when the preview view is absent, which is how tests tell that no draft is
     * showing.
     */
    private String preview() {
        TextView text = keyboard.view().findViewById(R.id.dictation_preview_text);
        return text == null ? null : text.getText().toString();
    }

    /** Records and finishes a dictation; the host's microphone records nothing. */
    private void dictate() {
        // The finish key shows the elapsed time, so tapping it straight after starting finds it at
        // 0:00.
        tap("🎤 Voice");
        tap("Finish 0:00");
        waitFor(() -> preview() != null);
    }

    /**
     * Presses the positive button and drains the main looper so the dialog's result is applied
     * before the test reads preferences.
     */
    static void agree(android.app.AlertDialog dialog) {
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void voiceKeyOpensSetupWhichClosesTheTestPageAndShowsTheNotice() throws Exception {
        KeyboardJobsTest.signIn();
        open();
        // Without consent the voice key does not record; it starts the settings screen with
        // ACTION_VOICE_SETUP.
        tap("🎤 Voice");
        Intent setup = shadowOf((Application) app()).getNextStartedActivity();
        assertEquals(SettingsActivity.ACTION_VOICE_SETUP, setup.getAction());
        var page = settings.getFragmentManager().findFragmentByTag("keyboard-test");
        // Delivering that intent to the running activity dismisses the test page and shows the
        // privacy notice.
        settings.onNewIntent(setup);
        ShadowLooper.idleMainLooper();
        assertFalse(page.isAdded());
        var notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Voice input and privacy", shadowOf(notice).getTitle().toString());
        agree(notice);
        assertTrue(KeyboardJobsTest.prefs().getBoolean(SettingsActivity.AUDIO_CONSENT, false));
        var asked = shadowOf(settings).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        shadowOf((Application) app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The grant is reported back with the requested permissions and PERMISSION_GRANTED, which
        // turns the entry into "Voice input is ready".
        settings.onRequestPermissionsResult(41, asked.requestedPermissions, new int[] {0});
        assertNotNull(find(root(settings), "Voice input is ready"));

        // Tapping the ready entry and confirming withdraws consent, and the entry returns to "Set
        // up voice input".
        click(settings, "Voice input is ready");
        agree(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(KeyboardJobsTest.prefs().getBoolean(SettingsActivity.AUDIO_CONSENT, false));
        assertNotNull(find(root(settings), "Set up voice input"));
    }

    @Test
    public void recordFinishPreviewAndInsert() throws Exception {
        ready();
        tap("🎤 Voice");
        assertNotNull(find(keyboard.view(), "Cancel"));
        // Two seconds of looper time pass, so the finish key now reads 0:02.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        tap("Finish 0:02");
        waitFor(() -> preview() != null);
        assertEquals("Heard 0 bytes of audio/mp4", preview());
        // Insert writes the draft into the field and closes the preview; the acceptance reaches
        // the server afterwards, so it is polled.
        tap("Insert");
        assertEquals("Heard 0 bytes of audio/mp4", field.getText().toString());
        assertNull(preview());
        waitFor(() -> server.lastAccepted().endsWith("@1"));
    }

    @Test
    public void cancelWhileRecording() throws Exception {
        ready();
        tap("🎤 Voice");
        // Cancel drops the recording with no upload and brings back the letter keys and the voice
        // key.
        tap("Cancel");
        assertNull(find(keyboard.view(), "Finish 0:00"));
        assertNotNull(find(keyboard.view(), "🎤 Voice"));
        assertNotNull(find(keyboard.view(), "q"));
    }

    @Test
    public void failedUploadCanBeRetried() throws Exception {
        ready();
        tap("🎤 Voice");
        // ApiServer is down only for the upload, so Finish ends in the check_internet notice; the
        // finally restarts it and updates Screen.server before Retry resends the same recording.
        ApiServer.stop();
        try {
            tap("Finish 0:00");
            waitFor(() -> find(keyboard.view(), app().getString(R.string.check_internet)) != null);
        } finally {
            server = ApiServer.start();
        }
        tap("Retry");
        waitFor(() -> preview() != null);
        assertEquals("Heard 0 bytes of audio/mp4", preview());
    }

    @Test
    public void editThenUndo() throws Exception {
        ready();
        dictate();
        // Edit records a spoken instruction applied to the draft; Undo restores the earlier text
        // and the Undo key goes away.
        tap("Edit");
        tap("Finish edit 0:00");
        waitFor(() -> preview() != null && preview().contains("edited"));
        assertEquals("Heard 0 bytes of audio/mp4, edited with 0 bytes of audio/mp4", preview());
        tap("Undo");
        assertEquals("Heard 0 bytes of audio/mp4", preview());
        assertNull(find(keyboard.view(), "Undo"));

        tap("Edit");
        tap("Finish edit 0:00");
        waitFor(() -> find(keyboard.view(), "Undo") != null);
        assertEquals("Heard 0 bytes of audio/mp4, edited with 0 bytes of audio/mp4", preview());
        tap("Undo");
        Spinner tone = keyboard.view().findViewById(R.id.writing_tone);
        // A tone chosen after the second undo restyles the restored text, not the edited one.
        tone.setSelection(WritingTone.POLITE.ordinal());
        ShadowLooper.idleMainLooper();
        waitFor(() -> "(polite) Heard 0 bytes of audio/mp4".equals(preview()));
        tap("Insert");
        assertEquals("(polite) Heard 0 bytes of audio/mp4", field.getText().toString());
        // The accepted suffix @4 follows the recording, both edits and the restyle, with neither
        // undo adding to it.
        waitFor(() -> server.lastAccepted().endsWith("@4"));
    }

    @Test
    public void changeToneRestylesAndBecomesTheDefault() throws Exception {
        ready();
        dictate();
        Spinner tone = keyboard.view().findViewById(R.id.writing_tone);
        // Choosing a tone in the keyboard restyles the draft, saves it as the default and moves
        // the settings screen's own tone spinner to match.
        tone.setSelection(WritingTone.POLITE.ordinal());
        ShadowLooper.idleMainLooper();
        waitFor(() -> "(polite) Heard 0 bytes of audio/mp4".equals(preview()));
        assertEquals(WritingTone.POLITE, WritingTone.saved(KeyboardJobsTest.prefs()));
        Spinner settingsTone = settings.findViewById(R.id.setting_writing_tone);
        assertEquals(WritingTone.POLITE.ordinal(), settingsTone.getSelectedItemPosition());
        tap("Insert");
        assertEquals("(polite) Heard 0 bytes of audio/mp4", field.getText().toString());
        // One recording and one restyle, so the accepted suffix is @2.
        waitFor(() -> server.lastAccepted().endsWith("@2"));
    }

    @Test
    public void enterAfterInsertUsesSendElseEnterAndWaitsInTerminals() throws Exception {
        KeyboardJobsTest.prefs().edit().putBoolean("enterAfterDictationInsert", true).apply();
        ready();
        dictate();
        CheckBox option = (CheckBox) find(keyboard.view(), "Enter after insert");
        assertTrue(option.isChecked());
        tap("Insert");
        // In a plain field Enter after insert appends a newline.
        assertEquals("Heard 0 bytes of audio/mp4\n", field.getText().toString());

        int[] sent = {0};
        EditText chat = field.getRootView().findViewById(R.id.test_email);
        chat.setImeOptions(EditorInfo.IME_ACTION_SEND);
        // The listener counts SEND actions and returns true to consume them; ++sent[0] > 0 is
        // always true, so the count is its only effect.
        chat.setOnEditorActionListener((view, action, event) -> action == EditorInfo.IME_ACTION_SEND && ++sent[0] > 0);
        keyboard.bind(chat);
        dictate();
        tap("Insert");
        assertEquals(1, sent[0]);
        // A field whose IME action is SEND receives that action once and no newline.
        assertEquals("Heard 0 bytes of audio/mp4", chat.getText().toString());

        KeyboardJobsTest.prefs().edit().putBoolean("forceTerminal", true).apply();
        field.setImeOptions(EditorInfo.IME_ACTION_NONE);
        keyboard.bind(field);
        var keys = new java.util.ArrayList<Integer>();
        field.setOnKeyListener((view, code, event) -> event.getAction() == KeyEvent.ACTION_DOWN && keys.add(code));
        dictate();
        tap("Insert");
        // With forceTerminal set, nothing is sent at Insert; the Enter key event arrives only
        // after the looper advances 200 ms.
        assertTrue(keys.isEmpty());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(java.util.List.of(KeyEvent.KEYCODE_ENTER), keys);
    }

    @Test
    public void sessionEndingDuringADictationClearsIt() throws Exception {
        ready();
        dictate();
        // Forgetting the current token with a notice ends the session while a draft is showing.
        AccountSession.get(app()).forget(AccountSession.get(app()).current().token, "Signed out elsewhere.");
        ShadowLooper.idleMainLooper();
        // The draft is removed from the keyboard, which shows the notice and a Sign in key
        // instead.
        assertNull(preview());
        assertNotNull(find(keyboard.view(), "Signed out elsewhere."));
        assertNotNull(find(keyboard.view(), "Sign in"));
    }
}
