/*
 * A full-screen dialog fragment showing a scrollable page of labelled text fields. Each field sets
 * a different input type, editor action and character or length filter, so the keyboard's behavior
 * can be tried in each one. onCreateView builds a header whose back button dismisses the dialog,
 * then a card, and calls field once per entry to add a label and its EditText. onStart stretches
 * the window to the full screen and sets the soft input mode, so the keyboard stays hidden until a
 * field is tapped and the content resizes to fit above it.
 */
package dev.voicekey.ime;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Input fields of different types for trying out the keyboard. */
public final class KeyboardTestDialog extends DialogFragment {
    static final String TAG = "keyboard-test";

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        setStyle(STYLE_NO_TITLE, R.style.SettingsTheme);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        final Context context = inflater.getContext();
        final ScrollView root = new ScrollView(context);
        root.setFitsSystemWindows(true);
        root.setBackgroundColor(context.getColor(R.color.astryx_body));
        // Autofill is turned off for the page and all its fields, so only the keyboard acts on
        // them.
        root.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

        final LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(Ui.dp(context, 16), Ui.dp(context, 16), Ui.dp(context, 16), Ui.dp(context, 24));
        // Lets focus rest on the page itself rather than on a field.
        page.setFocusableInTouchMode(true);
        root.addView(page);

        final LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        final TextView back = Ui.button(context, "←", 23, context.getColor(R.color.astryx_surface),
                context.getColor(R.color.astryx_ink), () -> dismiss());
        back.setContentDescription(getString(R.string.back));
        header.addView(back, Ui.dp(context, 48), Ui.dp(context, 46));
        final TextView title = Ui.text(context, getString(R.string.keyboard_test), 24,
                context.getColor(R.color.astryx_ink), true);
        title.setPadding(Ui.dp(context, 12), 0, 0, 0);
        header.addView(title);
        page.addView(header);

        final LinearLayout card = Ui.card(context);
        final LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        gap.topMargin = Ui.dp(context, 16);
        page.addView(card, gap);

        // The general field is multi-line and has no filters. Passing null leaves the character
        // set open and the length argument unused.
        field(card, R.id.test_general, R.string.test_general,
                getString(R.string.test_general_hint), InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE, null, 0);
        // Card numbers accept only digits, up to 19 of them.
        field(card, R.id.test_card, R.string.test_card, getString(R.string.test_card_hint),
                InputType.TYPE_CLASS_NUMBER, "0123456789", 19);
        // The PIN field accepts six digits and uses the numeric password variation. The field
        // method also masks it.
        field(card, R.id.test_pin, R.string.test_pin, getString(R.string.test_pin_hint),
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD,
                "0123456789", 6);
        field(card, R.id.test_decimal, R.string.test_decimal,
                getString(R.string.test_decimal_hint),
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL, null, 0);
        field(card, R.id.test_phone, R.string.test_phone, getString(R.string.test_phone_hint),
                InputType.TYPE_CLASS_PHONE, null, 0);
        field(card, R.id.test_email, R.string.test_email, "name@example.com",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, null, 0);
        field(card, R.id.test_url, R.string.test_url, "https://example.com",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, null, 0);
        // The code field accepts six ASCII letters or digits, asks for no suggestions, and gets
        // the force-ASCII flag and the Done action in field.
        field(card, R.id.test_code, R.string.test_code, getString(R.string.test_code_hint),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", 6);
        return root;
    }

    /**
     * A null digitsOnly skips the key listener and all filters, and maxLength is then ignored.
     */
    private void field(LinearLayout card, int id, int labelId, String hint, int type,
                       String digitsOnly, int maxLength) {
        final Context context = card.getContext();
        final TextView label = Ui.text(context, getString(labelId), 15,
                context.getColor(R.color.astryx_ink), true);
        // The first label sits at the top of the card, so it gets no top padding.
        label.setPadding(0, id == R.id.test_general ? 0 : Ui.dp(context, 18),
                0, Ui.dp(context, 6));
        // Ties the label to its field for accessibility.
        label.setLabelFor(id);
        card.addView(label);

        final EditText edit = new EditText(context);
        edit.setId(id);
        // Saving is off, so the fields start empty again after the view is recreated.
        edit.setSaveEnabled(false);
        edit.setSingleLine(id != R.id.test_general);
        edit.setInputType(type);
        if (digitsOnly != null) {
            final DigitsKeyListener digits = DigitsKeyListener.getInstance(digitsOnly);
            // setKeyListener replaces the input type with the listener's own type, so the next
            // line restores the requested type for the keyboard to see.
            edit.setKeyListener(digits);
            edit.setRawInputType(type);
            // setFilters replaces the existing filters. The digit filter also drops pasted
            // characters outside the allowed set.
            edit.setFilters(new InputFilter[]{ digits, new InputFilter.LengthFilter(maxLength) });
        }
        if (id == R.id.test_pin)
            edit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // Example: the general field gets no action, so Enter inserts a line break. The code field
        // ends with Done, and every other field shows Next.
        edit.setImeOptions((id == R.id.test_code ? EditorInfo.IME_FLAG_FORCE_ASCII : 0)
                | (id == R.id.test_general ? EditorInfo.IME_ACTION_NONE
                : id == R.id.test_code ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT));
        edit.setHint(hint);
        Ui.inputStyle(edit);
        // Multi-line text starts at the top-left instead of the vertical center.
        if (id == R.id.test_general) edit.setGravity(Gravity.START | Gravity.TOP);
        // The general field is 76 dp tall to show several lines, and the others are 48 dp.
        card.addView(edit, LinearLayout.LayoutParams.MATCH_PARENT,
                Ui.dp(context, id == R.id.test_general ? 76 : 48));
    }

    @Override public void onStart() {
        super.onStart();
        final Window window = getDialog().getWindow();
        // The dialog window fills the screen instead of wrapping its content.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        Ui.systemBars(window);
        // The keyboard stays hidden when the window opens, and the window resizes so the focused
        // field stays visible above it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
