/*
 * Tests Dictation and LanClient directly, below the keyboard: how a Draft checks a server reply
 * against the previous draft, how Dictation's state and retry flag follow upload failures from
 * CannedServer, and how LanClient.accept repeats its request. recording prepares a signed-in
 * Dictation with consent and permission that is already in RECORDING, and failedWith finishes it
 * against one canned answer, waiting until it leaves SENDING.
 */
package dev.voicekey.ime;

import static dev.voicekey.ime.CannedServer.http;
import static dev.voicekey.ime.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under dictation: drafts, upload failures and the acceptance's retries. */
@RunWith(RobolectricTestRunner.class)
public class DictationRulesTest {
    @Before
    public void setUp() throws Exception {
        freshProcess();
    }

    /**
     * The reply fields a Draft reads; tone and warning are added only by the tests that need them.
     */
    static JSONObject body(String id, int revision, String text) throws JSONException {
        return new JSONObject().put("dictation_id", id).put("revision", revision).put("text", text);
    }

    @Test
    public void draftRevisionChainTextAndId() throws Exception {
        // A draft with an id and revision can be edited, and its tone carries over to a following
        // draft that names none.
        var first = new Dictation.Draft(body("d1", 2, "hello").put("tone", "polite"), null, "t");
        assertTrue(first.canEdit());
        var next = new Dictation.Draft(body("d1", 3, "hello again"), first, "t");
        assertEquals(WritingTone.POLITE, next.tone);
        // A follower must keep the dictation_id and raise the revision: revision 2 after 2, or d2
        // after d1, is refused, as is blank text.
        assertThrows(JSONException.class, () -> new Dictation.Draft(body("d1", 2, "stale"), first, "t"));
        assertThrows(JSONException.class, () -> new Dictation.Draft(body("d2", 3, "other"), first, "t"));
        assertThrows(JSONException.class, () -> new Dictation.Draft(body("d1", 1, "  "), null, "t"));
        // A reply with only text and a warning gets revision -1, cannot be edited and keeps the
        // warning.
        var bare = new Dictation.Draft(new JSONObject().put("text", "hi").put("warning", "Noisy"), null, "t");
        assertFalse(bare.canEdit());
        assertEquals(-1, bare.revision);
        assertEquals("Noisy", bare.warning);
    }

    /** A signed-in dictation ready to record, and its recording in progress. */
    static Dictation recording(String token) throws Exception {
        AccountSession.get(app()).signedIn(AccountRulesTest.session(token, "u1", "ada", AccountRulesTest.inAnHour()));
        KeyboardJobsTest.prefs().edit().putBoolean(SettingsActivity.AUDIO_CONSENT, true).apply();
        shadowOf((Application) app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        var dictation = new Dictation(app(), () -> { });
        dictation.begin(true);
        assertEquals(Dictation.State.RECORDING, dictation.state);
        return dictation;
    }

    /**
     * The canned server lives only through the upload; close restores ApiServer once the state has
     * left SENDING, so the result reflects the canned answer alone.
     */
    static Dictation failedWith(CannedServer.Answer answer) throws Exception {
        var dictation = recording("t1");
        try (var canned = new CannedServer(path -> answer)) {
            dictation.finish();
            waitFor(() -> dictation.state != Dictation.State.SENDING);
        }
        return dictation;
    }

    /**
     * A 422 is final: ERROR with the server's message and no retry, while a 503 can be retried. A
     * 401 instead ends the session and keeps its message as the expiry notice. Each case starts
     * from freshProcess with its own token.
     */
    @Test
    public void uploadFailuresDecideWhetherToRetry() throws Exception {
        var refused = failedWith(http(422, "{\"message\":\"Too long\"}"));
        assertEquals(Dictation.State.ERROR, refused.state);
        assertEquals("Too long", refused.message);
        assertFalse(refused.canRetry());

        freshProcess();
        var busy = failedWith(http(503, "{\"message\":\"Busy\"}"));
        assertEquals("Busy", busy.message);
        assertTrue(busy.canRetry());

        freshProcess();
        var expired = recording("t2");
        try (var canned = new CannedServer(path -> http(401, "{\"message\":\"Session revoked\"}"))) {
            expired.finish();
            waitFor(() -> AccountSession.get(app()).current() == null);
        }
        assertEquals("Session revoked", AccountSession.get(app()).expiryNotice());
    }

    @Test
    public void aMissingRecordingIsUnusable() throws Exception {
        var dictation = recording("t1");
        // Deleting every cache file removes the recording in progress, so finishing fails with the
        // unusable_recording text and offers no retry.
        for (File file : app().getCacheDir().listFiles()) file.delete();
        dictation.finish();
        waitFor(() -> dictation.state != Dictation.State.SENDING);
        assertEquals(app().getString(R.string.unusable_recording), dictation.message);
        assertFalse(dictation.canRetry());
    }

    /**
     * Counts the requests one accept call makes: the first gets the given answer and any later one
     * succeeds. The supplier returns current on each call.
     */
    static int acceptances(CannedServer.Answer first, boolean current) throws Exception {
        var requests = new AtomicInteger();
        try (var canned = new CannedServer(path ->
                requests.incrementAndGet() == 1 ? first : http(200, "{\"ok\":true}"))) {
            new LanClient(app()).accept("d1", 1, "t1", () -> current);
        }
        return requests.get();
    }

    @Test
    public void acceptRetriesOnlyServerTroubleAndStopsOn401() throws Exception {
        assertEquals(2, acceptances(http(503, "{}"), true));
        assertEquals(2, acceptances(http(429, "{}"), true));
        assertEquals(1, acceptances(http(404, "{}"), true));
        assertEquals(0, acceptances(http(200, "{}"), false));
        var expired = assertThrows(LanClient.ApiFailure.class,
                () -> acceptances(http(401, "{\"message\":\"Gone\"}"), true));
        assertEquals(401, expired.status);
    }
}
