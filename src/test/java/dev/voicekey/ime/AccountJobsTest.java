/*
 * Drives SettingsActivity's account flows through its views against ApiServer: registration,
 * password and Google sign-in, Google linking, session reload and revocation, sign-out, account
 * deletion, the plans dialog, the connection test and the privacy link. Each test starts from
 * freshProcess and uses a name from newName, so accounts made by earlier tests on the same server
 * never clash. Results that arrive asynchronously are awaited with waitFor, which polls the status
 * line or searches the view tree from root. registerOnServer creates an account directly through
 * LanClient when a test needs one to exist before the screen opens.
 */
package dev.voicekey.ime;

import static dev.voicekey.ime.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.credentials.CredentialManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ApiServer;

/** The account jobs of the settings screen, run as a user would against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Counter appended by newName, so two names made within the same clock reading still differ.
     */
    private static int users;

    @Before
    public void setUp() throws Exception {
        freshProcess();
    }

    /**
     * Joins the last six decimal digits of the nanosecond clock with the counter, e.g.
     * user482913-3 on the third call; the clock part varies between runs and the counter within
     * one run.
     */
    static String newName() {
        return "user" + System.nanoTime() % 1_000_000 + "-" + (++users);
    }

    /**
     * Registers with the fixed password that the sign-in tests type later, passing a null token
     * because no session exists yet.
     */
    static JSONObject registerOnServer(String name) throws Exception {
        return new LanClient(app()).auth("/register",
                new JSONObject().put("username", name).put("password", "correct horse"), null);
    }

    /**
     * The rule message is read right after the click, with no waitFor, so "ab" and "short" are
     * refused on the device before any request goes out.
     */
    @Test
    public void registerChecksRulesAndConfirmationThenSignsIn() {
        var activity = launch().get();
        click(activity, "Create account");
        type(activity, R.id.auth_username, "ab");
        type(activity, R.id.auth_password, "short");
        click(activity, "Register and sign in");
        assertEquals(activity.getString(R.string.auth_registration_rules), status(activity));

        var name = newName();
        type(activity, R.id.auth_username, name);
        type(activity, R.id.auth_password, "correct horse");
        type(activity, R.id.auth_password_confirmation, "correct");
        TextView match = activity.findViewById(R.id.auth_password_match);
        assertEquals("The passwords differ.", match.getText().toString());
        // Clearing the confirmation hides the match line rather than reporting a difference, and
        // submitting then puts the prompt on the confirmation field itself instead of the status
        // line.
        type(activity, R.id.auth_password_confirmation, "");
        assertEquals(View.GONE, match.getVisibility());
        click(activity, "Register and sign in");
        EditText confirmation = activity.findViewById(R.id.auth_password_confirmation);
        assertEquals("Enter the password again.", confirmation.getError().toString());

        type(activity, R.id.auth_password_confirmation, "correct horse");
        assertEquals("The passwords match.", match.getText().toString());
        click(activity, "Register and sign in");
        // Registration signs in asynchronously, so the test polls for the header with the new
        // name; the language section is checked only once that header is there.
        waitFor(() -> find(root(activity), "Signed in as " + name) != null);
        assertNotNull(find(root(activity), "Input languages"));
    }

    /**
     * Empty fields are refused locally with no request; the wrong password reaches the server and
     * its refusal appears as the status text.
     */
    @Test
    public void signInNeedsBothFieldsAndShowsTheServersMessage() throws Exception {
        var name = newName();
        registerOnServer(name);
        var activity = launch().get();
        click(activity, "Sign in");
        assertEquals("Enter your username and password.", status(activity));
        type(activity, R.id.auth_username, name);
        type(activity, R.id.auth_password, "wrong password");
        click(activity, "Sign in");
        waitFor(() -> status(activity).equals("Wrong username or password."));
        type(activity, R.id.auth_password, "correct horse");
        click(activity, "Sign in");
        waitFor(() -> find(root(activity), "Signed in as " + name) != null);
    }

    @Test
    public void googleSignInNeedsAnAccountOnThePhoneThenSignsIn() {
        var activity = launch().get();
        click(activity, "Sign in with Google");
        // With no Google account on the device, sign-in fails with a status that offers the
        // accounts screen, opened through ACTION_SYNC_SETTINGS.
        waitFor(() -> status(activity).equals("No Google account is on this device."));
        click(activity, "Open accounts");
        assertEquals(Settings.ACTION_SYNC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        var account = newName() + "@example.com";
        CredentialManager.addGoogleAccount(account);
        click(activity, "Sign in with Google");
        waitFor(() -> find(root(activity), "Google account linked") != null);
        // Only the prefix is compared, since the username is built from the part of the address
        // before @ and may carry more after it.
        assertTrue(AccountSession.get(activity).current().username.startsWith(account.split("@")[0]));
    }

    @Test
    public void linkGoogleToASignedInAccount() {
        var activity = launch().get();
        var name = newName();
        register(activity, name, "correct horse");
        CredentialManager.addGoogleAccount(name + "@example.com");
        click(activity, "Link Google account");
        waitFor(() -> find(root(activity), "Google account linked") != null);
        assertEquals("Google account linked.", status(activity));
        assertTrue(AccountSession.get(activity).current().googleLinked);
    }

    /**
     * Registers, then freshProcess discards in-memory state, so AccountSession.get must rebuild
     * the session from storage; the same username and token show it survived.
     */
    @Test
    public void sessionIsKeptEncryptedAndRecheckedOnResume() throws Exception {
        var controller = launch();
        var activity = controller.get();
        var name = newName();
        register(activity, name, "correct horse");
        var token = AccountSession.get(activity).current().token;

        freshProcess();
        var reloaded = AccountSession.get(app()).current();
        assertEquals(name, reloaded.username);
        assertEquals(token, reloaded.token);

        // The token is revoked elsewhere; the next resume's /me check signs out with the notice.
        new LanClient(app()).auth("/logout", new JSONObject(), token);
        var again = launch();
        waitFor(() -> status(again.get()).equals("This session is no longer valid. Sign in again."));
        assertNull(AccountSession.get(app()).current());
    }

    @Test
    public void signOutForgetsTheSessionOnBothSides() throws Exception {
        var activity = launch().get();
        register(activity, newName(), "correct horse");
        var token = AccountSession.get(activity).current().token;
        click(activity, "Sign out");
        waitFor(() -> find(root(activity), "Sign in") != null);
        assertNull(AccountSession.get(activity).current());
        // The server side is polled: /me with the old token must fail with 401, and waitFor keeps
        // trying while it still succeeds because the logout request may still be in flight. Any
        // other exception fails the test at once.
        waitFor(() -> {
            try {
                new LanClient(app()).auth("/me", null, token);
                return false;
            } catch (LanClient.ApiFailure revoked) {
                return revoked.status == 401;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Deletion asks first through an AlertDialog that names the account, and only the positive
     * button sends the request. Signing in again with the same credentials is then refused,
     * showing the server removed the account and not just the local session.
     */
    @Test
    public void deleteAccountAfterConfirmation() {
        var activity = launch().get();
        var name = newName();
        register(activity, name, "correct horse");
        click(activity, "Delete account");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete the account " + name + " and all of its data? This cannot be undone.",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> status(activity).equals("Your account has been deleted."));
        assertNull(AccountSession.get(activity).current());
        type(activity, R.id.auth_username, name);
        type(activity, R.id.auth_password, "correct horse");
        click(activity, "Sign in");
        waitFor(() -> status(activity).equals("Wrong username or password."));
    }

    /**
     * A fresh account is on the Free plan with nothing used: 0% and 0 of 50 credits. The catalog
     * lines are awaited from the dialog's own window, not the activity's.
     */
    @Test
    public void plansDialogShowsPlanUsageAndCatalog() {
        var activity = launch().get();
        register(activity, newName(), "correct horse");
        click(activity, "Plans and usage");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        var content = dialog.getWindow().getDecorView();
        waitFor(() -> find(content, "Current plan: Free") != null);
        assertNotNull(find(content, "0% used"));
        assertNotNull(find(content, "Credits: 0 of 50 used, 50 left"));
        assertNotNull(find(content, "Standard · $5 a month"));
        assertNotNull(find(content, "Unlimited usage"));
    }

    /**
     * First the server's version is shown; then ApiServer is stopped so the same button yields the
     * check_internet text. The finally block restarts it and stores the new instance in
     * Screen.server, so later tests reach a running server even if the wait fails.
     */
    @Test
    public void testConnectionShowsVersionOrTheInternetNotice() throws Exception {
        var activity = launch().get();
        register(activity, newName(), "correct horse");
        click(activity, "Test connection");
        waitFor(() -> find(root(activity), "Connection OK\nServer version " + ApiServer.VERSION) != null);
        ApiServer.stop();
        try {
            click(activity, "Test connection");
            waitFor(() -> find(root(activity), activity.getString(R.string.check_internet)) != null);
        } finally {
            server = ApiServer.start();
        }
    }

    /**
     * The privacy link leaves the app through an ACTION_VIEW intent carrying the policy address,
     * rather than opening a page inside it.
     */
    @Test
    public void privacyPolicyOpensTheBrowser() {
        var activity = launch().get();
        click(activity, "Privacy policy");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://app.example/review/privacy", opened.getDataString());
    }
}
