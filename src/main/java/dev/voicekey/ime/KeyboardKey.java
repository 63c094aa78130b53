/*
 * A text key that handles its own touches to give one of three hold behaviors: repeating clicks, a
 * long press, or turning into a cursor drag handle. A touch down posts the hold runnable after the
 * delay from holdDelay. When it fires, onHold repeats clicks every 75 ms, swaps in the drag label,
 * or performs a long click. Touch up, cancel, a second finger and detaching all go through
 * cancelHold, which removes the runnable, restores the saved label and clears the pressed state.
 * Drags turn horizontal finger travel into whole 16 dp steps for the cursor callback.
 * Accessibility offers the same moves as custom left and right actions.
 */
package dev.voicekey.ime;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import java.util.function.IntConsumer;

final class KeyboardKey extends TextView {
    static final String HOLD_DELAY = "keyHoldDelayMs";
    /**
     * Bounds for the hold delay read by holdDelay.
     */
    static final int MIN_HOLD_MS = 200, MAX_HOLD_MS = 2_000;
    static final int HOLD_STEP_MS = 50;

    /**
     * A single Runnable instance, so removeCallbacks in cancelHold can find every posting of it.
     */
    private final Runnable hold = this::onHold;
    private final int touchSlop;
    private final KeyHaptics haptics;
    private final SharedPreferences prefs;
    /**
     * held is true once the hold has fired, and it stops the following touch up from counting as a
     * click.
     */
    private boolean repeat, held;
    private IntConsumer moveCursor;
    private float dragX;
    private CharSequence spaceLabel;
    private String digit;
    private Paint digitPaint;

    KeyboardKey(Context context, KeyHaptics haptics, SharedPreferences prefs) {
        super(context);
        this.haptics = haptics;
        this.prefs = prefs;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setIncludeFontPadding(false);
    }

    /**
     * Falls back to the system long-press timeout and keeps the result between 200 and 2000 ms.
     */
    static int holdDelay(SharedPreferences prefs) {
        return Math.max(MIN_HOLD_MS, Math.min(MAX_HOLD_MS,
                prefs.getInt(HOLD_DELAY, ViewConfiguration.getLongPressTimeout())));
    }

    /** The key repeats its click while held instead of delivering a long press. */
    void repeatOnHold() { repeat = true; }

    /** The key turns into a cursor drag handle after a hold. */
    void enableCursorDrag(IntConsumer move) {
        moveCursor = move;
        // Saves the label as it is at this call so cancelHold can put it back after a drag.
        spaceLabel = getText();
    }

    private void onHold() {
        // A posted hold can run after the state has changed, so it does nothing unless the key is
        // still pressed, enabled and visible.
        if (!isPressed() || !isEnabled() || !isShown()) return;
        if (repeat) {
            haptics.press(this);
            callOnClick();
            // Keep repeating only while the key stays pressed.
            if (isPressed()) postDelayed(hold, 75L);
        }
        else if (moveCursor != null) {
            held = true; setText(R.string.cursor_drag); haptics.press(this);
        }
        else held = performLongClick();
    }

    @Override
    public boolean performLongClick() {
        final boolean performed = super.performLongClick();
        if (performed) haptics.press(this);
        return performed;
    }

    private void cancelHold() {
        removeCallbacks(hold);
        // Restores the label only if a drag actually started, because only then was it replaced.
        if (moveCursor != null && held) setText(spaceLabel);
        held = false;
        setPressed(false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Keys without repeat, long press, or drag keep the framework's default touch handling.
        if (!isEnabled() || !(repeat || isLongClickable() || moveCursor != null))
            return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Repeat keys click straight away on touch down and never on touch up. dragX
                // starts at the finger so a later drag is measured from here.
                held = false; dragX = event.getRawX(); setPressed(true);
                if (repeat) performClick();
                // Schedule the hold only if the key is still pressed.
                if (isPressed()) postDelayed(hold, holdDelay(prefs));
                break;
            case MotionEvent.ACTION_MOVE:
                if (moveCursor != null && held) {
                    final int step = Ui.dp(getContext(), 16);
                    // Example at density 2: the step is 32 px, and a 70 px move gives 2 steps.
                    // dragX then advances 64 px, so the remaining 6 px count toward the next move.
                    // The cast truncates toward zero, so -40 px gives -1.
                    final int steps = (int) ((event.getRawX() - dragX) / step);
                    if (steps != 0) { dragX += steps * step; moveCursor.accept(steps); }
                    break;
                }
                // Before a hold fires, dragX follows the finger so the drag starts from wherever
                // the hold happened.
                dragX = event.getRawX();
                final float x = event.getX(), y = event.getY();
                // Moving beyond the key bounds plus the touch slop cancels the hold and unpresses
                // the key, so lifting the finger will not click.
                if (x < -touchSlop || y < -touchSlop || x >= getWidth() + touchSlop
                        || y >= getHeight() + touchSlop) cancelHold();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel or a second finger ends the current hold or drag.
            case MotionEvent.ACTION_POINTER_DOWN:
                cancelHold();
                break;
            case MotionEvent.ACTION_UP:
                // Computed before cancelHold, because cancelHold clears both the pressed state and
                // held.
                final boolean commit = isPressed() && !held && !repeat;
                cancelHold();
                if (commit) performClick();
                break;
        }
        // Every event is consumed, so the framework's own click and long-press handling never runs
        // for these keys.
        return true;
    }

    @Override
    public void onCancelPendingInputEvents() {
        super.onCancelPendingInputEvents();
        // Also drops a pending hold when the framework cancels pending input.
        cancelHold();
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelHold();
        super.onDetachedFromWindow();
    }

    /** Adjacent-number text rendered faintly at the key's upper right. */
    void showDigit(char value) {
        // The digit is drawn in onDraw. Its paint copies the text color at the time of this call,
        // at alpha 165 of 255.
        digit = String.valueOf(value);
        digitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        digitPaint.setTextAlign(Paint.Align.RIGHT);
        digitPaint.setTextSize(Ui.dp(getContext(), 12));
        digitPaint.setColor(getCurrentTextColor());
        digitPaint.setAlpha(165);
        // Spoken text combines the key label with its digit.
        setContentDescription(getContext().getString(R.string.long_digit, getText(), digit));
    }

    /** Replace the key's text with a drawable, tinted to the text color by default. */
    void showIcon(int drawableId) { showIcon(drawableId, true); }

    void showIcon(int drawableId, boolean tinted) {
        // mutate keeps the tint from reaching other users of the same drawable.
        Drawable icon = getContext().getDrawable(drawableId).mutate();
        if (tinted) icon.setTint(getCurrentTextColor());
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        SpannableString label = new SpannableString(getText());
        // The image span covers the whole label, so the icon is shown in place of the text while
        // the text itself stays in place.
        label.setSpan(new ImageSpan(icon), 0, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(label);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (digitPaint != null) {
            final int inset = Ui.dp(getContext(), 5);
            // Right-aligned at the right edge minus the inset. Subtracting the negative ascent
            // puts the top of the glyphs one inset below the top edge.
            canvas.drawText(digit, getScrollX() + getWidth() - inset,
                    getScrollY() + inset - digitPaint.ascent(), digitPaint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every enabled key vibrates on touch down, including keys left to the default touch
        // handling.
        if (isEnabled() && event.getActionMasked() == MotionEvent.ACTION_DOWN)
            haptics.press(this);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        // Accessibility clicks bypass dispatchTouchEvent, so they get their vibration here.
        if (isEnabled() && moveCursor != null && (action == R.id.cursor_left || action == R.id.cursor_right)) {
            // Each accessibility cursor action moves the cursor by one step.
            moveCursor.accept(action == R.id.cursor_left ? -1 : 1);
            return true;
        }
        if (isEnabled() && action == AccessibilityNodeInfo.ACTION_CLICK) haptics.press(this);
        return super.performAccessibilityAction(action, arguments);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        if (moveCursor != null) {
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(R.id.cursor_left,
                    getContext().getString(R.string.cursor_left)));
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(R.id.cursor_right,
                    getContext().getString(R.string.cursor_right)));
        }
    }

    /** Drops the framework's long-press feedback; the key plays its own haptics. */
    @Override
    public boolean performHapticFeedback(int feedbackConstant) {
        // Long-press feedback returns false without reaching the framework, and every other
        // constant is passed through.
        return feedbackConstant != HapticFeedbackConstants.LONG_PRESS
                && super.performHapticFeedback(feedbackConstant);
    }
}
