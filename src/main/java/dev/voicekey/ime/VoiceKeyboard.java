/*
 * An input method service that draws a keyboard panel with a header (typing label, voice button,
 * dictation controls and preview) above a key grid, and sends each key press to the current editor
 * connection. Presses go through printable, backspace, enter and special, which either feed the
 * QWERTY Hangul, phone-keypad Hangul or CJK composers and update the composing text, or commit
 * text and send synthesized key events. Terminals get raw key events, and their pending syllable
 * is shown in the header instead of the editor. Shared modes (symbol, Ctrl, shift, shortcut
 * picker), the composers and the captured editor are reset on a new field, a session change and a
 * language preference change, and drawKeys and showHeader then rebuild their views from scratch.
 * Typing needs a verified account session or this app's own auth field, and delayed work such as
 * the post-insert ENTER and the session recheck is cancelled whenever the field or view goes away.
 */
package dev.voicekey.ime;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.InsetDrawable;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

public final class VoiceKeyboard extends InputMethodService {
    /**
     * Preference keys read here and elsewhere in the package: whether the terminal navigation row
     * is shown, the stored one-character symbol for each layout's shortcut key, and whether
     * inserting dictated text is followed by ENTER.
     */
    static final String TERMINAL_KEYS = "terminalKeys";
    static final String QWERTY_LEFT = "qwertyLeftSymbol";
    static final String QWERTY_RIGHT = "qwertyRightSymbol";
    static final String NARAT_SYMBOL = "naratSymbol";
    static final String CHEON_SYMBOL = "cheonSymbol";
    static final String ENTER_AFTER_INSERT = "enterAfterDictationInsert";
    /**
     * OFF, a one-shot shift that printable clears after the next non-symbol key, or a lock reached
     * only by a second tap within the double-tap timeout on non-Korean, non-symbol layouts.
     */
    private enum Shift { OFF, ONCE, LOCKED }
    /**
     * Background for the recording button; key() recognises this exact value and gives it white
     * text.
     */
    private static final int RECORD_RED = 0xffac363b;
    /**
     * LATIN is also the physical-key source for every non-Dvorak, non-symbol row, so Korean rows
     * are read position by position against it: KOREAN and SHIFT_KO rows must be no longer than
     * the LATIN row at the same index.
     */
    private static final String[] LATIN = {"qwertyuiop", "asdfghjkl", "zxcvbnm"};
    private static final String[] DVORAK = {"',.pyfgcrl", "aoeuidhtns", ";qjkxbmwv"};
    private static final String[] KANA = {"あいうえおかきくけこ", "さしすせそたちつてと", "なにぬねのはひふへほ", "まみむめもやゆよ", "らりるれろわをんー"};
    private static final String[] KOREAN = {"ㅂㅈㄷㄱㅅㅛㅕㅑㅐㅔ", "ㅁㄴㅇㄹㅎㅗㅓㅏㅣ", "ㅋㅌㅊㅍㅠㅜㅡ"};
    private static final String[] SHIFT_KO = {"ㅃㅉㄸㄲㅆㅛㅕㅑㅒㅖ", "ㅁㄴㅇㄹㅎㅗㅓㅏㅣ", "ㅋㅌㅊㅍㅠㅜㅡ"};
    /**
     * Symbol pages shown with shift off and on; drawQwerty stretches their third row so its keys
     * together fill seven key widths.
     */
    private static final String[] SYMBOLS = {"+×÷=/_<>[]", "!@#$%^&*()", "-'\":;?"};
    private static final String[] MORE = {"~`|•√π÷×¶∆", "£¢€¥₩\\{}°=", "©®™℅♡☆"};
    /**
     * Choices for the long-press shortcut picker, laid out 24 per page as three rows of eight; the
     * picker opens on the page that holds the current symbol.
     */
    private static final String SHORTCUT_SYMBOLS =
        ".,?!:;…·~@#-_/'\"()[]{}<>+=*%&$\\|^₩€£¥`—–•＋×÷°℃©®™♡♥☆★※±≠≤≥「」『』【】、。¡¿«»“”‘’";
    private static final float VOICE_INPUT_WEIGHT = 1.5f;
    private static final float INPUT_LABEL_WEIGHT = 2f;
    private static final int MENU_GAP_DP = 6;
    /**
     * Used only in terminals; other fields get the post-insert ENTER posted with no delay.
     */
    private static final int TERMINAL_ENTER_DELAY_MS = 200;

    /**
     * Three independent composers; pendingText reads whichever applies to the active input, and
     * resetComposition always clears all three together.
     */
    private final HangulComposer hangul = new HangulComposer();
    private final PhoneHangul phoneHangul = new PhoneHangul();
    private final CjkComposition cjk = new CjkComposition();
    private CjkLexicon lexicon;
    /**
     * Lexicon matches for the current CJK input, replaced asynchronously by updateCjk's lookup
     * callback and emptied on every reset.
     */
    private List<String> candidates = Collections.emptyList();
    private TypingLanguage language;
    private EnumSet<TypingLanguage> languages;
    /**
     * Cached Korean layout option, reloaded whenever the language preferences change; compared
     * with PhoneHangul.QWERTY and NARAT to choose the Korean key grid.
     */
    private int koreanLayout;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Turns a character into the key-event sequence that types it, used by sendAscii for terminal
     * and Ctrl input.
     */
    private final KeyCharacterMap keyMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
    private LinearLayout panel, header, keys, typingBar;
    private KeyboardKey recordingButton;
    private Dictation voice;
    private KeyboardAppearance appearance;
    /**
     * Computed by applyAppearance: the factor applied to every row height, and the pixel budget
     * the header may use.
     */
    private float rowScale;
    private int headerHeightLimitPx;
    /**
     * Preference key whose symbol the picker is assigning; while non-null, drawKeys shows the
     * picker instead of the layout and Back closes it.
     */
    private String editingShortcut;
    private int shortcutPage;
    private boolean compact;
    // Navigation insets last dispatched to the panel.
    private android.graphics.Insets dispatchedNavigation;
    private WindowManager displayWindows;
    private SharedPreferences prefs;
    private KeyHaptics haptics;
    private AccountSession sessions;
    /**
     * The connection captured when input starts; delayed actions compare it with the current one
     * to detect that the field changed.
     */
    private InputConnection editor;
    private String targetPackage, activeToken;
    private int targetField, inputType;
    /**
     * Derived from the field in refreshMode; insertingVoice only guards insertVoice against a
     * nested call.
     */
    private boolean terminal, forceAscii, allowProfileLearning, insertingVoice, privateTextField, asciiText;
    private boolean symbol, ctrl;
    private Shift shift = Shift.OFF;
    /**
     * Uptime of the tap that turned shift on, compared with the double-tap timeout in pressShift.
     */
    private long lastShiftTap;

    /**
     * A language change first commits the pending syllable under the old language, then reloads
     * the enabled set, active language and Korean layout and drops picker, symbol, Ctrl and shift
     * modes. The layoutPreference test uses the language active before the reload, so only the
     * current language's layout key triggers it. applyAppearance does nothing until the input view
     * exists.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener appearanceChanged = (p, key) -> {
        if ("typingLanguages".equals(key) || "activeTypingLanguage".equals(key)
                || "koreanEnabled".equals(key) || language.layoutPreference.equals(key)) {
            finishSyllable();
            languages = TypingLanguage.enabled(p);
            language = TypingLanguage.active(p);
            koreanLayout = layout(TypingLanguage.KO);
            // A layout preference can arrive while symbols are active.
            editingShortcut = null;
            symbol = false;
            ctrl = false;
            shift = Shift.OFF;
            applyAppearance();
        } else if (TERMINAL_KEYS.equals(key)) {
            // Ctrl is cleared because its only key sits in the terminal row that this setting can
            // hide.
            ctrl = false;
            applyAppearance();
        } else if ("voiceProcessingConsentV1".equals(key) && !p.getBoolean(key, false)) {
            clearDictation();
        } else if ("keyboardTheme".equals(key) || "keyboardColor".equals(key)
                || "keyboardHeight".equals(key) || "voiceMenuHeight".equals(key)) {
            applyAppearance();
        }
    };

    /**
     * Held in a field so onDestroy removes the same instance that onCreate registered.
     */
    private final Runnable sessionChanged = this::sessionChanged;
    // Rechecks the session every minute while the keyboard is shown.
    private final Runnable revalidateSession = new Runnable() {
        // Reschedules itself after each check; onStartInputView removes any pending copy before
        // starting it, so at most one loop runs, and onFinishInputView and onDestroy stop it.
        @Override public void run() {
            sessions.check(false);
            main.postDelayed(this, AccountSession.RECHECK_MS);
        }
    };

    /**
     * Posted by insertVoice, so it rechecks at run time that the same connection is still current,
     * the view is shown and voice is allowed. Outside terminals, a field whose action is exactly
     * SEND without the no-enter flag gets that action; otherwise, or if the action is refused, an
     * ENTER key down and up is sent.
     */
    private final Runnable submitInsertedText = () -> {
        if (editor == null || editor != getCurrentInputConnection()
                || !isInputViewShown() || !voiceAllowed()) return;
        EditorInfo f = getCurrentInputEditorInfo();
        if (!terminal && f != null && (f.imeOptions & (EditorInfo.IME_MASK_ACTION
                | EditorInfo.IME_FLAG_NO_ENTER_ACTION)) == EditorInfo.IME_ACTION_SEND
                && editor.performEditorAction(EditorInfo.IME_ACTION_SEND)) return;
        sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER);
    };

    /**
     * Loads preferences and language state, registers the preference and session listeners, and
     * records the current token so sessionChanged can tell a real change. The preference listener
     * is registered before the dictation exists, which clearDictation allows for. Leftover
     * dictation-*.m4a files in the cache directory are deleted; listFiles returns null when the
     * directory cannot be listed.
     */
    @Override public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("keyboard", MODE_PRIVATE);
        haptics = new KeyHaptics(this, prefs);
        lexicon = new CjkLexicon(this, main);
        languages = TypingLanguage.enabled(prefs);
        language = TypingLanguage.active(prefs);
        koreanLayout = layout(TypingLanguage.KO);
        prefs.registerOnSharedPreferenceChangeListener(appearanceChanged);
        sessions = AccountSession.get(this);
        sessions.addListener(sessionChanged);
        activeToken = token();
        voice = new Dictation(this, this::showHeader);
        File[] stale = getCacheDir().listFiles((directory, name) ->
                name.startsWith("dictation-") && name.endsWith(".m4a"));
        if (stale != null)
            for (File file : stale)
                file.delete();
    }

    /**
     * The input view is never shown in fullscreen extract mode.
     */
    @Override public boolean onEvaluateFullscreenMode() { return false; }

    /**
     * A restart for the same field (same id, input type, ASCII flag and package) with a live
     * connection keeps modes and terminal composition and only refreshes derived state. Any other
     * start is handled as a new field: queued ENTER and touches are cancelled, all composition and
     * modes are dropped, and dictation is cleared.
     */
    @Override public void onStartInput(EditorInfo f, boolean restarting) {
        super.onStartInput(f, restarting);
        boolean ascii = (f.imeOptions & EditorInfo.IME_FLAG_FORCE_ASCII) != 0;
        if (restarting && editor != null && f.fieldId == targetField && f.inputType == inputType
                && ascii == forceAscii && Objects.equals(targetPackage, f.packageName)) {
            // Outside terminals the pending syllable is the editor's composing text, so it is
            // committed before the connection is replaced; in terminals it stays in the composer.
            if (!terminal) finishSyllable();
            editor = getCurrentInputConnection();
            refreshMode(f);
            // Voice input may have become disallowed for this field.
            if (!voiceAllowed() && voice.state != Dictation.State.IDLE)
                voice.clear();
            return;
        }
        main.removeCallbacks(submitInsertedText);
        // Drops taps still queued for the previous field's keys.
        if (panel != null) panel.cancelPendingInputEvents();
        resetComposition();
        editor = getCurrentInputConnection();
        targetPackage = f.packageName;
        targetField = f.fieldId;
        // A shortcut-editor binding is tied to the current field/IME instance.
        editingShortcut = null;
        symbol = false;
        ctrl = false;
        shift = Shift.OFF;
        refreshMode(f);
        voice.clear();
    }

    /**
     * terminal means raw key-event mode. It is off for this app's auth field, number and phone
     * fields and password fields; otherwise it is on when forceTerminal is set, the field has
     * TYPE_NULL, or the package is one of the two listed shell apps. Example: a plain text field
     * with TYPE_NULL in any app gives terminal true. inputType is stored first because numberPad
     * reads it.
     */
    private void refreshMode(EditorInfo f) {
        inputType = f.inputType;
        forceAscii = (f.imeOptions & EditorInfo.IME_FLAG_FORCE_ASCII) != 0;
        allowProfileLearning = (f.imeOptions & EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) == 0;
        boolean mobileShell = "com.server.auditor.ssh.client".equals(f.packageName)
                || "com.termux".equals(f.packageName);
        privateTextField = isPrivateTextField(f, mobileShell);
        terminal = !(authEditor() || numberPad() || privateTextField
                || (!prefs.getBoolean("forceTerminal", false)
                        && f.inputType != EditorInfo.TYPE_NULL && !mobileShell));
        asciiText = prefs.getBoolean("asciiText", false);
    }

    /**
     * Reports password-style fields using only the class and variation bits. Example: a
     * visible-password field in a shell app with both initial selection ends at -1 and the
     * no-extract flag set is not private; the same field elsewhere is.
     */
    static boolean isPrivateTextField(EditorInfo f, boolean unreliableInputType) {
        int variation = f.inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        if (variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
            // Terminal apps may use visible-password fields for ordinary input; there
            // only a field with a known selection or without the no-extract flag counts.
            return !unreliableInputType || f.initialSelStart >= 0 || f.initialSelEnd >= 0
                    || (f.imeOptions & EditorInfo.IME_FLAG_NO_EXTRACT_UI) == 0;
        }
        return variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);
    }

    /**
     * True for number and phone classes, which switches drawKeys to the number pad and turns off
     * Korean, CJK, voice and terminal mode.
     */
    private boolean numberPad() {
        int klass = inputType & InputType.TYPE_MASK_CLASS;
        return klass == InputType.TYPE_CLASS_NUMBER
                || klass == InputType.TYPE_CLASS_PHONE;
    }

    private boolean useKorean() {
        return language == TypingLanguage.KO && !forceAscii && !numberPad();
    }

    private boolean useCjk() {
        return (language == TypingLanguage.JA || language == TypingLanguage.ZH)
                && !forceAscii && !numberPad() && !privateTextField && !authEditor();
    }

    /**
     * Reads the stored layout option for the language, with 3 as the default for Korean and 2 for
     * all others.
     */
    private int layout(TypingLanguage language) {
        return KeyboardAppearance.option(prefs, language.layoutPreference,
                language == TypingLanguage.KO ? 3 : 2);
    }

    /**
     * True only when the target field is in this app's own package and SettingsActivity.authField
     * accepts its field id, which lets sign-in typing work without a session.
     */
    private boolean authEditor() {
        return getPackageName().equals(targetPackage) && SettingsActivity.authField(targetField);
    }

    private boolean typingAllowed() {
        return sessions.current() != null || authEditor();
    }

    /**
     * Voice needs a session and is never offered in the auth field, number pads, force-ASCII
     * fields or password fields.
     */
    private boolean voiceAllowed() {
        return sessions.current() != null && !authEditor() && !numberPad()
                && !forceAscii && !privateTextField;
    }

    private String token() {
        AccountSession.Verified current = sessions.current();
        return current == null ? null : current.token;
    }

    /**
     * Compares tokens rather than session objects, so a recheck that returns the same token (or
     * null again) changes nothing. A real change drops all modes, cancels the queued ENTER, clears
     * dictation and redraws.
     */
    private void sessionChanged() {
        String token = token();
        if (Objects.equals(token, activeToken)) return;
        activeToken = token;
        editingShortcut = null;
        symbol = false;
        ctrl = false;
        shift = Shift.OFF;
        // Commit any composing text before the composition is dropped.
        if (editor != null && !terminal && !pendingText().isEmpty()) editor.finishComposingText();
        // Terminal syllables live only in the composer, so they are discarded here, not committed.
        resetComposition();
        // Expiry or account replacement must invalidate delayed ENTER delivery.
        main.removeCallbacks(submitInsertedText);
        // Expired or replaced sessions may not restore an old recognized preview.
        clearDictation();
        drawKeys();
    }

    private void clearDictation() {
        // The preference listener is registered before the dictation exists.
        if (voice != null) voice.clear();
    }

    /**
     * Builds the panel as a vertical stack of the header and the key grid. On API level R and
     * later it also follows insets, so the panel is padded clear of navigation and cutout areas.
     */
    @Override public View onCreateInputView() {
        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(d(2), d(2), d(2), d(3));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A window context reports the display's current metrics and system insets.
            displayWindows = createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null)
                    .getSystemService(WindowManager.class);
            dispatchedNavigation = android.graphics.Insets.NONE;
            // Records the insets dispatched to the panel itself and defers the padding until after
            // layout; layout changes also reschedule it, since the result depends on the panel's
            // position on screen.
            panel.setOnApplyWindowInsetsListener((v, incoming) -> {
                if (v == panel) dispatchedNavigation = incoming.getInsets(navigationInsetTypes());
                v.post(() -> applyNavigationPadding(v));
                return incoming;
            });
            panel.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) ->
                v.post(() -> applyNavigationPadding(v)));
        }
        header = column();
        keys = column();
        panel.addView(header);
        LinearLayout.LayoutParams keyboardParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        // Restore the visual separation between the control bar and key grid.
        keyboardParams.topMargin = d(6);
        panel.addView(keys, keyboardParams);
        applyAppearance();
        return panel;
    }

    /**
     * Every inset kind that can cover the bottom or sides of the panel: navigation and caption
     * bars, mandatory gesture areas and display cutouts.
     */
    private static int navigationInsetTypes() {
        return WindowInsets.Type.navigationBars() | WindowInsets.Type.captionBar()
                | WindowInsets.Type.mandatorySystemGestures()
                | WindowInsets.Type.displayCutout();
    }

    /**
     * Takes the larger of the dispatched insets and the display window's own insets per side, then
     * adds to the base padding only how far the panel reaches into each band. Example: with a 48px
     * bottom band and the panel ending at the screen bottom, 48 is added; a panel ending 48px
     * higher gets nothing extra. Padding is set only when a value changes, so repeated calls do no
     * work.
     */
    private void applyNavigationPadding(View v) {
        if (v != panel || v.getWidth() == 0 || v.getHeight() == 0 || !v.isAttachedToWindow()) return;
        WindowMetrics displayMetrics = displayWindows.getCurrentWindowMetrics();
        android.graphics.Insets navigation = android.graphics.Insets.max(
                dispatchedNavigation,
                displayMetrics.getWindowInsets().getInsets(navigationInsetTypes()));
        Rect safeScreen = displayMetrics.getBounds();
        int[] origin = new int[2];
        v.getLocationOnScreen(origin);
        // Pad only the part of the panel that overlaps the system bars.
        int left = d(2) + Math.max(0, safeScreen.left + navigation.left - origin[0]);
        int right = d(2) + Math.max(0, origin[0] + v.getWidth()
                - (safeScreen.right - navigation.right));
        int bottom = d(3) + Math.max(0, origin[1] + v.getHeight()
                - (safeScreen.bottom - navigation.bottom));
        if (left != v.getPaddingLeft() || right != v.getPaddingRight()
                || bottom != v.getPaddingBottom()) v.setPadding(left, d(2), right, bottom);
    }

    /**
     * Rebuilds theme, heights and both view areas. rowScale is capped so all rows fit in 90% of
     * the screen height less a fixed margin. Example, portrait, 640dp, no terminal row: keys
     * 42+48×4=234, menu 38×2+57=133, available 640×0.9−5−6=565, cap 565/(78+234+133)≈1.27, so a
     * height scale of 1 stays 1 and the header limit is d(565−234)=d(331).
     */
    private void applyAppearance() {
        if (panel == null) return;
        // Forces the typing bar to be rebuilt.
        typingBar = null;
        appearance = new KeyboardAppearance(this, prefs);
        Configuration display = getResources().getConfiguration();
        compact = display.orientation == Configuration.ORIENTATION_LANDSCAPE;
        rowScale = appearance.heightScale;
        // With an unknown screen height (0) there is no cap and no header limit.
        headerHeightLimitPx = Integer.MAX_VALUE;
        if (display.screenHeightDp > 0) {
            int digitHeight = digitHeight();
            int keysHeight = digitHeight + letterHeight() * 4
                    + (showTerminalKeys() ? navHeight() : 0);
            int menuHeight = barHeight() * 2 + voiceActionHeight();
            float availableDp = display.screenHeightDp * 0.9f
                    - 5f - MENU_GAP_DP;
            rowScale = Math.min(rowScale,
                    availableDp / (previewHeight() + keysHeight + menuHeight));
            headerHeightLimitPx = d((int) (availableDp - keysHeight * rowScale));
        }
        panel.setBackgroundColor(appearance.board);
        showHeader();
        drawKeys();
    }

    /**
     * Unscaled dp heights; the smaller values apply in landscape.
     */
    private int barHeight() { return compact ? 30 : 38; }
    private int voiceActionHeight() { return barHeight() * 3 / 2; }
    private int digitHeight() { return compact ? 29 : 42; }
    private int letterHeight() { return compact ? 33 : 48; }
    private int navHeight() { return compact ? 27 : 36; }
    private int previewHeight() { return compact ? 44 : 78; }

    /**
     * Refreshes the field state again, asks for fresh insets, rebuilds the views, and restarts the
     * session recheck loop; removing the pending copy first keeps only one loop running.
     */
    @Override public void onStartInputView(EditorInfo f, boolean restarting) {
        super.onStartInputView(f, restarting);
        editor = getCurrentInputConnection();
        refreshMode(f);
        if (panel != null) panel.requestApplyInsets();
        applyAppearance();
        main.removeCallbacks(revalidateSession);
        revalidateSession.run();
    }

    /**
     * Stops the recheck loop, closes the picker and commits the pending syllable while the
     * connection is still valid, then cancels the ENTER and queued taps and clears dictation
     * before the base class finishes the view.
     */
    @Override public void onFinishInputView(boolean finishing) {
        main.removeCallbacks(revalidateSession);
        editingShortcut = null;
        finishSyllable();
        // Delayed ENTER is never sent after its field/keyboard view is gone.
        main.removeCallbacks(submitInsertedText);
        if (panel != null) panel.cancelPendingInputEvents();
        voice.clear();
        super.onFinishInputView(finishing);
    }

    @Override public void onFinishInput() {
        main.removeCallbacks(submitInsertedText);
        finishSyllable();
        voice.clear();
        // Clearing the editor makes every later callback that checks it return without acting on
        // the old field.
        editor = null;
        super.onFinishInput();
    }

    @Override public void onDestroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(appearanceChanged);
        sessions.removeListener(sessionChanged);
        voice.destroy();
        lexicon.close();
        // Clears everything still queued on the shared main handler, including the recording tick.
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * A non-negative candidateEnd means the editor reports a composing region. Any selection that
     * is not a collapsed cursor at its end commits it and resets the composers, so later keys do
     * not extend text the cursor has left. Example: composing 5..7 and a tap at 3 gives
     * start=end=3, not 7, so it commits.
     */
    @Override public void onUpdateSelection(int oldStart, int oldEnd, int start, int end,
            int candidateStart, int candidateEnd) {
        super.onUpdateSelection(oldStart, oldEnd, start, end, candidateStart, candidateEnd);
        // Moving the cursor away from the composing region commits it.
        if (!terminal && editor != null && !pendingText().isEmpty() && candidateEnd >= 0
                && (start != candidateEnd || end != candidateEnd)) {
            editor.finishComposingText();
            resetComposition();
            showHeader();
        }
    }

    /**
     * Every dp size in this class passes through here.
     */
    private int d(int dp) { return Ui.dp(this, dp); }

    private LinearLayout column() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    /**
     * Scales a dp height by rowScale and rounds to whole dp before conversion. Example: 48dp at
     * 0.9 gives 43.2, so 43dp.
     */
    private int scaledHeightPx(int denseDp) {
        return d(Math.round(denseDp * rowScale));
    }

    private LinearLayout row(LinearLayout parent, int denseDp) {
        return addRowPx(parent, scaledHeightPx(denseDp));
    }

    private LinearLayout menuRow(int denseDp) {
        return addRowPx(header, menuHeightPx(denseDp));
    }

    /**
     * Header rows get the extra menu height factor on top of rowScale.
     */
    private int menuHeightPx(int denseDp) {
        return d(Math.round(denseDp * rowScale * appearance.menuHeightScale));
    }

    /**
     * Adds a centered, full-width row of an exact pixel height to the given parent.
     */
    private LinearLayout addRowPx(LinearLayout parent, int heightPx) {
        LinearLayout l = new LinearLayout(this);
        l.setGravity(Gravity.CENTER);
        parent.addView(l, LinearLayout.LayoutParams.MATCH_PARENT, heightPx);
        return l;
    }

    /**
     * Text colour follows the background: white on record red, the accent's contrast colour on the
     * accent, ink otherwise. Each key takes a zero-width slot, so sibling weights set its width,
     * and is inset by d(1) at the sides and d(1) or d(2) vertically. The action is skipped when
     * typing is no longer allowed or the row has been removed by a redraw.
     */
    private KeyboardKey key(LinearLayout parent, String label, float weight,
            int sp, int background, Runnable action) {
        int text = background == RECORD_RED ? 0xffffffff
                : background == appearance.accent ? appearance.onAccent : appearance.ink;
        KeyboardKey b = new KeyboardKey(this, haptics, prefs);
        b.setText(label);
        b.setTextSize(sp);
        b.setTextColor(text);
        Ui.styleButton(b, background, () -> {
            // Redraw and exits can run while handler-dispatched touches are already queued.
            if (typingAllowed() && parent.isAttachedToWindow()) action.run();
        });
        int side = d(1), vertical = d(compact ? 1 : 2);
        b.setBackground(new InsetDrawable(b.getBackground(),
                side, vertical, side, vertical));
        parent.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight));
        return b;
    }

    private void settings() { openSettings(Intent.ACTION_APPLICATION_PREFERENCES); }

    private void openSettings(String action) {
        Intent i = new Intent(action, null, this, SettingsActivity.class);
        // A service context can only start an activity in a new task; CLEAR_TOP reuses an existing
        // settings screen.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     * The fixed width replaces the weight that key() assigned.
     */
    private void settingsKey(LinearLayout parent, int dpWidth) {
        KeyboardKey settings =
                key(parent, getString(R.string.settings), 1f, 16, appearance.function, this::settings);
        settings.showIcon(R.drawable.key_settings);
        settings.setContentDescription(getString(R.string.settings));
        settings.setLayoutParams(
                new LinearLayout.LayoutParams(d(dpWidth), LinearLayout.LayoutParams.MATCH_PARENT));
    }

    private KeyboardKey voiceKey(LinearLayout parent, int label, float weight,
            int sp, int background, Runnable action) {
        // The lane may have been dismissed while a handler-dispatched tap was queued.
        return key(parent, getString(label), weight, sp, background, () -> {
            // showHeader clears the header with removeAllViews, so a row from an earlier drawing
            // no longer has the header as parent and its tap is ignored.
            if (parent.getParent() == header && parent.isAttachedToWindow()) action.run();
        });
    }

    /**
     * A zero-weight, wrap-content button at least 48 wide, so it keeps its text width beside
     * weighted keys.
     */
    private void previewButton(LinearLayout parent, int label, int background, Runnable action) {
        KeyboardKey button = voiceKey(parent, label, 0f, 14, background, action);
        button.setMinWidth(d(48));
        button.setPadding(d(10), 0, d(10), 0);
        button.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * The auto-size range needs a maximum above the minimum, so the top is at least one pixel over
     * d(8) even where 14sp is smaller; sizes step by one pixel.
     */
    private void fitPreviewLabel(TextView label) {
        label.setSingleLine(true);
        label.setHorizontallyScrolling(false);
        label.setIncludeFontPadding(false);
        label.setPaddingRelative(d(1), 0, d(1), 0);
        int standardPx = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 14f, getResources().getDisplayMetrics()));
        // Shrink to fit the measured width, between 8dp and the standard 14sp.
        label.setAutoSizeTextTypeUniformWithConfiguration(
                d(8), Math.max(d(8) + 1, standardPx), 1,
                TypedValue.COMPLEX_UNIT_PX);
    }

    /**
     * Adds the auto-ENTER checkbox and a tone dropdown to the given row. The checkbox starts from
     * its compound padding as base width and grows by weight 2.1, the spinner by 1.8. The checked
     * state is written straight to preferences, so insertVoice reads it at insert time.
     */
    private void previewOptions(LinearLayout options, Dictation.Draft draft) {
        CheckBox autoEnter = new CheckBox(this);
        autoEnter.setText(R.string.enter_after_insert);
        fitPreviewLabel(autoEnter);
        autoEnter.setTextColor(appearance.ink);
        autoEnter.setButtonTintList(ColorStateList.valueOf(appearance.ink));
        autoEnter.setChecked(prefs.getBoolean(ENTER_AFTER_INSERT, false));
        autoEnter.setOnCheckedChangeListener((buttonView, checked) -> {
            haptics.press(buttonView);
            prefs.edit().putBoolean(ENTER_AFTER_INSERT, checked).apply();
        });
        int checkboxWidth = autoEnter.getCompoundPaddingLeft()
                + autoEnter.getCompoundPaddingRight();
        options.addView(autoEnter, new LinearLayout.LayoutParams(
                checkboxWidth, LinearLayout.LayoutParams.MATCH_PARENT, 2.1f));

        // Match the popup theme to a dark or light board.
        Context popup = new ContextThemeWrapper(this,
                Color.luminance(appearance.board) < 0.35
                        ? android.R.style.Theme_Material
                        : android.R.style.Theme_Material_Light);
        Spinner tone = new Spinner(popup, Spinner.MODE_DROPDOWN);
        TypedValue clickBackground = new TypedValue();
        popup.getTheme().resolveAttribute(
                android.R.attr.selectableItemBackground, clickBackground, true);
        tone.setBackgroundResource(clickBackground.resourceId);
        tone.setPadding(0, 0, 0, 0);
        tone.setId(R.id.writing_tone);
        tone.setContentDescription(getString(R.string.writing_tone)
                + ", " + getString(draft.tone.label));
        WritingTone[] tones = WritingTone.values();
        String[] labels = WritingTone.labels(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                popup, android.R.layout.simple_spinner_item, labels) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                TextView value = (TextView) super.getView(position, convertView, parent);
                // The arrow is added only to the closed spinner view; the dropdown rows use the
                // plain dropdown layout.
                value.setText(getItem(position) + " ▾");
                value.setGravity(Gravity.CENTER);
                fitPreviewLabel(value);
                return value;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tone.setAdapter(adapter);
        // Selecting without animation before the listener is attached keeps the current tone from
        // being requested again.
        tone.setSelection(draft.tone.ordinal(), false);
        tone.setEnabled(draft.canEdit());
        tone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // Acts only while this spinner is shown, its draft is still the current preview
                // and the tone really differs, so a stale or initial selection does nothing.
                if (tone.isAttachedToWindow() && voice.preview() == draft
                        && tones[position] != draft.tone) voice.changeTone(tones[position]);
            }

            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        options.addView(tone, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.8f));
    }
    /**
     * Adds a scrolling message and draft text right below the first header row (index 1). Its
     * height is the preferred 51dp without a draft or 78dp with one, capped by previewHeight and
     * scaled, then limited to what the header budget leaves. Example: a 600px budget with rows of
     * 100px and 60px leaves 440px.
     */
    private void previewText(String message, Dictation.Draft draft) {
        ScrollView scroller = new ScrollView(this);
        LinearLayout p = column();
        p.setPadding(d(7), d(5), d(7), d(5));
        p.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        if (!message.isEmpty()) p.addView(Ui.text(this, message, 15, appearance.ink, false));
        if (draft != null) {
            TextView preview = Ui.text(this, draft.text, 15, appearance.ink, false);
            preview.setId(R.id.dictation_preview_text);
            p.addView(preview);
        }
        scroller.addView(p);
        int available = headerHeightLimitPx;
        // The scroller is not attached yet, so existing rows identify its sibling budget.
        for (int index = 0; index < header.getChildCount(); index++)
            available -= header.getChildAt(index).getLayoutParams().height;
        int preferred = scaledHeightPx(Math.min(draft == null ? 51 : 78, previewHeight()));
        // Keep a positive height even when no room is left.
        header.addView(scroller, 1, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.min(preferred, Math.max(1, available))));
    }


    /**
     * Rebuilds the header for one of four states: idle typing (delegated, reusing the bar), no
     * session (sign-in and keyboard switch), recording or sending, and preview or error. Dictation
     * calls this on each state change. The tick is stopped first and only the recording branch
     * restarts it; the screen is kept on only while recording.
     */
    private void showHeader() {
        if (header == null || voice == null) return;
        panel.setKeepScreenOn(voice.state == Dictation.State.RECORDING);
        main.removeCallbacks(tick);
        recordingButton = null;
        boolean allowed = typingAllowed();
        if (allowed && voice.state == Dictation.State.IDLE) {
            showTypingHeader();
            return;
        }
        typingBar = null;
        header.removeAllViews();
        // Without a session only sign-in and switching are offered; drawKeys shows no keys in this
        // state.
        if (!allowed) {
            LinearLayout bar = row(header, 54);
            String notice = sessions.expiryNotice();
            if (!notice.isEmpty()) {
                TextView expiry = Ui.text(this, notice, 14, appearance.ink, false);
                expiry.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
                header.addView(expiry);
            }
            bar.addView(Ui.button(this, getString(R.string.sign_in),
                    14, appearance.accent, appearance.onAccent, this::settings),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            bar.addView(Ui.button(this, getString(R.string.switch_keyboard),
                    14, appearance.function, appearance.ink,
                    () -> getSystemService(InputMethodManager.class).showInputMethodPicker()),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            return;
        }
        Dictation.Draft draft = voice.preview();
        boolean compactRecording = voice.state == Dictation.State.RECORDING;
        boolean compactSending = voice.state == Dictation.State.SENDING;
        // Recording and sending use the taller action row; preview and error use the normal bar
        // height.
        LinearLayout mic = menuRow(compactRecording || compactSending ? voiceActionHeight() : barHeight());
        if (compactRecording) {
            // A recording made while a draft exists is labelled as an edit recording.
            int finish = draft == null ? R.string.finish_recording : R.string.finish_edit_recording;
            recordingButton = voiceKey(mic, finish, 3f, 15, RECORD_RED, voice::finish);
            recordingButton.setContentDescription(getString(finish));
            voiceKey(mic, R.string.cancel, 1f, 14, appearance.function, voice::cancel);
            tick.run();
        } else if (compactSending) {
            TextView progress = Ui.text(this, voice.message, 14, appearance.ink, false);
            progress.setGravity(Gravity.CENTER);
            progress.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            mic.addView(progress,
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 3f));
            voiceKey(mic, R.string.cancel, 1f, 14, appearance.letter, voice::cancel);
            // The previous preview remains visible while the tone is being changed.
            if (voice.changingTone()) previewText("", draft);
        } else if (voice.state == Dictation.State.PREVIEW || voice.state == Dictation.State.ERROR) {
            // The settings key is narrower when the draft options share the row.
            settingsKey(mic, draft != null ? 44 : 56);
            if (draft != null) {
                previewOptions(mic, draft);
                if (draft.canEdit())
                    fitPreviewLabel(voiceKey(mic, R.string.request_edit, 1.6f, 14,
                            appearance.function, voice::beginEdit));
                fitPreviewLabel(voiceKey(mic, R.string.cancel, 1f, 14,
                        appearance.letter, voice::clear));
            } else {
                // Without a draft, retry is offered when Dictation allows it, otherwise a fresh
                // recording through beginVoice, which rechecks consent and permission.
                if (voice.canRetry())
                    voiceKey(mic, R.string.retry, 2f, 14, appearance.accent, voice::retry);
                else voiceKey(mic, R.string.record_again, 2f, 14, appearance.accent, this::beginVoice);
                previewButton(mic, R.string.close, appearance.letter, voice::clear);
            }
            if (draft != null) {
                // Insert and undo get a row of their own.
                LinearLayout commands = menuRow(voiceActionHeight());
                voiceKey(commands, R.string.insert_text, 1f, 15, appearance.accent, this::insertVoice);
                if (voice.canUndo())
                    voiceKey(commands, R.string.undo_edit, 1f, 15, appearance.function, voice::undo);
                if (voice.canRetry())
                    previewButton(menuRow(barHeight()), R.string.retry, appearance.function, voice::retry);
            }
            previewText(voice.message, draft);
        }
    }

    /**
     * Reuses the existing typing bar so its settings key survives; only the keys after index 0 are
     * replaced, and the row height is updated when voice availability changes it. With CJK input
     * pending, the bar shows the raw text and candidates instead.
     */
    private void showTypingHeader() {
        boolean showVoice = voiceAllowed();
        int requestedHeight = menuHeightPx(showVoice ? voiceActionHeight() : barHeight());
        if (typingBar == null) {
            header.removeAllViews();
            // The settings key is always the first child of the typing bar.
            typingBar = addRowPx(header, requestedHeight);
            settingsKey(typingBar, 56);
        } else {
            // Keep the settings key and rebuild the rest of the bar.
            ViewGroup.LayoutParams current = typingBar.getLayoutParams();
            if (current.height != requestedHeight)
                typingBar.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, requestedHeight));
            typingBar.removeViews(1, typingBar.getChildCount() - 1);
        }
        if (!cjk.isEmpty()) {
            showCjkCandidates(typingBar);
            return;
        }
        // Two-set Hangul composition is shown only in terminals; the editor shows it otherwise.
        String pending = terminal || koreanLayout != PhoneHangul.QWERTY ? pendingText() : "";
        // Label priority: shortcut picker, number or phone pad, pending syllable, terminal, then
        // layout name. Example: Japanese with forced ASCII is not CJK, so the English branch
        // applies and, as the active language is not English, shows the English-layout label;
        // Korean shows its own layout name from the array.
        String label = editingShortcut != null ? getString(R.string.assign_symbol)
                : numberPad() ? getString((inputType & InputType.TYPE_MASK_CLASS)
                        == InputType.TYPE_CLASS_PHONE ? R.string.phone_pad : R.string.numbers)
                : !pending.isEmpty() ? getString(R.string.confirm_syllable, pending)
                : terminal ? getString(R.string.terminal)
                : (useKorean() || useCjk() ? language : TypingLanguage.EN)
                        == TypingLanguage.EN && (language != TypingLanguage.EN || forceAscii
                        || layout(TypingLanguage.EN) == 0) ? getString(R.string.english_layout)
                : getResources().getStringArray((useKorean() || useCjk() ? language : TypingLanguage.EN)
                        .layouts)[layout(useKorean() || useCjk() ? language : TypingLanguage.EN)];
        // Tapping the label commits any pending syllable.
        KeyboardKey confirm = key(typingBar, label, INPUT_LABEL_WEIGHT, 14,
                appearance.function, this::finishSyllable);
        if (!pending.isEmpty()) confirm.setContentDescription(
                getString(R.string.confirm_syllable_desc, pending));

        if (showVoice) voiceKey(typingBar, R.string.voice_input, VOICE_INPUT_WEIGHT, 15,
                appearance.accent, this::beginVoice);
    }

    /**
     * The first key shows the romanized pending text and commits it as typed; the scrolling list
     * offers every candidate except one equal to that text, and each commits its own word.
     */
    private void showCjkCandidates(LinearLayout bar) {
        String pending = cjkText(true);
        TextView raw = key(bar, pending, INPUT_LABEL_WEIGHT, 16, appearance.function,
                () -> commitCjk(pending));
        raw.setSingleLine(true);
        raw.setEllipsize(TextUtils.TruncateAt.END);

        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout words = new LinearLayout(this);
        for (String word : candidates) {
            if (!word.equals(pending)) {
                words.addView(Ui.button(this, word, 16, appearance.letter, appearance.ink,
                    () -> commitCjk(word)), new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            }
        }
        scroll.addView(words);
        bar.addView(scroll, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.5f));
    }

    /**
     * Missing voice consent or microphone permission opens the setup screen instead of recording.
     * Committing the syllable can change the connection, so the target and permission are checked
     * again before recording starts.
     */
    private void beginVoice() {
        InputConnection target = editor;
        if (target == null || !voiceAllowed()) return;
        if (!prefs.getBoolean("voiceProcessingConsentV1", false) || checkSelfPermission(
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            openSettings("dev.voicekey.ime.VOICE_SETUP");
            return;
        }
        // Confirm any syllable before recording.
        editingShortcut = null;
        finishSyllable();
        if (editor != target || !voiceAllowed()) return;
        // Close ordinary symbol/shortcut alternatives synchronously and immediately.
        drawKeys();
        voice.begin(allowProfileLearning);
    }

    /**
     * Commits the current preview to the field that was current when the tap happened.
     * finishSyllable runs first and can change the connection or preview, so everything is checked
     * again afterwards. In terminals each run of control, line or paragraph separators becomes one
     * space, so "a\nb" is inserted as "a b". A refused commit leaves the draft in place and skips
     * the ENTER.
     */
    private void insertVoice() {
        InputConnection target = editor;
        Dictation.Draft accepted = voice.preview();
        if (insertingVoice || target == null || accepted == null
                || voice.state != Dictation.State.PREVIEW || !voiceAllowed()) return;
        insertingVoice = true;
        try {
        finishSyllable();
        if (target != editor || accepted != voice.preview()
                || voice.state != Dictation.State.PREVIEW || !voiceAllowed()) return;
        // Terminals treat raw control separators as separate Enter events.
        String text = terminal ? accepted.text.replaceAll("[\\p{Cc}\\p{Zl}\\p{Zp}]+", " ")
                : accepted.text;
        if (!target.commitText(text, 1)) {
            return;
        }
        // Submit after the insertion; terminals get a short delay before ENTER.
        if (prefs.getBoolean(ENTER_AFTER_INSERT, false) && target == editor
                && accepted == voice.preview() && voiceAllowed()) {
            if (ctrl) {
                ctrl = false;
                drawKeys();
            }
            // Removing any earlier post keeps at most one pending ENTER.
            main.removeCallbacks(submitInsertedText);
            main.postDelayed(submitInsertedText, terminal ? TERMINAL_ENTER_DELAY_MS : 0);
        }
        // The draft is reported as accepted only after the text was committed.
        voice.accepted(accepted);
        } finally {
            insertingVoice = false;
        }
    }

    /**
     * Draws the key grid: the terminal row first, then in priority the shortcut picker, number
     * pad, Korean phone keypad or a letter layout with the bottom row. With Ctrl on, Korean phone
     * layouts fall back to QWERTY with Latin letters, so Ctrl combinations use ASCII keys. No keys
     * are drawn without a session.
     */
    private void drawKeys() {
        if (keys == null) return;
        keys.removeAllViews();
        if (!typingAllowed()) return;
        if (showTerminalKeys()) {
            LinearLayout nav = row(keys, navHeight());
            key(nav, "Esc", 1f, 13, appearance.function, () -> special(KeyEvent.KEYCODE_ESCAPE));
            key(nav, "Tab", 1f, 13, appearance.function, () -> special(KeyEvent.KEYCODE_TAB));
            // Ctrl stays on until the next printable or special key consumes it.
            key(nav, "Ctrl", 1f, 13, ctrl ? appearance.accent : appearance.function, () -> {
                finishSyllable();
                ctrl = !ctrl;
                drawKeys();
            });
            String[] labels = {"←", "↓", "↑", "→"};
            int[] codes = {KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN,
                    KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT};
            for (int i = 0; i < codes.length; i++) {
                int code = codes[i];
                key(nav, labels[i], 1f, 16, appearance.function, () -> special(code));
            }
        }
        boolean korean = useKorean() && !symbol && koreanLayout != PhoneHangul.QWERTY;
        if (editingShortcut != null) drawShortcutPicker();
        else if (numberPad()) drawNumberPad();
        else if (korean && !ctrl) drawPhoneKeys();
        else {
            // The kana grid is used only for Japanese with layout option 1 and neither symbols nor
            // Ctrl active.
            if (!symbol && !ctrl && useCjk() && language == TypingLanguage.JA
                    && layout(language) == 1) drawKana();
            else drawQwerty(korean && ctrl);
            drawBottomRow();
        }
    }

    private boolean showTerminalKeys() {
        return terminal && prefs.getBoolean(TERMINAL_KEYS, true);
    }

    /**
     * Builds the four-row phone keypad: three letter keys per row plus layout-specific extras. The
     * NARAT variant puts space, its shortcut and enter on the right and shows keys 9 to 11 on the
     * bottom; the other variant adds only key 10 with space, a Hanja key and its own shortcut.
     */
    private void drawPhoneKeys() {
        boolean narat = koreanLayout == PhoneHangul.NARAT;
        LinearLayout top = phoneLetterRow(0);
        deleteKey(top, 1f);
        LinearLayout middle = phoneLetterRow(1);
        LinearLayout third = phoneLetterRow(2);
        LinearLayout bottom = phoneRow(3);
        if (narat) {
            spaceKey(middle, 1f, appearance.function, false);
            shortcutKey(third, NARAT_SYMBOL, ',', .5f, appearance.function);
            enterKey(third, .5f);
            phoneLetter(bottom, 9);
            phoneLetter(bottom, 10);
            phoneLetter(bottom, 11);
            symbolKey(bottom, .5f);
            languageKey(bottom, .5f);
        } else {
            enterKey(middle, 1f);
            shortcutKey(third, CHEON_SYMBOL, '.', 1f, appearance.function);
            symbolKey(bottom, .5f);
            languageKey(bottom, .5f);
            phoneLetter(bottom, 10);
            spaceKey(bottom, 1f, appearance.function, false);
            key(bottom, getString(R.string.hanja), 1f, 18, appearance.function, this::chooseHanja);
        }
    }

    /**
     * Splits the height of one digit row plus four letter rows evenly across four rows, giving the
     * leftover pixels to the first rows. Example: 403px gives 100 each with remainder 3, so rows 0
     * to 2 get 101 and row 3 gets 100.
     */
    private LinearLayout phoneRow(int row) {
        int base = scaledHeightPx(digitHeight()) + scaledHeightPx(letterHeight()) * 4;
        int height = base / 4 + (row < base % 4 ? 1 : 0);
        return addRowPx(keys, height);
    }

    private void characterKey(LinearLayout parent, char c) {
        key(parent, String.valueOf(c), 1f, 21, appearance.letter, () -> printable(c, c));
    }

    /**
     * Rows hold 1 to 9 as '1' + row×3 + column, so row 1, column 2 is '6'. Phone fields add + * #
     * and a dash; signed numbers add minus and plus; decimal fields add the locale's separator.
     */
    private void drawNumberPad() {
        boolean phone = (inputType & InputType.TYPE_MASK_CLASS)
                == InputType.TYPE_CLASS_PHONE;
        for (int row = 0; row < 3; row++) {
            LinearLayout line = phoneRow(row);
            for (int column = 0; column < 3; column++) {
                characterKey(line, (char) ('1' + row * 3 + column));
            }
            if (phone) characterKey(line, "+*#".charAt(row));
        }
        LinearLayout bottom = phoneRow(3);
        deleteKey(bottom, 1f);
        if (!phone && (inputType & InputType.TYPE_NUMBER_FLAG_SIGNED) != 0) {
            characterKey(bottom, '-');
            characterKey(bottom, '+');
        }
        characterKey(bottom, '0');
        if (phone) characterKey(bottom, '-');
        else if ((inputType & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0) {
            Locale locale = getResources().getConfiguration().getLocales().get(0);
            characterKey(bottom, DecimalFormatSymbols.getInstance(locale)
                    .getDecimalSeparator());
        }
        enterKey(bottom, 1f);
    }

    /**
     * The stored symbol is used only when it is exactly one character, otherwise the fallback.
     * Long press opens the picker on the page holding that symbol; an unknown symbol gives indexOf
     * −1, which divides to 0. Example: a symbol at index 30 opens page 1.
     */
    private void shortcutKey(LinearLayout line, String preference, char fallback,
            float weight, int background) {
        String stored = prefs.getString(preference, "");
        char value = stored.length() == 1 ? stored.charAt(0) : fallback;
        TextView key = key(line, String.valueOf(value), weight, 20, background,
                () -> printable(value, value));
        key.setContentDescription(getString(R.string.symbol_key_desc, String.valueOf(value)));
        key.setOnLongClickListener(v -> {
            if (!typingAllowed()) return false;
            editingShortcut = preference;
            shortcutPage = Math.max(0, SHORTCUT_SYMBOLS.indexOf(value) / 24);
            drawKeys();
            showHeader();
            return true;
        });
    }

    private void closeShortcutPicker() {
        editingShortcut = null;
        drawKeys();
        showHeader();
    }

    /**
     * Each slot holds SHORTCUT_SYMBOLS at page×24 + row×8 + column, and slots past the end are
     * blank. Example: page 1, row 2, column 3 is index 43. The page count rounds up, and both
     * arrows wrap around.
     */
    private void drawShortcutPicker() {
        // Captured so each choice writes to the preference that was being edited when the page was
        // drawn.
        String preference = editingShortcut;
        for (int row = 0; row < 3; row++) {
            LinearLayout line = phoneRow(row);
            for (int column = 0; column < 8; column++) {
                int index = shortcutPage * 24 + row * 8 + column;
                if (index >= SHORTCUT_SYMBOLS.length()) gap(line, 1f);
                else {
                    String value = String.valueOf(SHORTCUT_SYMBOLS.charAt(index));
                    key(line, value, 1f, 20, appearance.letter, () -> {
                        prefs.edit().putString(preference, value).apply();
                        closeShortcutPicker();
                    });
                }
            }
        }
        int pages = (SHORTCUT_SYMBOLS.length() + 23) / 24;
        LinearLayout bottom = phoneRow(3);
        key(bottom, getString(R.string.cancel), 2f, 15, appearance.function,
                this::closeShortcutPicker);
        key(bottom, "‹", 1f, 23, appearance.function, () -> {
            shortcutPage = (shortcutPage + pages - 1) % pages;
            drawKeys();
        }).setContentDescription(getString(R.string.previous_page));
        TextView indicator = Ui.text(this, (shortcutPage + 1) + " / " + pages,
                14, appearance.ink, false);
        indicator.setGravity(Gravity.CENTER);
        bottom.addView(indicator,
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        key(bottom, "›", 1f, 23, appearance.function, () -> {
            shortcutPage = (shortcutPage + 1) % pages;
            drawKeys();
        }).setContentDescription(getString(R.string.next_page));
    }

    /**
     * Tracking the press makes isTracking true on its release; a release without a tracked press
     * goes to the base class.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && editingShortcut != null) {
            // Track the key so its release closes the picker.
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && editingShortcut != null
                && event.isTracking()) {
            closeShortcutPicker();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private LinearLayout phoneLetterRow(int row) {
        LinearLayout line = phoneRow(row);
        for (int i = 0; i < 3; i++) phoneLetter(line, row * 3 + i);
        return line;
    }

    /**
     * Indices 9 and 11 are the add-stroke and double-consonant keys; every other index is a letter
     * with a digit shown, where index 10 is '0' and others are '1' + index. Taps pass the layout,
     * index and uptime to the phone composer; long press types the digit instead.
     */
    private void phoneLetter(LinearLayout line, int index) {
        String[] labels = koreanLayout == PhoneHangul.NARAT ? PhoneHangul.NARAT_KEYS : PhoneHangul.CHEON_KEYS;
        boolean control = index == 9 || index == 11;
        String label = control ? getString(index == 9 ? R.string.add_stroke
                : R.string.double_consonant) : labels[index];
        KeyboardKey button = key(line, label, 1f, control ? 17 : 22,
                control ? appearance.function : appearance.letter,
                () -> {
                    if (editor == null) return;
                    updateComposition(phoneHangul.tap(koreanLayout, index, SystemClock.uptimeMillis()));
                    showHeader();
                });
        if (!control) {
            char digit = index == 10 ? '0' : (char) ('1' + index);
            button.showDigit(digit);
            button.setOnLongClickListener(v -> {
                printable(digit, digit);
                return true;
            });
        }
    }

    /**
     * Puts a scrolling row of one key per code point into the first header row. When voice is idle
     * that row is the typing bar, which is emptied and marked for rebuild; otherwise the choices
     * share the existing row. A pick or the close key calls showHeader, which replaces the
     * choices.
     */
    private void showChoices(String options, Consumer<String> pick) {
        showHeader();
        LinearLayout bar = (LinearLayout) header.getChildAt(0);
        boolean fromVoice = voice.state == Dictation.State.IDLE;
        if (fromVoice) {
            bar.removeAllViews();
            typingBar = null;
        }
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        LinearLayout values = new LinearLayout(this);
        scroll.addView(values);
        bar.addView(scroll, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, fromVoice ? 5f : 2f));
        options.codePoints().forEach(code -> {
            String value = new String(Character.toChars(code));
            TextView button = key(values, value, 1f, 20, appearance.letter, () -> {
                pick.accept(value);
                showHeader();
            });
            button.setLayoutParams(
                    new LinearLayout.LayoutParams(d(48), LinearLayout.LayoutParams.MATCH_PARENT));
        });
        key(bar, fromVoice ? getString(R.string.close) : "×", 1f, 14, appearance.function,
            this::showHeader).setContentDescription(getString(R.string.close_candidates));
    }

    /**
     * Returns the one UTF-16 unit before the cursor, or empty in terminals, with a selection or
     * without a connection.
     */
    private String precedingCharacter() {
        if (editor == null || terminal) return "";
        CharSequence selection = editor.getSelectedText(0);
        if (selection != null && selection.length() > 0) return "";
        CharSequence before = editor.getTextBeforeCursor(1, 0);
        return before == null ? "" : before.toString();
    }

    /**
     * Looks up Hanja readings for the last character of the pending syllable, or of the character
     * before the cursor when nothing is pending; no readings shows a hint instead.
     */
    private void chooseHanja() {
        if (!typingAllowed()) return;
        String pending = pendingText();
        String composedInput = pending;
        if (composedInput.isEmpty()) composedInput = precedingCharacter();
        String readings = composedInput.isEmpty() ? ""
                : HanjaReadings.lookup(this, composedInput.charAt(composedInput.length() - 1));
        if (readings.isEmpty()) {
            Toast.makeText(this, getString(R.string.hanja_hint),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        InputConnection target = editor;
        String original = composedInput;
        showChoices(readings, hanja -> {
            // The choice applies only if the field and pending text are unchanged since the
            // choices were shown.
            if (editor == null || editor != target || !pending.equals(pendingText())) return;
            if (!pending.isEmpty()) {
                // Replaces the last pending character with the Hanja and commits; the composers
                // are reset only if the commit succeeds.
                if (editor.commitText(pending.substring(0, pending.length() - 1) + hanja, 1))
                    resetComposition();
            } else {
                // Checks through the extracted text that the cursor is collapsed and still right
                // after the original character, then marks that one character as the composing
                // region and replaces it. Example: startOffset 10 and selectionStart 1 give end 11
                // and region 10..11. A refused commit just finishes the region, leaving the
                // original.
                ExtractedTextRequest request = new ExtractedTextRequest();
                request.hintMaxChars = 2;
                ExtractedText surrounding = editor.getExtractedText(request, 0);
                if (surrounding == null || surrounding.text == null
                        || surrounding.selectionStart != surrounding.selectionEnd
                        || surrounding.selectionStart < 1
                        || surrounding.selectionStart > surrounding.text.length()
                        || surrounding.text.charAt(surrounding.selectionStart - 1) != original.charAt(0))
                    return;
                int end = surrounding.startOffset + surrounding.selectionStart;
                if (!editor.setComposingRegion(end - 1, end)) return;
                if (!editor.commitText(hanja, 1)) editor.finishComposingText();
            }
        });
    }

    /**
     * OFF goes to ONCE; a second tap within the double-tap timeout goes to LOCKED only in Latin,
     * non-symbol layouts; any other tap goes to OFF. In symbol mode this toggles between the two
     * symbol pages.
     */
    private void pressShift() {
        long now = SystemClock.uptimeMillis();
        if (shift == Shift.OFF) {
            shift = Shift.ONCE;
            lastShiftTap = now;
        } else if (shift == Shift.ONCE && !symbol && !useKorean()
                && now - lastShiftTap <= ViewConfiguration.getDoubleTapTimeout()) {
            shift = Shift.LOCKED;
        } else {
            shift = Shift.OFF;
        }
        drawKeys();
    }

    /**
     * In symbol mode the key is a page indicator; otherwise Latin layouts get the shift icon,
     * filled unless shift is ONCE, and a lock glyph when locked.
     */
    private void shiftKey(LinearLayout line) {
        boolean active = shift != Shift.OFF;
        int background = active ? appearance.accent : appearance.function;
        if (symbol) {
            key(line, active ? "2/2" : "1/2", 1.35f, 15, background,
                this::pressShift).setContentDescription(getString(R.string.symbol_pages));
            return;
        }
        boolean latin = !useKorean();
        boolean locked = shift == Shift.LOCKED;
        KeyboardKey pressed = key(line, locked ? "⇪" : "⇧", 1.35f, 21,
                latin && active ? 0xffffffff : background, this::pressShift);
        if (latin) {
            if (locked) pressed.setTextColor(0xff000000);
            pressed.showIcon(R.drawable.key_shift, shift != Shift.ONCE);
        }
        pressed.setContentDescription(getString(locked ? R.string.caps_lock : R.string.shift));
    }

    /**
     * The third row of a letter layout is framed by shift and delete, and the middle row gets
     * half-key gaps. Each key types its visible character and passes the LATIN key at the same
     * position as the physical key for Ctrl, so Korean ㅂ at row 0, column 0 sends q. Symbol third
     * rows use 7/length widths, so six symbols each take 7/6.
     */
    private void drawQwerty(boolean asciiLetters) {
        LinearLayout numbers = row(keys, digitHeight());
        for (char digit : "1234567890".toCharArray())
            key(numbers, String.valueOf(digit), 1f, compact ? 16 : 18, appearance.letter,
                    () -> printable(digit, digit));

        boolean upper = shift != Shift.OFF;
        boolean dvorak = language == TypingLanguage.EN && layout(language) == 1
                && !forceAscii && !ctrl;
        String[] map = symbol ? (upper ? MORE : SYMBOLS)
                : useKorean() && !asciiLetters ? (upper ? SHIFT_KO : KOREAN)
                : dvorak ? DVORAK : LATIN;
        for (int i = 0; i < map.length; i++) {
            LinearLayout line = row(keys, letterHeight());
            if (i == 1 && !symbol) gap(line, .5f);
            if (i == 2) {
                shiftKey(line);
                gap(line, .15f);
            }
            for (int j = 0; j < map[i].length(); j++) {
                char base = map[i].charAt(j);
                char physical = symbol || dvorak ? base : LATIN[i].charAt(j);
                char visible = !symbol && !useKorean() && upper
                        ? Character.toUpperCase(base) : base;
                float width = symbol && i == 2 ? 7f / map[i].length() : 1f;
                key(line, String.valueOf(visible), width, compact ? 17 : 21, appearance.letter,
                        () -> printable(visible, physical));
            }
            if (i == 1 && !symbol) gap(line, .5f);
            if (i == 2) {
                gap(line, .15f);
                deleteKey(line, 1.35f);
            }
        }
    }

    /**
     * Five kana rows; the toggle key flips a one-shot shift that swaps each character found in
     * basic for the character at the same index in small, and printable clears it after the next
     * key.
     */
    private void drawKana() {
        String basic = "あいうえおかきくけこさしすせそたちつてとはひふへほやゆよ";
        String small = "ぁぃぅぇぉがぎぐげござじずぜぞだぢっでどばびぶべぼゃゅょ";
        for (int i = 0; i < KANA.length; i++) {
            LinearLayout line = row(keys, digitHeight());
            if (i == 4) {
                key(line, "゛小", 1.3f, 14, appearance.function, () -> {
                    shift = shift == Shift.OFF ? Shift.ONCE : Shift.OFF;
                    drawKeys();
                });
            }
            for (char value : KANA[i].toCharArray()) {
                int at = basic.indexOf(value);
                char visible = shift != Shift.OFF && at >= 0 ? small.charAt(at) : value;
                key(line, String.valueOf(visible), 1f, 18, appearance.letter,
                        () -> printable(visible, visible));
            }
            if (i == 4) deleteKey(line, 1.2f);
        }
    }

    /**
     * The language key appears only with more than one enabled language and no forced ASCII; email
     * fields add @ and URI fields add /. Space supports cursor dragging except in symbol mode and
     * Korean phone layouts.
     */
    private void drawBottomRow() {
        LinearLayout line = row(keys, letterHeight());
        symbolKey(line, 1.4f);
        if (languages.size() > 1 && !forceAscii) languageKey(line, 1f);
        shortcutKey(line, QWERTY_LEFT, ',', 1f, appearance.letter);
        int field = inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        if (field == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                || field == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS)) {
            characterKey(line, '@');
        } else if (field == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI)) {
            characterKey(line, '/');
        }
        spaceKey(line, 4.2f, appearance.letter,
                !(symbol || useKorean() && koreanLayout != PhoneHangul.QWERTY));
        shortcutKey(line, QWERTY_RIGHT, '.', 1f, appearance.letter);
        enterKey(line, 1.4f);
    }

    /**
     * The label names the layout the key switches to; switching commits the syllable and clears
     * shift and Ctrl.
     */
    private void symbolKey(LinearLayout line, float weight) {
        key(line, symbol ? (useKorean() ? "가" : "ABC") : "!#1", weight, 16,
                appearance.function, () -> {
            finishSyllable();
            symbol = !symbol;
            shift = Shift.OFF;
            ctrl = false;
            drawKeys();
            showHeader();
        });
    }

    private void languageKey(LinearLayout line, float weight) {
        // Tapping writes the next language to preferences; the preference listener then reloads
        // state and redraws. Long press opens the system keyboard picker.
        TextView key = key(line,
                getString(R.string.switch_language), weight, 14, appearance.function, () -> {
                    // Cycle to the next enabled language, wrapping to the first.
                    TypingLanguage next = languages.iterator().next();
                    for (TypingLanguage candidate : languages) {
                        if (candidate.ordinal() > language.ordinal()) {
                            next = candidate;
                            break;
                        }
                    }
                    prefs.edit().putString("activeTypingLanguage", next.tag).apply();
                });
        key.setContentDescription(getString(R.string.switch_language_desc));
        key.setOnLongClickListener(v -> {
            if (!typingAllowed()) return false;
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .showInputMethodPicker();
            return true;
        });
    }

    /**
     * With CJK input pending, space only commits the composition. The picker long press is added
     * when there is no language key to carry it; a drag-enabled space does not get it.
     */
    private void spaceKey(LinearLayout line, float weight, int background, boolean startDrag) {
        KeyboardKey space =
                key(line, "␣", weight, 22, background, () -> {
                    if (cjk.isEmpty()) printable(' ', ' ');
                    else finishSyllable();
                });
        space.showIcon(R.drawable.key_space);
        space.setContentDescription(getString(R.string.space));
        if (startDrag) space.enableCursorDrag(this::moveCursor);
        else if (languages.size() <= 1 || forceAscii) {
            space.setOnLongClickListener(v -> {
                if (!typingAllowed()) return false;
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                        .showInputMethodPicker();
                return true;
            });
        }
    }

    /**
     * Sends one arrow key per position, left for negative counts. Example: −3 sends three left
     * arrows.
     */
    private void moveCursor(int positions) {
        if (editor == null || !typingAllowed()) return;
        finishSyllable();
        int code = positions < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
        for (int i = 0; i < Math.abs(positions); i++) sendDownUpKeyEvents(code);
    }

    private void enterKey(LinearLayout line, float weight) {
        KeyboardKey enter =
                key(line, "↵", weight, 22, appearance.function, this::enter);
        enter.showIcon(R.drawable.key_enter);
        enter.setContentDescription(getString(R.string.enter));
    }

    private void deleteKey(LinearLayout line, float weight) {
        KeyboardKey delete =
                key(line, "⌫", weight, 21, appearance.function, this::backspace);
        delete.setContentDescription(getString(R.string.backspace));
        delete.repeatOnHold();
    }

    private void gap(LinearLayout line, float weight) {
        line.addView(new Space(this), new LinearLayout.LayoutParams(0, 0, weight));
    }

    /**
     * Ctrl sends the physical character as a Ctrl combination and then turns Ctrl off. Korean jamo
     * from ㄱ to ㅣ go to the QWERTY composer, and letters or ー go to the CJK composer, which is
     * committed first when full. Anything else commits the syllable, then in terminals is sent as
     * key events unless ASCII text is preferred, falling back to commitText when no key event
     * exists. A one-shot shift is released afterwards except on symbol pages.
     */
    private void printable(char value, char physical) {
        if (!typingAllowed()) return;
        if (editor == null) return;
        if (ctrl) {
            finishSyllable();
            sendAscii(physical, true);
            ctrl = false;
            drawKeys();
        } else if (!symbol && useKorean() && value >= 'ㄱ' && value <= 'ㅣ') {
            updateComposition(hangul.push(value));
        } else if (!symbol && useCjk() && (Character.isLetter(value) || value == 'ー')) {
            if (cjk.isFull()) finishSyllable();
            cjk.push(value);
            updateCjk();
        } else {
            finishSyllable();
            // In terminals, send characters as key events unless ASCII text is preferred.
            if (!terminal || asciiText || !sendAscii(value, false)) {
                editor.commitText(String.valueOf(value), 1);
            }
        }
        if (shift == Shift.ONCE && !symbol) {
            shift = Shift.OFF;
            drawKeys();
        }
        showHeader();
    }

    /**
     * CJK input takes precedence; otherwise the Korean layout decides which Hangul composer holds
     * the pending text.
     */
    private String pendingText() {
        return !cjk.isEmpty() ? cjkText(false)
                : koreanLayout == PhoneHangul.QWERTY ? hangul.text() : phoneHangul.text();
    }

    private void resetComposition() {
        hangul.reset();
        phoneHangul.reset();
        cjk.reset();
        candidates = Collections.emptyList();
        lexicon.clear();
    }

    /**
     * Japanese input is turned into kana by CjkComposition.kana with the romanized flag passed
     * through; Chinese returns the raw input.
     */
    private String cjkText(boolean romanized) {
        String raw = cjk.raw();
        return language == TypingLanguage.JA ? CjkComposition.kana(raw, romanized) : raw;
    }

    /**
     * Shows the new composing text outside terminals, drops stale candidates and asks the lexicon
     * again. Chinese with layout option 1 uses the zh-Hant catalogue, others their language tag,
     * and apostrophes are removed from the query. The result arrives later through the callback,
     * which redraws the header.
     */
    private void updateCjk() {
        if (!terminal) editor.setComposingText(cjkText(false), 1);
        candidates = Collections.emptyList();
        if (cjk.isEmpty()) {
            lexicon.clear();
            return;
        }
        String catalog = language == TypingLanguage.ZH && layout(language) == 1 ? "zh-Hant"
                : language.tag;
        lexicon.lookup(catalog, cjkText(true).replace("'", ""), words -> {
            candidates = words;
            showHeader();
        });
    }

    /**
     * Composition state is reset only if the editor accepts the commit.
     */
    private void commitCjk(String text) {
        if (cjk.isEmpty() || editor == null || !typingAllowed()) return;
        if (editor.commitText(text, 1)) {
            resetComposition();
            showHeader();
        }
    }

    /**
     * Terminals receive only finished text, with the pending syllable kept internal and shown in
     * the header. Editors get the commit and the new composing text in one batch edit, applied
     * together.
     */
    private void updateComposition(String commit) {
        if (terminal) {
            if (!commit.isEmpty()) editor.commitText(commit, 1);
            return;
        }
        editor.beginBatchEdit();
        try {
            if (!commit.isEmpty()) editor.commitText(commit, 1);
            editor.setComposingText(pendingText(), 1);
        } finally {
            editor.endBatchEdit();
        }
    }

    /**
     * Pending CJK input commits the first candidate for Chinese, otherwise cjkText(true). Hangul
     * is reset before committing, so a nested call finds nothing pending. Outside terminals the
     * text is already composing and is just finished; terminals get it committed because it was
     * never sent.
     */
    private void finishSyllable() {
        if (!typingAllowed()) {
            // Without a session the composition is dropped, not committed.
            resetComposition();
            return;
        }
        if (!cjk.isEmpty()) {
            commitCjk(language == TypingLanguage.ZH && !candidates.isEmpty()
                    ? candidates.get(0) : cjkText(true));
            return;
        }
        String pending = pendingText();
        resetComposition();
        if (pending.isEmpty()) return;
        if (editor != null) {
            if (terminal) editor.commitText(pending, 1);
            else editor.finishComposingText();
        }
        showHeader();
    }

    /**
     * Deletes in order: a CJK character, a Hangul composition step, a terminal DEL key event, the
     * selection, or one code point before the cursor, with a DEL key event when that deletion is
     * refused.
     */
    private void backspace() {
        if (!typingAllowed()) return;
        if (editor == null) return;
        if (cjk.backspace()) {
            updateCjk();
            showHeader();
        } else if (koreanLayout == PhoneHangul.QWERTY ? hangul.backspace() : phoneHangul.backspace()) {
            updateComposition("");
            showHeader();
        } else if (terminal) {
            // Terminals get a DEL key event instead of a text deletion.
            special(KeyEvent.KEYCODE_DEL);
        } else {
            CharSequence selected = editor.getSelectedText(0);
            if (selected != null && selected.length() > 0) editor.commitText("", 1);
            else if (!editor.deleteSurroundingTextInCodePoints(1, 0)) {
                special(KeyEvent.KEYCODE_DEL);
            }
        }
    }

    /**
     * Cancels a pending post-insert ENTER so it cannot fire as well. When CJK input was pending,
     * Enter only commits it. Otherwise terminals get an ENTER key event and editors their default
     * action, or a newline when none is handled.
     */
    private void enter() {
        main.removeCallbacks(submitInsertedText);
        boolean emitted = !cjk.isEmpty();
        finishSyllable();
        if (editor == null || emitted) return;
        if (terminal) special(KeyEvent.KEYCODE_ENTER);
        else if (!sendDefaultEditorAction(true)) editor.commitText("\n", 1);
    }

    /**
     * Returns false when the virtual key map cannot type the character, so the caller commits text
     * instead. The whole event sequence is sent, with Ctrl held around it when requested. Example:
     * 'A' maps to shift down, a down, a up, shift up.
     */
    private boolean sendAscii(char value, boolean control) {
        KeyEvent[] events = keyMap.getEvents(new char[]{value});
        if (events == null || events.length == 0) return false;
        if (control) keyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CTRL_LEFT,
                KeyEvent.META_CTRL_ON);
        boolean delivered = false;
        for (KeyEvent event : events) {
            int metaState = event.getMetaState() | (control
                    ? KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_CTRL_ON : 0);
            // Send the whole sequence so Shift-qualified symbols are not released early,
            // and report true when at least one key event was delivered.
            delivered |= keyEvent(event.getAction(), event.getKeyCode(), metaState);
        }
        if (control) keyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CTRL_LEFT, 0);
        return delivered;
    }

    /**
     * Sends a key down and up, wrapped in a Ctrl press when Ctrl is on, which is then turned off.
     */
    private void special(int code) {
        if (editor == null) return;
        finishSyllable();
        int meta = ctrl ? (KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_CTRL_ON) : 0;
        if (ctrl) keyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CTRL_LEFT, meta);
        keyEvent(KeyEvent.ACTION_DOWN, code, meta);
        keyEvent(KeyEvent.ACTION_UP, code, meta);
        if (ctrl) {
            keyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CTRL_LEFT, 0);
            ctrl = false;
            drawKeys();
        }
    }

    /**
     * Synthesizes an event stamped as coming from the soft keyboard and keeping touch mode.
     */
    private boolean keyEvent(int action, int code, int meta) {
        long now = SystemClock.uptimeMillis();
        return editor.sendKeyEvent(new KeyEvent(now, now, action, code, 0, meta,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE,
                InputDevice.SOURCE_KEYBOARD));
    }

    /**
     * Updates the recording button once a second with minutes and seconds since recording began,
     * stopping itself once the button is gone or recording ends. Example: 125 seconds shows 2 and
     * 5.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (recordingButton == null || voice.state != Dictation.State.RECORDING) return;
            long seconds = (SystemClock.elapsedRealtime() - voice.began) / 1000;
            int label = voice.preview() == null ? R.string.recording_time
                    : R.string.edit_recording_time;
            recordingButton.setText(getString(label, seconds / 60, seconds % 60));
            main.postDelayed(this, 1000);
        }
    };
}
