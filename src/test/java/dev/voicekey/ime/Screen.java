/*
 * Static helpers that the job tests share through static import. freshProcess resets the
 * process-wide account state and starts ApiServer, and launch builds SettingsActivity through
 * setup. find searches depth-first for a visible TextView with exact text. click, tap, type and
 * register drive the settings screen and the keyboard through find. Each click and tap idles the
 * main looper afterwards, so posted work finishes before the next step, while waitFor polls for
 * results that arrive later.
 */
package dev.voicekey.ime;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.credentials.CredentialManager;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.ApiServer;
import stubs.ImeHost;

/** Test helpers: a fresh process with the API stand-in up, the settings screen, views by text. */
final class Screen {
    /**
     * Assigned anew by each freshProcess.
     */
    static ApiServer server;

    /** Each test is a new process: no session in memory, no Google account on the phone. */
    static void freshProcess() throws Exception {
        // Sets AccountSession's static instance field to null by reflection. setAccessible is
        // needed because the field is not accessible from this class.
        var instance = AccountSession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        CredentialManager.addGoogleAccount(null);
        server = ApiServer.start();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static ActivityController<SettingsActivity> launch() {
        var intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("dev.voicekey.ime", SettingsActivity.class.getName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    static void waitFor(BooleanSupplier condition) {
        // The 15 s limit is wall-clock time, since waitFor waits for work outside the main looper.
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            // The looper is idled before each check, so results posted back to the main thread are
            // delivered. A condition that is already true returns on the first round without
            // sleeping.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                // An interrupted sleep ends the test as a failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        fail("Timed out");
    }

    /** The shown view whose text is exactly this, or null. */
    static TextView find(View view, String text) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return (TextView) view;
        if (view instanceof ViewGroup) {
            var group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are searched in order and the first match wins, so labels that appear
                // twice resolve to the earlier view in the tree.
                var found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static void click(Activity activity, String text) {
        var view = find(root(activity), text);
        assertNotNull("No view shows " + text, view);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String status(Activity activity) {
        TextView status = activity.findViewById(R.id.auth_status);
        // Returns an empty string when the status is hidden, so callers compare text without null
        // checks.
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
    }

    /** Opens the keyboard test page from the settings menu. */
    static KeyboardTestDialog testPage(SettingsActivity settings) {
        click(settings, "Keyboard test");
        // Looked up by tag in the framework FragmentManager after the menu click has been idled
        // through.
        return (KeyboardTestDialog) settings.getFragmentManager().findFragmentByTag("keyboard-test");
    }

    /** Taps keys of the keyboard by their labels. */
    static void tap(ImeHost keyboard, String... labels) {
        for (var label : labels) {
            var key = find(keyboard.view(), label);
            // Each label is found only after the previous tap has been idled. That matters because
            // taps such as shift or a page key change which labels are shown.
            assertNotNull("No key " + label, key);
            key.performClick();
            ShadowLooper.idleMainLooper();
        }
    }

    /** Registers a new account from the settings screen and waits until it is signed in. */
    static void register(Activity activity, String name, String password) {
        click(activity, "Create account");
        type(activity, R.id.auth_username, name);
        type(activity, R.id.auth_password, password);
        type(activity, R.id.auth_password_confirmation, password);
        click(activity, "Register and sign in");
        // Waits up to waitFor's limit for the signed-in line with this exact name.
        waitFor(() -> find(root(activity), "Signed in as " + name) != null);
    }
}
