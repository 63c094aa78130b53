/*
 * Checks the rules under the account screens, mostly without the UI: how AccountSession's
 * signedIn, update, forget and expiry change the stored session and notify listeners, and how
 * LanClient turns HTTP failures into ApiFailure fields and user notices. Server replies come from
 * CannedServer, which takes ApiServer's place for one try block and restarts it on close. session
 * builds the JSON shape these calls read, and inAnHour gives an expiry in epoch seconds one hour
 * ahead.
 */
package dev.voicekey.ime;

import static dev.voicekey.ime.CannedServer.http;
import static dev.voicekey.ime.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules under the account jobs: AccountSession's store and LanClient's failures. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    @Before
    public void setUp() throws Exception {
        freshProcess();
    }

    /**
     * expires_at is in seconds since the epoch, not milliseconds, as inAnHour and the expiry test
     * both show.
     */
    static JSONObject session(String token, String userId, String name, long expiresAt) throws JSONException {
        return new JSONObject().put("token", token).put("user_id", userId).put("username", name)
                .put("expires_at", expiresAt).put("google_linked", false);
    }

    static long inAnHour() {
        return System.currentTimeMillis() / 1000 + 3600;
    }

    /**
     * Listener counts: signedIn fires once; an update with identical fields fires nothing; a
     * changed username fires again and is stored; a different user_id under the same token clears
     * the session instead of adopting that user.
     */
    @Test
    public void updateRewritesOnlyOnChangeAndDropsAnotherUser() throws Exception {
        var sessions = AccountSession.get(app());
        var changes = new AtomicInteger();
        sessions.addListener(changes::incrementAndGet);
        long expires = inAnHour();
        sessions.signedIn(session("t1", "u1", "ada", expires));
        assertEquals(1, changes.get());
        sessions.update("t1", session("t1", "u1", "ada", expires));
        assertEquals(1, changes.get());
        sessions.update("t1", session("t1", "u1", "ada2", expires));
        assertEquals(2, changes.get());
        assertEquals("ada2", sessions.current().username);
        sessions.update("t1", session("t1", "u2", "ada2", expires));
        assertNull(sessions.current());
    }

    @Test
    public void forgetIgnoresAnOldToken() throws Exception {
        var sessions = AccountSession.get(app());
        sessions.signedIn(session("old", "u1", "ada", inAnHour()));
        sessions.signedIn(session("new", "u1", "ada", inAnHour()));
        sessions.forget("old", "late");
        assertEquals("new", sessions.current().token);
        assertEquals("", sessions.expiryNotice());
    }

    @Test
    public void anExpiredSessionIsDropped() throws Exception {
        var sessions = AccountSession.get(app());
        // Expiry is one second ahead; sleeping 2.1 s crosses it with room for the whole-second
        // rounding of the division by 1000. current() then reports no session, and after
        // freshProcess the reloaded store has none, so an expired session is not revived from
        // storage.
        sessions.signedIn(session("t1", "u1", "ada", System.currentTimeMillis() / 1000 + 1));
        Thread.sleep(2100);
        assertNull(sessions.current());
        freshProcess();
        assertNull(AccountSession.get(app()).current());
    }

    /**
     * Sends one /login request to a server that gives every path the same answer and returns the
     * ApiFailure it raises. The canned server is closed, restoring ApiServer, before the catch
     * block runs; finishing without an exception fails the test.
     */
    static LanClient.ApiFailure failureOf(CannedServer.Answer answer) throws Exception {
        try (var canned = new CannedServer(path -> answer)) {
            new LanClient(app()).auth("/login", new JSONObject(), null);
        } catch (LanClient.ApiFailure failure) {
            return failure;
        }
        throw new AssertionError("No failure");
    }

    /**
     * A 422 with message and code uses both and is not retryable. Without a message the text falls
     * back to the status, code becomes empty and retryable true for the same status, so the body's
     * fields take part in that decision. An explicit retryable false holds even on a 503, whose
     * error field serves as the message.
     */
    @Test
    public void apiFailureDefaults() throws Exception {
        var refused = failureOf(http(422, "{\"message\":\"Bad name\",\"code\":\"name\"}"));
        assertEquals("Bad name", refused.getMessage());
        assertEquals("name", refused.code);
        assertFalse(refused.retryable);

        var bare = failureOf(http(422, "{\"code\":\"name\"}"));
        assertEquals("The server answered with status 422.", bare.getMessage());
        assertEquals("", bare.code);
        assertTrue(bare.retryable);

        var busy = failureOf(http(503, "{\"error\":\"Busy\",\"retryable\":false}"));
        assertEquals("Busy", busy.getMessage());
        assertFalse(busy.retryable);

        // The body stops after 6 of 80 announced bytes, yet an ApiFailure still carries the 401
        // status with the fallback text.
        var unreadable = failureOf(http(401, 80, "{\"mess"));
        assertEquals(401, unreadable.status);
        assertEquals("The server answered with status 401.", unreadable.getMessage());
    }

    /**
     * Both replies announce 60 bytes and send fewer, 14 for /health. The connection test's
     * IOException maps to the check_internet notice, and the cut-off 500 surfaces as a plain
     * IOException rather than an ApiFailure.
     */
    @Test
    public void truncatedBodiesAreNetworkFailures() throws Exception {
        try (var canned = new CannedServer(path -> path.equals("/health")
                ? http(200, 60, "{\"ready\":true}") : http(500, 60, "{\"message\":\"x\"}"))) {
            try {
                new LanClient(app()).testConnection();
                fail();
            } catch (IOException truncated) {
                assertEquals(app().getString(R.string.check_internet), LanClient.failureNotice(app(), truncated));
            }
            try {
                new LanClient(app()).auth("/plan", null, "t");
                fail();
            } catch (IOException truncated) {
                assertFalse(truncated instanceof LanClient.ApiFailure);
            }
        }
    }

    /**
     * failureNotice chooses text by the exception's type: an ApiFailure shows its own message, a
     * CertificateException the cert_failed text, another IOException the check_internet text, and
     * a JSONException the invalid-response text.
     */
    @Test
    public void failureNoticeOrder() {
        var context = app();
        assertEquals("Gone", LanClient.failureNotice(context, new LanClient.ApiFailure(410, "", "Gone", true)));
        assertEquals(context.getString(R.string.cert_failed),
                LanClient.failureNotice(context, new CertificateException()));
        assertEquals(context.getString(R.string.check_internet), LanClient.failureNotice(context, new IOException()));
        assertEquals(context.getString(R.string.invalid_server_response),
                LanClient.failureNotice(context, new JSONException("x")));
    }

    /**
     * The session is stored before launch so the screen opens signed in, and /me echoes it back so
     * the resume check keeps it. The plan reply, with a null used_percent and an empty catalog,
     * must end in the invalid-response line inside the dialog.
     */
    @Test
    public void plansDialogShowsTheInvalidResponseLineForABadAnswer() throws Exception {
        long expires = inAnHour();
        var me = session("t1", "u1", "ada", expires).toString();
        AccountSession.get(app()).signedIn(new JSONObject(me));
        try (var canned = new CannedServer(path -> path.endsWith("/me") ? http(200, me)
                : http(200, "{\"plan\":\"gold\",\"used_percent\":null,\"catalog\":[]}"))) {
            var activity = launch().get();
            click(activity, "Plans and usage");
            var content = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
            waitFor(() -> find(content, "The server sent an invalid response.") != null);
        }
    }
}
