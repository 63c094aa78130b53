/*
 * Records a microphone clip, uploads it on a background worker and keeps each text the server
 * returns as a draft on a stack whose top is shown. State moves from IDLE or ERROR through
 * RECORDING and SENDING to PREVIEW, with changes here made through set(), which runs the changed
 * callback. Later recordings edit the shown draft and tone changes restyle it, each reply pushed
 * as a higher revision, and undo pops back. Each upload and each discard advances a generation
 * counter, and a reply posted back under an older number is ignored.
 */
package dev.voicekey.ime;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

final class Dictation {
    /**
     * Static, so acknowledgements of accepted drafts share one thread across instances and are not
     * stopped by destroy(), which shuts down only worker.
     */
    private static final ExecutorService ACCEPTS = Executors.newSingleThreadExecutor();

    enum State { IDLE, RECORDING, SENDING, PREVIEW, ERROR }

    /**
     * One server reply; token is the session that produced it, reused for edits and restyles and
     * checked before acceptance.
     */
    static final class Draft {
        final String id;
        final int revision;
        final String text;
        final WritingTone tone;
        final String warning;
        private final String token;

        Draft(JSONObject body, Draft previous, String token) throws JSONException {
            // A missing dictation id marks a draft that cannot be edited further.
            id = body.opt("dictation_id") instanceof String
                ? body.getString("dictation_id") : "";
            revision = body.optInt("revision", -1);
            // A draft built on another must keep its id and raise its revision: with previous
            // revision 2, a reply of 2 or 1 throws, and upload() reports it as a failure.
            if (previous != null &&
                (!previous.id.equals(id) || revision <= previous.revision)) {
                throw new JSONException("Invalid revision response");
            }
            text = body.getString("text");
            tone = WritingTone.from(body.optString("tone",
                (previous == null ? WritingTone.ORIGINAL : previous.tone).id));
            if (text.trim().isEmpty()) {
                throw new JSONException("Empty dictation response");
            }
            warning = body.opt("warning") instanceof String
                ? body.getString("warning") : "";
            this.token = token;
        }

        /**
         * revision stays -1 when the reply lacks a usable one, which also blocks edits, restyles
         * and acceptance.
         */
        boolean canEdit() {
            return !id.isEmpty() && revision >= 0;
        }
    }

    private final Context context;
    private final AccountSession sessions;
    private final Runnable changed;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ArrayDeque<Draft> drafts = new ArrayDeque<>();
    private MediaRecorder recorder;
    private File audio;
    private WritingTone recordingTone = WritingTone.ORIGINAL;
    /**
     * Session token for the next upload: the verified session for a new dictation, or the shown
     * draft's token for an edit or restyle.
     */
    private String token;
    private LanClient request;

    State state = State.IDLE;
    String message = "";
    long began;

    /**
     * A completion posted back from the worker applies only if this still equals the number its
     * upload took.
     */
    private int generation;

    private void set(State next, String detail) {
        state = next;
        message = detail;
        changed.run();
    }

    /**
     * Key sent with each upload; a new recording creates one, while retry() resends under the same
     * key.
     */
    private String requestId;
    /**
     * Set while a restyle is pending, and kept after a retryable failure so retry() or picking the
     * same tone resends it.
     */
    private WritingTone pendingTone;

    Dictation(Context context, Runnable changed) {
        this.context = context;
        sessions = AccountSession.get(context);
        this.changed = changed;
    }

    Draft preview() {
        return drafts.peek();
    }

    boolean canUndo() {
        return drafts.size() > 1;
    }

    boolean changingTone() {
        return state == State.SENDING && pendingTone != null;
    }

    void begin(boolean consented) {
        if (state != State.IDLE && state != State.ERROR) return;
        AccountSession.Verified session = sessions.current();
        if (session == null) return;
        allowProfileLearning = consented;
        startRecording(session.token);
    }

    void beginEdit() {
        Draft draft = preview();
        if (state != State.PREVIEW || draft == null || !draft.canEdit()) return;
        startRecording(draft.token);
    }

    // Restyles the current draft; the chosen tone is also saved as the default.
    void changeTone(WritingTone tone) {
        Draft draft = preview();
        if (state != State.PREVIEW || draft == null || !draft.canEdit()) return;
        tone.save(context.getSharedPreferences("keyboard", Context.MODE_PRIVATE));
        if (tone == draft.tone) {
            // Reselecting the current tone abandons a pending restyle.
            if (pendingTone != null) cancel();
            return;
        }
        // A new tone gets a fresh request id; retrying the same tone reuses it.
        if (tone != pendingTone) {
            discardRecording();
            pendingTone = tone;
            token = draft.token;
            requestId = UUID.randomUUID().toString();
        }
        // Covers both a new tone and a repeat of a pending one; upload() sees pendingTone and
        // sends a restyle instead of audio.
        upload();
    }

    private boolean allowProfileLearning;

    private void startRecording(String session) {
        // A token that no longer matches the signed-in session drops every draft and returns to
        // IDLE.
        if (!sessions.matches(session)) {
            clear();
            return;
        }
        discardRecording();
        // Voice processing requires the user's recorded consent.
        if (!context.getSharedPreferences("keyboard", Context.MODE_PRIVATE)
            .getBoolean("voiceProcessingConsentV1", false)) {
            fail(context.getString(R.string.voice_setup));
            return;
        }
        // The clip is tagged with the shown draft's tone when editing, otherwise with the saved
        // default.
        recordingTone = preview() != null ? preview().tone
            : WritingTone.saved(context.getSharedPreferences("keyboard", Context.MODE_PRIVATE));
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED) {
            fail(context.getString(R.string.mic_required));
            return;
        }
        try {
            audio = File.createTempFile("dictation-", ".m4a", context.getCacheDir());
            requestId = UUID.randomUUID().toString();
            token = session;
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(16_000);
            recorder.setAudioEncodingBitRate(48_000);
            recorder.setOutputFile(audio.getPath());
            // 1,800,000 ms is 30 minutes; reaching it fires the info listener, which finishes as
            // an automatic stop.
            recorder.setMaxDuration(1_800_000);
            recorder.setOnInfoListener((source, event, ignored) -> {
                if (source == recorder && event == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) finish(true);
            });
            recorder.setOnErrorListener((source, event, ignored) -> {
                if (source != recorder) return;
                discardRecording();
                fail(context.getString(R.string.recording_interrupted));
            });
            recorder.prepare();
            recorder.start();
            began = SystemClock.elapsedRealtime();
            set(State.RECORDING, "");
        } catch (RuntimeException | IOException ignored) {
            discardRecording();
            fail(context.getString(R.string.recording_failed));
        }
    }

    void finish() { finish(false); }

    private void finish(boolean automatic) {
        if (state != State.RECORDING) return;
        try {
            recorder.stop();
        } catch (RuntimeException ignored) {
            // The maximum-duration callback can already have stopped the writer;
            // keep that completed file, but discard a failed manual capture.
            if (!automatic || audio.length() < 1024L) {
                discardRecording();
                fail(context.getString(R.string.recording_short));
                return;
            }
        }
        // The clip file stays after release so retry() can resend it until an upload succeeds,
        // fails for good or is discarded.
        release();
        upload();
    }

    private void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    boolean canRetry() {
        // && binds tighter, so this needs a pending restyle or an existing clip file; a failure
        // that is neither a non-retryable ApiFailure nor FileNotFoundException keeps the clip.
        return (state == State.ERROR || state == State.PREVIEW) &&
            (pendingTone != null || audio != null && audio.isFile());
    }

    void retry() {
        if (canRetry()) upload();
    }

    private void upload() {
        // All request inputs are captured now, so later field changes cannot alter a request
        // already handed to the worker.
        final int id = ++generation;
        final File safe = audio;
        final String session = token;
        if (!sessions.matches(session)) { clear(); return; }
        final String key = requestId;
        final boolean consented = allowProfileLearning;
        final Draft base = preview();
        final WritingTone tone = pendingTone;
        final WritingTone recorded = recordingTone;
        try {
            request = new LanClient(context);
        } catch (Exception ignored) {
            fail(context.getString(R.string.cert_failed));
            return;
        }
        final LanClient client = request;
        set(State.SENDING, context.getString(tone != null ? R.string.applying_tone :
            base == null ? R.string.transcribing : R.string.applying_edit));
        worker.execute(() -> {
            try {
                // A pending tone restyles the shown draft; otherwise the clip goes up as a new
                // dictation when no draft is shown, or as an edit of the draft's id and revision.
                JSONObject response = tone != null
                    ? client.restyle(session, key, base.id, base.revision, tone)
                    : client.dictate(safe, session, key, base == null ? null : base.id,
                        base == null ? 0 : base.revision, consented, recorded);
                // Parsed on the worker, so a malformed or out-of-order reply takes the error path
                // below.
                Draft draft = new Draft(response, base, session);
                main.post(() -> {
                    if (generation != id) return;
                    // The session can change while the request runs; a reply for a signed-out
                    // account clears everything instead of being shown.
                    if (!sessions.matches(session)) { clear(); return; }
                    request = null;
                    deleteAudio();
                    pendingTone = null;
                    drafts.push(draft);
                    showDraft();
                });
            } catch (Exception e) {
                main.post(() -> {
                    // Session expiry is reported even for a stale request, since this comes before
                    // the generation check.
                    if (e instanceof LanClient.ApiFailure && ((LanClient.ApiFailure) e).status == 401) {
                        sessions.forget(session, e.getMessage());
                        return;
                    }
                    if (generation != id) return;
                    request = null;
                    uploadFailed(e);
                });
            }
        });
    }

    private void uploadFailed(Exception e) {
        if (e instanceof LanClient.ApiFailure) {
            // A non-retryable failure drops the pending tone and the clip so canRetry() turns
            // false; a retryable one keeps both.
            if (!((LanClient.ApiFailure) e).retryable) {
                pendingTone = null;
                deleteAudio();
            }
            fail(e.getMessage());
        } else if (e instanceof FileNotFoundException) {
            deleteAudio();
            fail(context.getString(R.string.unusable_recording));
        } else {
            fail(LanClient.failureNotice(context, e));
        }
    }

    private void deleteAudio() {
        if (audio != null) audio.delete();
        audio = null;
    }

    private void discardRecording() {
        // Advancing generation first makes any upload result still to arrive be ignored; the state
        // is left for the caller to set.
        generation++;
        if (request != null) { request.cancel(); request = null; }
        release();
        deleteAudio();
        token = null;
        requestId = null;
        pendingTone = null;
    }

    /**
     * With a draft shown, an error keeps PREVIEW and only sets the message, so the draft stays
     * usable.
     */
    private void fail(String detail) {
        set(preview() == null ? State.ERROR : State.PREVIEW, detail);
    }

    private void showDraft() {
        Draft draft = preview();
        if (draft == null) set(State.IDLE, "");
        else set(State.PREVIEW, draft.warning);
    }

    void cancel() {
        discardRecording();
        showDraft();
    }

    // Undo drops the newest draft and shows the previous one again.
    void undo() {
        if (state != State.PREVIEW || !canUndo()) return;
        discardRecording();
        drafts.pop();
        showDraft();
    }

    void accepted(Draft draft) {
        // Accepting the shown draft empties the stack and returns to IDLE; accepting an older
        // draft object leaves the state alone.
        if (preview() == draft) clear();
        if (!draft.canEdit() || !sessions.matches(draft.token)) return;
        Context application = context.getApplicationContext();
        ACCEPTS.execute(() -> {
            try {
                new LanClient(application).accept(
                    draft.id,
                    draft.revision,
                    draft.token,
                    () -> sessions.matches(draft.token)
                );
            } catch (LanClient.ApiFailure failure) {
                // An expired session is reported to the account; the text is already inserted.
                if (failure.status == 401) sessions.unauthorized(draft.token, failure.getMessage());
            } catch (Exception ignored) {
                // A failed acknowledgement does not affect the inserted text.
            }
        });
    }

    void clear() {
        drafts.clear();
        cancel();
    }

    void destroy() {
        clear();
        // shutdownNow() tries to interrupt a running upload; ACCEPTS keeps running, so pending
        // acknowledgements still go out.
        worker.shutdownNow();
    }
}
