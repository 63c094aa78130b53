/*
 * Builds the settings look in code: it converts dp to pixels, makes rounded fill drawables, and
 * styles cards, text fields, labels, buttons and the system bars. All of these use the astryx
 * colors and Figtree fonts. button layers a ripple over surface on top of a text label, and the
 * ripple colour comes from the fill's luminance.
 */
package dev.voicekey.ime;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

final class Ui {
    /**
     * Multiplies by the display density and rounds, so 16dp at density 2.75 gives 44 px.
     */
    static int dp(Context c, float v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }

    /**
     * The radius is in dp and is converted with dp before it is applied.
     */
    static GradientDrawable surface(Context c, int fill, float radius) {
        GradientDrawable r = new GradientDrawable(); r.setColor(fill); r.setCornerRadius(dp(c, radius)); return r;
    }

    static void systemBars(Window w) {
        Context c = w.getContext();
        boolean night = (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        w.setStatusBarColor(c.getColor(R.color.astryx_body));
        w.setNavigationBarColor(c.getColor(R.color.astryx_body));
        // In day mode the light-bar flags make bar icons dark so they show on the body colour; in
        // night mode 0 clears them and leaves the icons light.
        w.getDecorView().setSystemUiVisibility(night ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    static LinearLayout card(Context c) {
        LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable b = surface(c, c.getColor(R.color.astryx_surface), 12f);
        b.setStroke(dp(c, 1), c.getColor(R.color.astryx_line));
        l.setBackground(b); l.setPadding(dp(c,16),dp(c,16),dp(c,16),dp(c,16)); return l;
    }

    static void inputStyle(EditText e) {
        Context c = e.getContext(); int surface = c.getColor(R.color.astryx_surface);
        GradientDrawable base = surface(c, surface, 10f); base.setStroke(dp(c, 1), c.getColor(R.color.astryx_control));
        GradientDrawable focused = surface(c, surface, 10f); focused.setStroke(dp(c, 2), c.getColor(R.color.astryx_focus));
        StateListDrawable background = new StateListDrawable();
        // StateListDrawable uses the first matching entry, and the empty state set below matches
        // every state. The focused entry must therefore come first, or the 2dp focus stroke would
        // never show.
        background.addState(new int[]{android.R.attr.state_focused}, focused);
        background.addState(new int[]{}, base);
        e.setBackground(background);
        e.setPadding(dp(c,12),dp(c,8),dp(c,12),dp(c,8)); e.setTypeface(c.getResources().getFont(R.font.figtree_regular));
        e.setTextColor(c.getColor(R.color.astryx_ink)); e.setHintTextColor(c.getColor(R.color.astryx_secondary)); e.setTextSize(16f);
    }

    static TextView text(Context c, String value, int size, int color, boolean bold) {
        TextView t = new TextView(c); t.setText(value); t.setTextSize(size); t.setTextColor(color); t.setIncludeFontPadding(false);
        t.setTypeface(c.getResources().getFont(bold ? R.font.figtree_semibold : R.font.figtree_regular));
        return t;
    }

    static TextView button(Context c, String value, int size, int fill, int color, Runnable action) {
        // Text is always semibold here, since text is called with bold set to true.
        TextView t = text(c, value, size, color, true); t.setBackground(new RippleDrawable(ripple(fill), surface(c, fill, 10f), null));
        t.setGravity(Gravity.CENTER); t.setFocusable(true); t.setOnClickListener(v -> action.run());
        // The minimum height keeps the touch target at least 48dp tall, whatever the text size.
        t.setMinHeight(dp(c, 48)); t.setPadding(dp(c, 6), dp(c, 4), dp(c, 6), dp(c, 4)); return t;
    }

    /**
     * For example, black has luminance 0 and gets the light ripple, while white has luminance 1
     * and gets the dark one. Only fills below 0.35 count as dark.
     */
    private static ColorStateList ripple(int fill) {
        // Light ripple on dark fills, dark ripple on light fills.
        return ColorStateList.valueOf(Color.luminance(fill) < 0.35 ? 0x30FFFFFF : 0x18000000);
    }

    /**
     * Restyles an existing TextView in place with a tighter 7dp corner and a single line. Unlike
     * button, it leaves the text size, font, padding and minimum height as they are.
     */
    static void styleButton(TextView b, int fill, Runnable action) {
        b.setGravity(Gravity.CENTER);
        b.setBackground(new RippleDrawable(ripple(fill), surface(b.getContext(), fill, 7f), null));
        b.setSingleLine(true); b.setFocusable(true); b.setOnClickListener(v -> action.run());
    }
}
