/*
 * Builds the keyboard's settings screen in code as a scroll view of cards, and binds most controls
 * straight to keys in one shared-preferences file so each change is saved as it happens. The
 * account card is rebuilt from AccountSession whenever the session listener fires, and every
 * section after it stays hidden until someone is signed in. Sign-in, Google sign-in and linking,
 * sign-out, deletion, the plan lookup and the connection test run on a single-thread worker. Each
 * posts its result back through runOnUiThread and drops it once the activity is destroyed. The
 * busy flag and the accountActions list keep the account buttons disabled from startAuth until
 * finishAuth. Voice consent and microphone permission go through a dialog and permission request
 * code 41.
 */
package dev.voicekey.ime;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsets.Type;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialInterruptedException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class SettingsActivity extends Activity {

    /**
     * Package-visible so other classes in this package can open the same preferences file and read
     * the same consent and language keys.
     */
    static final String PREFS = "keyboard";
    static final String KOREAN_ENABLED = "koreanEnabled";
    /**
     * Holds true once the user accepts the voice processing notice; withdrawing consent removes
     * the key, which reads back as false.
     */
    static final String AUDIO_CONSENT = "voiceProcessingConsentV1";
    /**
     * Intent action that handleSettingsIntent treats as a request to open the voice setup dialog
     * straight away.
     */
    static final String ACTION_VOICE_SETUP = "dev.voicekey.ime.VOICE_SETUP";

    private static final String PRIVACY_POLICY = "https://app.example/review/privacy";

    /**
     * Captures a bracketed run of 4 to 6 digits from a credential error message. For "failed
     * [12345]" the group is "12345", and showGooglePickerError appends it to the status line.
     */
    private static final Pattern GOOGLE_STATUS = Pattern.compile("\\[(\\d{4,6})\\]");

    /**
     * One thread, so network requests run one at a time in the order they are submitted; onDestroy
     * shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Kept as a field so the same Runnable instance that is registered with the session store can
     * be removed from it in onDestroy.
     */
    private final Runnable sessionChanged = this::renderAccount;
    /**
     * Every enabled-state-controlled button in the account card; drawAccount clears it on each
     * rebuild, and startAuth and finishAuth toggle all entries together.
     */
    private final ArrayList<View> accountActions = new ArrayList<>();

    private LinearLayout page;
    /**
     * The card that add and addFixed append to; section replaces it with each new card, and
     * drawAccount swaps it to the account card only while rebuilding that card.
     */
    private LinearLayout group;
    private TextView mic;
    private TextView connection;
    private Switch enterAfterInsert;
    private Spinner writingTone;
    private TextView hapticStatus;
    private TextView googleRecovery;
    /**
     * Cancellation handle for the Google credential picker that is open; onDestroy cancels it so
     * the picker stops calling back into a dead activity.
     */
    private CancellationSignal googleRequest;
    private TextView accountStatus;
    private SharedPreferences prefs;
    private AccountSession sessions;
    /**
     * True from startAuth until finishAuth; new account buttons are created disabled while it is
     * set, and renderAccount suppresses its sign-out notices.
     */
    private boolean busy;
    /**
     * Whether the signed-out form shows sign-up instead of sign-in; kept across recreation through
     * the saved instance state and reset whenever a session exists.
     */
    private boolean registering;
    /**
     * Session the account card was last drawn for, compared by reference so a listener call for an
     * unchanged session does not wipe typed text.
     */
    private AccountSession.Verified displayedSession;
    /**
     * These three point at the current form's fields; they are null while signed in, and
     * confirmation is set only on the sign-up form.
     */
    private EditText username;
    private EditText password;
    private EditText confirmation;
    private LinearLayout account;
    /**
     * Last voice setup dialog shown, checked so that repeated taps or intents do not stack
     * dialogs.
     */
    private AlertDialog voiceSetup;
    private KeyHaptics haptics;

    /**
     * Keeps the dictation switch and tone spinner in step when these preferences change elsewhere
     * while the screen is open; a null key refreshes both.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener dictationOptionsChanged = (settings, key) -> {
        if (key == null || "enterAfterDictationInsert".equals(key)) {
            enterAfterInsert.setChecked(settings.getBoolean("enterAfterDictationInsert", false));
        }
        if (key == null || "dictationWritingTone".equals(key)) {
            // Passing false skips the selection animation; the spinner's own listener sees the
            // same tone as saved and so writes nothing back.
            writingTone.setSelection(WritingTone.saved(settings).ordinal(), false);
        }
    };

    /**
     * The typingLanguages list wins when present. Otherwise the older boolean is read, and it
     * defaults to true only if either older Korean key exists. For example, prefs holding just
     * "koreanLayout" give true.
     */
    static boolean koreanEnabled(SharedPreferences prefs) {
        if (prefs.contains("typingLanguages"))
            return TypingLanguage.enabled(prefs).contains(TypingLanguage.KO);
        return prefs.getBoolean(KOREAN_ENABLED,
                prefs.contains("korean") || prefs.contains("koreanLayout"));
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Restored before the account card is drawn so a recreated activity shows the same form,
        // sign-up or sign-in.
        registering = state != null && state.getBoolean("registering");
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        sessions = AccountSession.get(this);
        // Registered before the first renderAccount so that no session change is missed while the
        // screen is built.
        sessions.addListener(sessionChanged);
        haptics = new KeyHaptics(this, prefs);
        Ui.systemBars(getWindow());

        var scroll = new ScrollView(this);
        scroll.setBackgroundColor(getColor(R.color.astryx_body));
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(d(16), d(20), d(16), d(28));
        page.setFocusableInTouchMode(true);
        scroll.addView(page);
        // Sets the content view before any section exists; group then points at the page so the
        // brand header sits directly on it instead of in a card.
        showSettingsContent(scroll);
        group = page;

        var brand = new LinearLayout(this);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        var mark = new ImageView(this);
        mark.setImageResource(R.drawable.app_icon);
        brand.addView(mark, d(38), d(38));
        var name = new LinearLayout(this);
        name.setOrientation(LinearLayout.VERTICAL);
        name.setPadding(d(12), 0, 0, 0);
        name.addView(Ui.text(this, getString(R.string.app_name), 28,
                getColor(R.color.astryx_ink), true));
        name.addView(Ui.text(this, getString(R.string.app_version, "0.6.20"), 14,
                getColor(R.color.astryx_secondary), false));
        brand.addView(name);
        add(brand, 0);

        // The account section comes first on purpose: drawAccount hides every page child after
        // this card while signed out.
        section(R.string.account);
        // Keeps the account card so drawAccount can empty and refill it later.
        account = group;

        section(R.string.keyboard_settings);
        row(getString(R.string.enable_ime),
                () -> startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)),
                getString(R.string.select_ime),
                () -> getSystemService(InputMethodManager.class).showInputMethodPicker());
        // Starts with empty text; updateMic fills in the label on every resume.
        mic = Ui.button(this, "", 15, getColor(R.color.astryx_muted), getColor(R.color.astryx_ink),
                this::configureVoice);
        addFixed(mic, FrameLayout.LayoutParams.WRAP_CONTENT, 8);
        var test = Ui.button(this, getString(R.string.keyboard_test), 16,
                getColor(R.color.astryx_muted), getColor(R.color.astryx_ink),
                () -> new KeyboardTestDialog().show(getFragmentManager(), "keyboard-test"));
        test.setId(R.id.keyboard_test_menu);
        test.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        test.setPadding(d(12), d(6), d(12), d(6));
        test.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0, 0, R.drawable.open_test, 0);
        addFixed(test, LinearLayout.LayoutParams.WRAP_CONTENT, 8);

        section(R.string.input_languages);
        // One switch plus an indented layout spinner per language, in the enum's declaration
        // order.
        for (var language : TypingLanguage.values())
            addInputLanguage(language);

        section(R.string.dictation_settings);
        enterAfterInsert = toggle(getString(R.string.enter_after_insert),
                "enterAfterDictationInsert", false);
        enterAfterInsert.setId(R.id.setting_enter_after_insert);
        // Without saved view state, a recreated activity cannot restore an old checked value over
        // the one just read from preferences; the preference listener keeps it current instead.
        enterAfterInsert.setSaveEnabled(false);
        var tones = WritingTone.values();
        View toneRow = option(getString(R.string.writing_tone), R.id.setting_writing_tone,
                WritingTone.labels(this), WritingTone.saved(prefs).ordinal(),
                position -> {
                    // Spinners also report their first selection after layout, so this comparison
                    // stops that callback from rewriting the tone already saved.
                    if (tones[position] != WritingTone.saved(prefs))
                        tones[position].save(prefs);
                });
        writingTone = toneRow.findViewById(R.id.setting_writing_tone);
        writingTone.setSaveEnabled(false);
        // Registered only after both views exist, because the listener touches enterAfterInsert
        // and writingTone.
        prefs.registerOnSharedPreferenceChangeListener(dictationOptionsChanged);

        section(R.string.appearance);
        option(getString(R.string.theme), "keyboardTheme", R.array.themes, R.id.setting_theme);
        option(getString(R.string.color), "keyboardColor", R.array.colors, R.id.setting_color);
        heightSlider(R.id.setting_height, "keyboardHeight", R.string.keyboard_height);
        heightSlider(R.id.setting_menu_height, "voiceMenuHeight", R.string.voice_menu_height);
        // A scratch field for trying the keyboard's look; it opts out of autofill, personalised
        // learning and the full-screen extract UI so typing in it leaves nothing behind.
        var preview = new EditText(this);
        preview.setId(R.id.appearance_preview);
        preview.setHint(R.string.appearance_preview_hint);
        preview.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        preview.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
                | EditorInfo.IME_ACTION_NONE);
        preview.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        preview.setMaxLines(2);
        preview.setMinHeight(d(48));
        Ui.inputStyle(preview);
        add(preview, 8);

        section(R.string.haptic_settings);
        // Hold delay is stored in milliseconds, and its range and step come from KeyboardKey.
        slider(
                R.id.setting_hold_delay,
                "keyHoldDelayMs",
                KeyboardKey.holdDelay(prefs),
                KeyboardKey.MIN_HOLD_MS,
                KeyboardKey.MAX_HOLD_MS,
                KeyboardKey.HOLD_STEP_MS,
                value -> getString(R.string.hold_delay, value));
        var divider = new View(this);
        divider.setBackgroundColor(getColor(R.color.astryx_line));
        addFixed(divider, 1, 4);
        // Vibration strength runs from 0 to KeyHaptics.MAX in steps of 1; 0 shows the off label
        // instead of a fraction.
        slider(
                R.id.setting_vibration,
                "keyVibrationStrength",
                KeyHaptics.strength(prefs),
                0,
                KeyHaptics.MAX,
                1,
                value -> value == 0
                        ? getString(R.string.vibration_off)
                        : getString(R.string.vibration_strength, value, KeyHaptics.MAX));
        hapticStatus = Ui.text(this, "", 14, getColor(R.color.astryx_secondary), false);
        hapticStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        hapticStatus.setVisibility(View.GONE);
        row(
                getString(R.string.vibration_test),
                () -> previewVibration(page),
                getString(R.string.system_vibration),
                () -> startActivity(new Intent(Settings.ACTION_SOUND_SETTINGS)));
        add(hapticStatus, 6);
        section(R.string.server_settings);
        add(Ui.button(this, getString(R.string.test_connection), 15,
                getColor(R.color.astryx_muted), getColor(R.color.astryx_ink),
                this::checkServer), 8);
        connection = Ui.text(this, "", 14, getColor(R.color.astryx_secondary), false);
        connection.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        connection.setVisibility(View.GONE);
        add(connection, 8);

        section(R.string.terminal_input);
        add(Ui.text(this, getString(R.string.terminal_help), 14,
                getColor(R.color.astryx_secondary), false), 6);
        toggle(getString(R.string.terminal_keys), "terminalKeys", true);
        toggle(getString(R.string.force_terminal), "forceTerminal", false);
        toggle(getString(R.string.ascii_text), "asciiText", false);

        // Must run after every section exists, because drawAccount hides the sections that follow
        // the account card while signed out.
        renderAccount();
        // Handles the launch intent; later intents arrive through onNewIntent.
        handleSettingsIntent(getIntent());
    }

    private void showSettingsContent(ScrollView scroll) {
        // Below API 35 the scroll view fits the system windows by itself; from API 35 on, insets
        // are applied by hand to a wrapping frame.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            scroll.setFitsSystemWindows(true);
            setContentView(scroll);
            return;
        }

        // Edge-to-edge: pad the content by the system bars, cutout and keyboard.
        getWindow().setDecorFitsSystemWindows(false);
        var root = new FrameLayout(this);
        root.setBackgroundColor(getColor(R.color.astryx_body));
        root.addView(scroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The IME inset is included so a focused field near the bottom can scroll above the
        // keyboard.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets bars = insets.getInsets(Type.systemBars()
                    | Type.displayCutout()
                    | Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // Consuming the insets keeps the scroll view and its children from padding themselves
            // a second time.
            return WindowInsets.CONSUMED;
        });
        setContentView(root);
    }

    /**
     * Appends a new card to the page with a 16dp top gap and makes it the target of later add
     * calls, so each control lands in the most recent section.
     */
    private void section(int title) {
        group = Ui.card(this);
        var params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = d(16);
        page.addView(group, params);
        add(Ui.text(this, getString(title), 19, getColor(R.color.astryx_ink), true), 0);
    }

    /**
     * A language switch followed by that language's layout spinner, indented 16dp and shown only
     * while the language is enabled.
     */
    private void addInputLanguage(TypingLanguage language) {
        var toggle = settingsSwitch();
        toggle.setId(language.toggle);
        toggle.setText(language.label);
        toggle.setChecked(TypingLanguage.enabled(prefs).contains(language));
        addFixed(toggle, 48, 7);
        var options = option(
                getString(R.string.language_keyboard_type, getString(language.label)),
                language.layoutPreference,
                language.layouts,
                language.layoutView);
        // option already added the row with LinearLayout params, so this cast holds.
        var params = (LinearLayout.LayoutParams) options.getLayoutParams();
        params.setMarginStart(d(16));
        options.setLayoutParams(params);
        options.setVisibility(toggle.isChecked() ? View.VISIBLE : View.GONE);
        // Reads the saved set fresh on each change. Example: only KO is enabled and it is
        // unchecked, so the set becomes empty. setChecked(true) then fires this listener again
        // with selected true, which re-adds KO and saves the unchanged set.
        toggle.setOnCheckedChangeListener((view, selected) -> {
            var languages = TypingLanguage.enabled(prefs);
            if (selected)
                languages.add(language);
            else
                languages.remove(language);
            // At least one language has to stay enabled.
            if (languages.isEmpty()) {
                view.setChecked(true);
                return;
            }
            TypingLanguage.save(prefs, languages);
            options.setVisibility(selected ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Spinner backed by a string-array resource and stored as an int index under pref; the count
     * of items is passed to KeyboardAppearance when the saved index is read.
     */
    private View option(String title, String pref, int values, int id) {
        var items = getResources().getStringArray(values);
        return option(title, id, items, KeyboardAppearance.option(prefs, pref, items.length),
                value -> {
                    // Writes only when the index differs, so the spinner's first selection
                    // callback leaves preferences untouched.
                    if (KeyboardAppearance.option(prefs, pref, items.length) != value)
                        prefs.edit().putInt(pref, value).apply();
                });
    }

    /**
     * Label and spinner share a row in a 1:2 weight split; the spinner reports each selected
     * position to changed.
     */
    private View option(String title, int id, String[] items, int saved,
            IntConsumer changed) {
        var outer = new LinearLayout(this);
        outer.setGravity(Gravity.CENTER_VERTICAL);
        var label = Ui.text(this, title, 16, getColor(R.color.astryx_ink), false);
        outer.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        var spinner = new Spinner(this, Spinner.MODE_DROPDOWN);
        spinner.setId(id);
        // Links the label to the spinner so accessibility services read the title with the
        // control.
        label.setLabelFor(spinner.getId());
        var adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The saved index is selected before the listener is attached; callers still compare
        // against preferences because the spinner can report that first selection later.
        spinner.setSelection(saved, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View item, int position,
                    long itemId) {
                changed.accept(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // 48dp keeps the spinner a usable touch target.
        spinner.setMinimumHeight(d(48));
        outer.addView(spinner, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
        add(outer, 3);
        return outer;
    }

    private void heightSlider(int id, String pref, int title) {
        slider(
                id,
                pref,
                KeyboardAppearance.height(prefs, pref),
                KeyboardAppearance.MIN_HEIGHT,
                KeyboardAppearance.MAX_HEIGHT,
                KeyboardAppearance.HEIGHT_STEP,
                value -> getString(title, value));
    }

    /**
     * Maps the value range onto a zero-based SeekBar. Example: min 100, max 400, step 50 gives
     * setMax 6. An initial 250 gives progress 3, and progress 4 maps back to 300. Integer division
     * rounds an off-step initial value down.
     */
    private void slider(
            int id,
            String pref,
            int initial,
            int minimum,
            int maximum,
            int increment,
            IntFunction<String> title) {
        var label = Ui.text(this, title.apply(initial), 16, getColor(R.color.astryx_ink),
                false);
        label.setIncludeFontPadding(true);
        add(label, 12);
        var seek = new SeekBar(this);
        seek.setId(id);
        label.setLabelFor(seek.getId());
        seek.setMax((maximum - minimum) / increment);
        seek.setProgress((initial - minimum) / increment);
        // Each arrow-key press moves by one step, that is by one increment of the value.
        seek.setKeyProgressIncrement(1);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                var value = minimum + progress * increment;
                label.setText(title.apply(value));
                // Only user moves are saved, so the initial setProgress above writes nothing and
                // does not vibrate.
                if (fromUser) {
                    prefs.edit().putInt(pref, value).apply();
                    // Each drag step on the strength slider plays a preview at the new strength,
                    // since the value was just saved.
                    if (pref.equals("keyVibrationStrength"))
                        previewVibration(bar);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        addFixed(seek, 48, 0);
    }

    /**
     * Shows the text that haptics.preview returns for the anchor view and reveals the status line.
     */
    private void previewVibration(View anchor) {
        hapticStatus.setText(haptics.preview(anchor));
        hapticStatus.setVisibility(View.VISIBLE);
    }

    /**
     * Base switch with the shared tint for thumb and track, used by language switches and
     * preference toggles alike.
     */
    private Switch settingsSwitch() {
        var toggle = new Switch(this);
        var tint = getColorStateList(R.color.settings_switch_tint);
        toggle.setThumbTintList(tint);
        toggle.setTrackTintList(tint);
        toggle.setTextColor(getColor(R.color.astryx_ink));
        return toggle;
    }

    /**
     * Bound to a boolean preference: the start state comes from pref, falling back to value, and
     * each change is saved at once.
     */
    private Switch toggle(String title, String pref, boolean value) {
        var toggle = settingsSwitch();
        toggle.setText(title);
        toggle.setTextSize(15);
        toggle.setChecked(prefs.getBoolean(pref, value));
        toggle.setOnCheckedChangeListener(
                (button, checked) -> prefs.edit().putBoolean(pref, checked).apply());
        toggle.setMinHeight(d(48));
        add(toggle, 4);
        return toggle;
    }

    /**
     * Converts dp to pixels for this activity's display.
     */
    private int d(int value) {
        return Ui.dp(this, value);
    }

    private void add(View view, int topDp) {
        addFixed(view, LinearLayout.LayoutParams.WRAP_CONTENT, topDp);
    }

    /**
     * Negative heights are layout constants such as WRAP_CONTENT and pass through unchanged;
     * positive ones are read as dp. So 48 becomes d(48) pixels, while WRAP_CONTENT stays -2.
     */
    private void addFixed(View view, int height, int topDp) {
        var params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                height < 0 ? height : d(height));
        params.topMargin = d(topDp);
        group.addView(view, params);
    }

    /**
     * Two equal-width buttons on one line; the first uses the accent colours and has a 6dp gap
     * before the second.
     */
    private void row(String firstTitle, Runnable first, String secondTitle, Runnable second) {
        var line = new LinearLayout(this);
        var firstParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        firstParams.rightMargin = d(6);
        line.addView(Ui.button(this, firstTitle, 15, getColor(R.color.astryx_accent),
                getColor(R.color.astryx_on_accent), first), firstParams);
        line.addView(Ui.button(this, secondTitle, 15, getColor(R.color.astryx_muted),
                getColor(R.color.astryx_ink), second),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        addFixed(line, LinearLayout.LayoutParams.WRAP_CONTENT, 8);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The session is checked on each return to the screen, and the mic label is refreshed
        // because permission may have changed in system settings meanwhile.
        sessions.check(true);
        updateMic();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleSettingsIntent(intent);
    }

    /**
     * Both the voice setup action and the app-preferences action close a keyboard test dialog that
     * is still open and hide the IME; only voice setup opens the consent dialog, and only when a
     * session exists.
     */
    private void handleSettingsIntent(Intent intent) {
        var setup = ACTION_VOICE_SETUP.equals(intent.getAction());
        if (setup
                || Intent.ACTION_APPLICATION_PREFERENCES.equals(intent.getAction())) {
            var test = (KeyboardTestDialog) getFragmentManager()
                    .findFragmentByTag("keyboard-test");
            if (test != null)
                test.dismissAllowingStateLoss();
            hideIme();
            if (setup && sessions.current() != null)
                configureVoice();
        }
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] names, int[] results) {
        super.onRequestPermissionsResult(request, names, results);
        // 41 is the request code used for both microphone permission requests in configureVoice.
        if (request == 41)
            updateMic();
    }

    private boolean hasMicPermission() {
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Three labels: setup before consent, then granted or allow after it, depending on the
     * RECORD_AUDIO permission.
     */
    private void updateMic() {
        if (!prefs.getBoolean(AUDIO_CONSENT, false))
            mic.setText(R.string.voice_setup);
        else
            mic.setText(hasMicPermission() ? R.string.mic_granted : R.string.mic_allow);
    }

    /**
     * Skipped while a voice dialog is showing. With consent but no permission it goes straight to
     * the permission request; otherwise the notice dialog offers to withdraw consent or to agree.
     */
    private void configureVoice() {
        if (voiceSetup != null && voiceSetup.isShowing())
            return;
        var consented = prefs.getBoolean(AUDIO_CONSENT, false);
        if (consented && !hasMicPermission()) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 41);
            return;
        }
        var builder = new AlertDialog.Builder(this)
                .setTitle(R.string.voice_privacy_title)
                .setMessage(R.string.voice_privacy_notice);
        if (consented) {
            builder.setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.voice_disable, (dialog, which) -> {
                        prefs.edit().remove(AUDIO_CONSENT).apply();
                        updateMic();
                    });
        } else {
            builder.setNegativeButton(R.string.voice_not_now, null)
                    .setPositiveButton(R.string.voice_agree, (dialog, which) -> {
                        prefs.edit().putBoolean(AUDIO_CONSENT, true).apply();
                        updateMic();
                        // Agreeing is saved before the permission request, so a denial still
                        // leaves consent recorded and the label then shows the allow prompt.
                        if (!hasMicPermission()) {
                            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 41);
                        }
                    });
        }
        voiceSetup = builder.show();
    }

    /**
     * Opens the policy in a viewer app; when no app handles the link, the address is shown in a
     * dialog instead.
     */
    private void openPrivacyPolicy() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_POLICY)));
        } catch (ActivityNotFoundException ignored) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.privacy_policy)
                    .setMessage(PRIVACY_POLICY)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /**
     * True only for the ids of the username, password and confirmation fields.
     */
    static boolean authField(int id) {
        return id == R.id.auth_username
                || id == R.id.auth_password
                || id == R.id.auth_password_confirmation;
    }

    /**
     * Redraws the account card when the session reference differs from the one drawn, or on the
     * first call when accountStatus is still null. After a sign-out it shows the store's expiry
     * notice if one exists, else a generic expired message.
     */
    private void renderAccount() {
        var session = sessions.current();
        if (accountStatus != null && displayedSession == session)
            return;
        // Only true when a session was on screen and is now gone; on first draw displayedSession
        // is null, so no expiry message appears.
        boolean signedOut = displayedSession != null && session == null;
        displayedSession = session;
        if (session != null)
            registering = false;
        drawAccount(session);
        // Skipped while busy because the running request will report through finishAuth instead.
        if (session == null && !busy) {
            if (!sessions.expiryNotice().isEmpty())
                showAuthMessage(sessions.expiryNotice(), true);
            else if (signedOut)
                showAuthMessage(getString(R.string.session_expired), true);
        }
    }

    /**
     * Swaps between sign-in and sign-up forms while keeping the typed username; ignored during a
     * request so the form is not rebuilt underneath it.
     */
    private void switchPasswordForm(boolean signUp) {
        if (busy)
            return;
        var name = username.getText().toString();
        hideIme();
        registering = signUp;
        drawAccount(null);
        username.setText(name);
    }

    /**
     * Rebuilds the account card from scratch for the given session, or for the signed-out form
     * when it is null. group is pointed at the card so add targets it, then restored at the end so
     * callers keep building their own section.
     */
    private void drawAccount(AccountSession.Verified session) {
        var parent = group;
        group = account;
        account.removeAllViews();
        // The old recovery button went with removeAllViews, so its reference is dropped too.
        googleRecovery = null;
        accountActions.clear();
        add(Ui.text(this, getString(registering ? R.string.create_account : R.string.account),
                19, getColor(R.color.astryx_ink), true), 0);
        confirmation = null;
        var signedIn = session != null;
        if (signedIn) {
            // Null fields mark the signed-in state; submitPassword is only reachable from the
            // signed-out form.
            password = null;
            username = null;
            add(Ui.text(this, getString(R.string.signed_in, session.username), 16,
                    getColor(R.color.astryx_ink), false), 8);
            if (session.googleLinked) {
                add(Ui.text(this, getString(R.string.google_linked), 14,
                        getColor(R.color.astryx_secondary), false), 8);
            } else {
                // The link button carries the session token, so Google linking attaches to this
                // account instead of signing in.
                googleButton(R.string.google_link, session.token);
            }
            accountButton(R.string.subscription_plans, false, () -> showPlans(session.token));
            accountButton(R.string.sign_out, false, () -> signOut(session.token));
            accountButton(R.string.delete_account, false, () -> confirmDeletion(session));
        } else {
            add(Ui.text(this, getString(registering ? R.string.auth_registration_rules
                    : R.string.cloud_auth_intro), 14, getColor(R.color.astryx_secondary), false), 8);
            // Google sign-in is offered on the sign-in form only, not on the sign-up form.
            if (!registering)
                googleButton(R.string.google_sign_in, null);
            username = authInput(R.id.auth_username, R.string.username,
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // Forces an ASCII layout for the username and moves focus to the password on Next.
            username.setImeOptions(username.getImeOptions()
                    | EditorInfo.IME_FLAG_FORCE_ASCII
                    | EditorInfo.IME_ACTION_NEXT);
            username.setNextFocusForwardId(R.id.auth_password);
            password = authInput(R.id.auth_password, R.string.password,
                    InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // Whichever field comes last gets the Done action: the password when signing in, the
            // confirmation when signing up.
            var lastField = password;
            if (registering) {
                password.setImeOptions(
                        password.getImeOptions() | EditorInfo.IME_ACTION_NEXT);
                password.setNextFocusForwardId(R.id.auth_password_confirmation);
                confirmation = authInput(R.id.auth_password_confirmation,
                        R.string.confirm_password,
                        InputType.TYPE_TEXT_VARIATION_PASSWORD);
                showPasswordMatch(password, confirmation);
                lastField = confirmation;
            }
            lastField.setImeOptions(lastField.getImeOptions() | EditorInfo.IME_ACTION_DONE);
            lastField.setOnEditorActionListener((view, action, event) -> {
                if (action != EditorInfo.IME_ACTION_DONE)
                    return false;
                // Done is consumed even while busy, so the IME does not fall back to its default
                // handling.
                if (!busy)
                    submitPassword();
                return true;
            });
            accountButton(registering ? R.string.register_and_sign_in : R.string.sign_in,
                    true, this::submitPassword);
            accountButton(registering ? R.string.back_to_sign_in : R.string.create_account,
                    false, () -> switchPasswordForm(!registering));
        }
        accountStatus = Ui.text(this, "", 14, getColor(R.color.astryx_secondary), false);
        accountStatus.setId(R.id.auth_status);
        accountStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        accountStatus.setVisibility(View.GONE);
        add(accountStatus, 8);
        add(Ui.button(this, getString(R.string.privacy_policy), 15,
                getColor(R.color.astryx_muted), getColor(R.color.astryx_ink), this::openPrivacyPolicy), 8);
        // The remaining sections are only shown while signed in.
        for (int index = page.indexOfChild(account) + 1; index < page.getChildCount(); index++)
            page.getChildAt(index).setVisibility(signedIn ? View.VISIBLE : View.GONE);
        group = parent;
    }

    /**
     * Opens a dialog with a loading line, then asks the server for /plan with the session token.
     * The result is drawn only while the dialog is still showing, the activity is alive and the
     * token is still the current session.
     */
    private void showPlans(String session) {
        hideIme();
        var content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(d(24), d(12), d(24), d(12));
        var scroll = new ScrollView(this);
        scroll.addView(content);
        planLine(content, getString(R.string.plan_loading), false);
        var dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.subscription_plans)
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        worker.execute(() -> {
            try {
                var status = new LanClient(this).auth("/plan", null, session);
                runOnUiThread(() -> {
                    if (dialog.isShowing() && !isDestroyed() && sessions.matches(session)) {
                        try {
                            renderPlans(content, status);
                        } catch (JSONException ignored) {
                            content.removeAllViews();
                            planLine(content, getString(R.string.invalid_server_response), false);
                        }
                    }
                });
            } catch (Exception failure) {
                runOnUiThread(() -> {
                    if (dialog.isShowing() && !isDestroyed() && sessions.matches(session)) {
                        // A 401 means the server rejected the token, so the local session is
                        // forgotten with the server's message and the dialog closes; the account
                        // card then redraws through the listener.
                        if (failure instanceof LanClient.ApiFailure
                                && ((LanClient.ApiFailure) failure).status == 401) {
                            sessions.forget(session, failure.getMessage());
                            dialog.dismiss();
                        } else {
                            content.removeAllViews();
                            planLine(content, LanClient.failureNotice(this, failure), false);
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads the current plan and usage, then one heading and one limit line for each catalog
     * entry. A null used_percent means unlimited usage, and then no bar, credit or reset lines are
     * shown.
     */
    private void renderPlans(LinearLayout content, JSONObject status) throws JSONException {
        var plan = status.getString("plan");
        content.removeAllViews();
        planLine(content, getString(R.string.current_plan, planName(plan)), true);
        if (status.isNull("used_percent")) {
            planLine(content, getString(R.string.plan_unlimited_usage), false);
        } else {
            int percent = status.getInt("used_percent");
            planLine(content, getString(R.string.plan_used_percent, percent), true);
            var progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            progress.setMax(100);
            progress.setProgress(percent);
            content.addView(progress, LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            if (!status.isNull("used_credit_hundredths") && !status.isNull("credit_limit")) {
                // credit_limit arrives in whole credits and is scaled to hundredths to match the
                // used value. Example: limit 50 and used 1234 print as 50, 12.34 used and 37.66
                // left.
                int limit = status.getInt("credit_limit") * 100;
                int used = status.getInt("used_credit_hundredths");
                planLine(content, getString(R.string.plan_credits_used,
                        formatCredits(limit), formatCredits(used),
                        formatCredits(limit - used)), false);
            }
            planLine(content, getString(R.string.plan_usage_reset,
                    status.getString("resets_on")), false);
        }
        var catalog = status.getJSONArray("catalog");
        for (int index = 0; index < catalog.length(); index++) {
            var entry = catalog.getJSONObject(index);
            int priceCents = entry.getInt("monthly_price_cents");
            String price = priceCents == 0
                    ? getString(R.string.plan_no_fee)
                    : getString(R.string.plan_monthly_price, formatUsd(priceCents));
            // Prefers credit_limit and falls back to token_limit_cents; a null value under that
            // key shows unlimited usage.
            String limitKey = entry.has("credit_limit") ? "credit_limit" : "token_limit_cents";
            String limit = entry.isNull(limitKey)
                    ? getString(R.string.plan_unlimited_usage)
                    : getString(R.string.plan_credit_limit, entry.getInt(limitKey));
            planLine(content, planName(entry.getString("id")) + " · " + price, true);
            planLine(content, limit, false);
        }
    }

    /**
     * Formats hundredths of a credit in the configuration's first locale with at most two
     * decimals; in English, 1250 gives "12.5".
     */
    private String formatCredits(int hundredths) {
        var format = NumberFormat.getNumberInstance(
                getResources().getConfiguration().getLocales().get(0));
        format.setMaximumFractionDigits(2);
        return format.format(hundredths / 100.0);
    }

    /**
     * US dollar formatting that drops cents for whole amounts: 500 gives "$5" and 499 gives
     * "$4.99".
     */
    private static String formatUsd(int amountCents) {
        var format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setMinimumFractionDigits(amountCents % 100 == 0 ? 0 : 2);
        return format.format(amountCents / 100.0);
    }

    /**
     * Only the three known plan ids have labels; any other id throws JSONException, so showPlans
     * reports an invalid server response.
     */
    private String planName(String plan) throws JSONException {
        switch (plan) {
            case "free":
                return getString(R.string.plan_free);
            case "standard":
                return getString(R.string.plan_standard);
            case "unlimited":
                return getString(R.string.plan_unlimited);
            default:
                throw new JSONException("Unknown plan");
        }
    }

    /**
     * Headings are larger, bold and in ink colour with 12dp above; other lines are smaller and in
     * the secondary colour with 4dp above.
     */
    private void planLine(LinearLayout parent, String text, boolean heading) {
        var line = Ui.text(this, text, heading ? 16 : 14,
                getColor(heading ? R.color.astryx_ink : R.color.astryx_secondary), heading);
        line.setPadding(0, d(heading ? 12 : 4), 0, d(3));
        parent.addView(line);
    }

    /**
     * One watcher on both fields compares them after each edit. The line stays hidden while the
     * confirmation is empty, and text and colour change only when the match result changes.
     */
    private void showPasswordMatch(EditText original, EditText copy) {
        var status = Ui.text(this, "", 14, getColor(R.color.astryx_secondary), false);
        status.setId(R.id.auth_password_match);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setVisibility(View.GONE);
        add(status, 4);
        var watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                if (copy.length() == 0) {
                    status.setVisibility(View.GONE);
                    return;
                }
                var matches = TextUtils.equals(original.getText(), copy.getText());
                var message = getString(matches ? R.string.passwords_match
                        : R.string.passwords_differ);
                if (!message.contentEquals(status.getText())) {
                    status.setText(message);
                    status.setTextColor(getColor(matches
                            ? R.color.astryx_secondary : R.color.astryx_error));
                }
                status.setVisibility(View.VISIBLE);
            }
        };
        original.addTextChangedListener(watcher);
        copy.addTextChangedListener(watcher);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Restored in onCreate so rotation keeps the sign-up form open.
        state.putBoolean("registering", registering);
    }

    @Override
    public void onBackPressed() {
        // On the sign-up form, back returns to sign-in instead of leaving the screen.
        if (registering)
            switchPasswordForm(false);
        else
            super.onBackPressed();
    }

    /**
     * Single-line credential field whose variation flags are combined with the text class, e.g.
     * TYPE_TEXT_VARIATION_PASSWORD | TYPE_CLASS_TEXT. Typed values are left out of saved view
     * state, and personalised learning is off.
     */
    private EditText authInput(int id, int hint, int inputClass) {
        var input = new EditText(this);
        input.setId(id);
        input.setSaveEnabled(false);
        input.setSingleLine(true);
        input.setInputType(inputClass | InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        input.setHint(hint);
        Ui.inputStyle(input);
        addFixed(input, 50, 8);
        return input;
    }

    /**
     * Registers the button with accountActions and starts it disabled during a request, so a card
     * rebuilt mid-request stays locked until finishAuth.
     */
    private TextView accountAction(int title, boolean primary, Runnable action) {
        var button = Ui.button(this, getString(title), 15,
                getColor(primary ? R.color.astryx_accent : R.color.astryx_muted),
                getColor(primary ? R.color.astryx_on_accent : R.color.astryx_ink), action);
        accountActions.add(button);
        button.setEnabled(!busy);
        return button;
    }

    private void accountButton(int title, boolean primary, Runnable action) {
        add(accountAction(title, primary, action), 8);
    }

    /**
     * A null linkSession starts Google sign-in; a token starts linking to that session. The button
     * joins accountActions so it is locked during requests like the others.
     */
    private void googleButton(int title, String linkSession) {
        var button = Ui.button(this, getString(title), 14,
                getColor(R.color.google_button_background), getColor(R.color.google_button_text),
                () -> startGoogle(linkSession));
        var icon = getDrawable(R.drawable.google_logo);
        icon.setBounds(0, 0, d(18), d(18));
        button.setCompoundDrawablesRelative(icon, null, null, null);
        button.setCompoundDrawablePadding(d(10));
        button.setPadding(d(12), d(4), d(12), d(4));
        button.setTypeface(android.graphics.Typeface.create("sans-serif-medium",
                android.graphics.Typeface.NORMAL));
        button.setId(R.id.auth_google);
        accountActions.add(button);
        button.setEnabled(!busy);
        add(button, 8);
    }

    /**
     * Checks run in order. Sign-up needs a 3 to 64 character username from letters, digits, dot,
     * underscore and hyphen, plus a password of 10 to 128 code points. Then both fields must be
     * non-empty, and on sign-up the confirmation must match.
     */
    private void submitPassword() {
        var accountName = username.getText().toString().trim();
        var accountPassword = password.getText().toString();
        accountStatus.setVisibility(View.GONE);
        // Code points are counted, not chars, so an emoji pair counts once toward the 10 to 128
        // range.
        if (registering && (!accountName.matches("[A-Za-z0-9._-]{3,64}")
                || accountPassword.codePointCount(0, accountPassword.length()) < 10
                || accountPassword.codePointCount(
                0, accountPassword.length()) > 128)) {
            showAuthMessage(getString(R.string.auth_registration_rules), true);
            return;
        }
        if (accountName.isEmpty() || accountPassword.isEmpty()) {
            showAuthMessage(getString(R.string.auth_required_fields), true);
            return;
        }
        if (registering && !accountPassword.contentEquals(confirmation.getText())) {
            confirmation.requestFocus();
            // An empty confirmation gets an inline error; a mismatch is already shown by the match
            // line under the field.
            if (confirmation.length() == 0)
                confirmation.setError(getString(R.string.confirm_password_required));
            return;
        }
        hideIme();
        startAuth();
        // The JSON body is built on the worker thread when the request runs, from values captured
        // here.
        requestAuth(registering ? "/register" : "/login", null,
                () -> new JSONObject()
                        .put("username", accountName)
                        .put("password", accountPassword),
                this::finishSignIn);
    }

    /**
     * Two steps: the server's /google/challenge supplies a client id and a nonce, then the
     * credential picker runs with them. Both values must be non-empty, or the attempt ends with an
     * invalid-response message.
     */
    private void startGoogle(String linkSession) {
        hideIme();
        startAuth();
        requestAuth("/google/challenge", null, () -> new JSONObject(), challenge -> {
            var clientId = challenge.optString("client_id");
            var nonce = challenge.optString("nonce");
            if (clientId.isEmpty() || nonce.isEmpty()) {
                finishAuth(R.string.invalid_server_response, true);
                return;
            }
            var option = new GetSignInWithGoogleOption.Builder(clientId)
                    .setNonce(nonce)
                    .build();
            var request = new GetCredentialRequest.Builder()
                    .addCredentialOption(option)
                    .build();
            googleRequest = new CancellationSignal();
            // runOnUiThread serves as the callback executor, so onResult and onError run on the
            // main thread and can touch views.
            CredentialManager.create(this).getCredentialAsync(
                    new MutableContextWrapper(this),
                    request,
                    googleRequest,
                    this::runOnUiThread,
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override
                        public void onResult(GetCredentialResponse response) {
                            if (isDestroyed())
                                return;
                            sendGoogleCredential(response, linkSession);
                        }

                        @Override
                        public void onError(GetCredentialException failure) {
                            if (!isDestroyed())
                                showGooglePickerError(failure);
                        }
                    });
        });
    }

    /**
     * Shows the mapped message, which is not styled as an error for a cancellation, and appends
     * any bracketed digits from the failure text. For a missing account or a provider problem, it
     * adds a button to account sync settings or the Play services store page, falling back to
     * general settings.
     */
    private void showGooglePickerError(GetCredentialException failure) {
        var notice = googlePickerError(failure);
        finishAuth(notice, notice != R.string.google_cancelled);
        var status = GOOGLE_STATUS.matcher(String.valueOf(failure.getMessage()));
        if (status.find())
            accountStatus.append(" [" + status.group(1) + "]");
        var openAccounts = notice == R.string.google_no_account;
        if (!openAccounts && notice != R.string.google_play_services)
            return;
        Intent destination = openAccounts
                ? new Intent(Settings.ACTION_SYNC_SETTINGS)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://play.google.com/store/apps/details?id=com.google.android.gms"));
        var actionTitle = openAccounts ? R.string.open_google_accounts : R.string.open_play_services;
        googleRecovery = Ui.button(this, getString(actionTitle), 14,
                getColor(R.color.astryx_muted), getColor(R.color.astryx_ink), () -> {
                    try {
                        startActivity(destination);
                    } catch (ActivityNotFoundException settingsFailure) {
                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                });
        // Added straight to the account card; the next startAuth or card rebuild removes it.
        account.addView(googleRecovery);
    }

    /**
     * Message checks come before type checks, so a matching message wins even on a cancellation.
     * The message is lowercased in the root locale, and a null message becomes "null".
     */
    static int googlePickerError(GetCredentialException failure) {
        var message = String.valueOf(failure.getMessage()).toLowerCase(Locale.ROOT);
        if (message.contains("developer console") || message.contains("developer_error")
                || message.contains("[28444]")
                || message.startsWith("10:")
                || message.contains("one tap: 10:"))
            return R.string.google_client_setup;
        if (failure instanceof GetCredentialCancellationException)
            return R.string.google_cancelled;
        if (failure instanceof GetCredentialInterruptedException)
            return R.string.google_interrupted;
        if (failure instanceof GetCredentialProviderConfigurationException
                || failure instanceof GetCredentialUnsupportedException)
            return R.string.google_play_services;
        if (failure instanceof NoCredentialException)
            return R.string.google_no_account;
        return R.string.google_provider;
    }

    /**
     * Only a custom credential of the Google ID token type is accepted; any parse failure reports
     * an invalid response. For linking, the session must still be current before the token is
     * sent.
     */
    private void sendGoogleCredential(GetCredentialResponse response, String linkSession) {
        String idToken;
        try {
            if (!(response.getCredential() instanceof CustomCredential)
                    || !"com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL".equals(
                    response.getCredential().getType())) {
                throw new IllegalArgumentException();
            }
            idToken = GoogleIdTokenCredential
                    .createFrom(response.getCredential().getData()).getIdToken();
        } catch (Exception failure) {
            finishAuth(R.string.google_invalid_response, true);
            return;
        }
        if (linkSession != null && !sessions.matches(linkSession)) {
            finishAuth(R.string.session_expired, true);
            return;
        }
        requestAuth(linkSession == null ? "/google" : "/google/link", linkSession,
                () -> new JSONObject().put("id_token", idToken), status -> {
                    if (linkSession == null) {
                        finishSignIn(status);
                        return;
                    }
                    try {
                        // The link response updates the stored session; if that changed who is
                        // current, an expired-session error is shown instead of the server notice.
                        sessions.update(linkSession, status);
                        var linked = sessions.matches(linkSession);
                        finishAuth(linked
                                        ? LanClient.notice(status)
                                        : getString(R.string.session_expired),
                                !linked);
                    } catch (Exception storageFailure) {
                        finishAuth(R.string.auth_store_failed, true);
                    }
                });
    }

    private void finishSignIn(JSONObject status) {
        try {
            // Stores the new session only when none exists, so a response arriving after another
            // sign-in does not replace it.
            if (sessions.current() == null)
                sessions.signedIn(status);
            finishAuth(LanClient.notice(status), false);
        } catch (JSONException failure) {
            finishAuth(R.string.invalid_server_response, true);
        } catch (Exception failure) {
            finishAuth(R.string.auth_store_failed, true);
        }
    }

    /**
     * Forgets the session locally before calling /logout, so the card switches to the signed-out
     * form at once; the server's reply only sets the status text.
     */
    private void signOut(String session) {
        startAuth();
        sessions.forget(session);
        requestAuth("/logout", session, () -> new JSONObject(),
                status -> finishAuth(LanClient.notice(status), false));
        clearGoogleState();
    }

    /**
     * Confirms before deleting. The click re-checks busy and that the token is still current,
     * since the dialog may outlive the session.
     */
    private void confirmDeletion(AccountSession.Verified session) {
        hideIme();
        new AlertDialog.Builder(this)
                .setTitle(R.string.delete_account)
                .setMessage(getString(R.string.delete_account_notice, session.username))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.delete_permanently, (dialog, which) -> {
                    if (busy || !sessions.matches(session.token))
                        return;
                    startAuth();
                    requestAuth("/delete", session.token, () -> new JSONObject(), status -> {
                        // Anything but ok true counts as an invalid response; pending picks the
                        // deletion-pending message over the deleted one.
                        if (!status.optBoolean("ok")) {
                            finishAuth(R.string.invalid_server_response, true);
                            return;
                        }
                        clearGoogleState();
                        finishAuth(status.optBoolean("pending")
                                ? R.string.deletion_pending
                                : R.string.account_deleted, false);
                    });
                }).show();
    }

    /**
     * Clears the credential manager's stored state; both callbacks ignore the outcome.
     */
    private void clearGoogleState() {
        CredentialManager.create(this).clearCredentialStateAsync(
                new ClearCredentialStateRequest(),
                null,
                this::runOnUiThread,
                new CredentialManagerCallback<Void, ClearCredentialException>() {
                    @Override
                    public void onResult(Void ignored) {
                    }

                    @Override
                    public void onError(ClearCredentialException ignored) {
                    }
                });
    }

    /**
     * Focus moves to the page, which is focusable in touch mode, so no text field keeps focus and
     * reopens the keyboard.
     */
    private void hideIme() {
        var manager = getSystemService(InputMethodManager.class);
        manager.hideSoftInputFromWindow(page.getWindowToken(), 0);
        page.requestFocus();
    }

    /**
     * Marks the request as running, drops any Google recovery button, disables every account
     * action and shows the working message.
     */
    private void startAuth() {
        busy = true;
        if (googleRecovery != null) {
            account.removeView(googleRecovery);
            googleRecovery = null;
        }
        for (var action : accountActions)
            action.setEnabled(false);
        showAuthMessage(getString(R.string.auth_working), false);
    }

    private void finishAuth(int message, boolean error) {
        finishAuth(getString(message), error);
    }

    /**
     * Ends the request: clears busy, re-enables the actions of the current card and shows the
     * outcome.
     */
    private void finishAuth(String message, boolean error) {
        busy = false;
        for (var action : accountActions)
            action.setEnabled(true);
        showAuthMessage(message, error);
    }

    /**
     * An empty message hides the status line; error messages use the error colour.
     */
    private void showAuthMessage(String message, boolean error) {
        accountStatus.setTextColor(getColor(
                error ? R.color.astryx_error : R.color.astryx_secondary));
        accountStatus.setText(message);
        accountStatus.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Runs one auth call on the worker with an optional session token, then hands the JSON reply
     * to completed on the main thread. On failure a 401 forgets that session with the server's
     * message, and the failure notice is shown.
     */
    private void requestAuth(String operation, String session, JsonBody body,
            Consumer<JSONObject> completed) {
        worker.execute(() -> {
            try {
                var status = new LanClient(this).auth(operation, body.create(), session);
                runOnUiThread(() -> {
                    // A successful deletion forgets the session even if the activity was destroyed
                    // in the meantime, so the deleted account does not stay signed in.
                    if ("/delete".equals(operation) && status.optBoolean("ok"))
                        sessions.forget(session);
                    if (!isDestroyed())
                        completed.accept(status);
                });
            } catch (Exception ex) {
                runOnUiThread(() -> {
                    if (isDestroyed())
                        return;
                    if (session != null
                            && ex instanceof LanClient.ApiFailure
                            && ((LanClient.ApiFailure) ex).status == 401) {
                        sessions.forget(session, ex.getMessage());
                    }
                    finishAuth(LanClient.failureNotice(this, ex), true);
                });
            }
        });
    }

    /**
     * Shows a connecting line at once, then replaces it with success plus the server version when
     * one is reported, or with the failure notice in the error colour.
     */
    private void checkServer() {
        connection.setVisibility(View.VISIBLE);
        connection.setTextColor(getColor(R.color.astryx_secondary));
        connection.setText(R.string.connecting);
        worker.execute(() -> {
            String text;
            boolean ok;
            try {
                var version = new LanClient(this).testConnection();
                text = getString(R.string.connection_ok);
                if (!version.isEmpty())
                    text += "\n" + getString(R.string.server_version, version);
                ok = true;
            } catch (Exception ex) {
                text = LanClient.failureNotice(this, ex);
                ok = false;
            }
            var result = text;
            var color = ok ? R.color.astryx_secondary : R.color.astryx_error;
            runOnUiThread(() -> {
                if (!isDestroyed()) {
                    connection.setTextColor(getColor(color));
                    connection.setText(result);
                }
            });
        });
    }

    /**
     * Unhooks both listeners and cancels a Google picker that is still open. shutdown lets queued
     * work finish, and their posted results are dropped by the isDestroyed checks.
     */
    @Override
    public void onDestroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(dictationOptionsChanged);
        sessions.removeListener(sessionChanged);
        if (googleRequest != null)
            googleRequest.cancel();
        worker.shutdown();
        super.onDestroy();
    }

    /**
     * Builds a request body on the worker thread; unlike Supplier it may throw, since
     * JSONObject.put declares JSONException.
     */
    private interface JsonBody {
        JSONObject create() throws Exception;
    }
}
