/*
 * Sends the keyboard's requests over HTTPS to one fixed origin and turns the replies into JSON
 * objects or ApiFailure exceptions. Every request gets its shared settings from open, and most
 * replies pass through result, which checks the status, caps the body size and parses it; error
 * bodies go through apiFailure. dictate and restyle publish their connection in active, so cancel
 * can disconnect it and make checkCanceled throw. accept posts a revision with one retry, and
 * failureNotice maps any exception to text for the user.
 */
package dev.voicekey.ime;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

final class LanClient {
    private final Context context;
    private static final String ORIGIN = "https://voicekeyboard.api.example";
    private final SSLSocketFactory sockets;
    /**
     * Volatile so that cancel sees the connection set by dictate or restyle across threads; it is
     * null when neither of them is in a request.
     */
    private volatile HttpsURLConnection active;
    private volatile boolean canceled;

    LanClient(Context app) throws Exception {
        context = app;
        sockets = HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    private HttpsURLConnection open(String path) throws IOException {
        URL url = new URL(ORIGIN + path);
        HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
        c.setSSLSocketFactory(sockets);
        c.setRequestProperty("Accept-Language", context.getString(R.string.api_language));
        // Redirects are not followed, so a 3xx reply reaches result as a non-2xx status and
        // becomes an ApiFailure.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(8000);
        // The long default read timeout serves the upload calls; testConnection and auth lower it
        // to 8000 ms, and accept lowers it to 4000 ms.
        c.setReadTimeout(380_000);
        return c;
    }

    String testConnection() throws Exception {
        HttpsURLConnection c = open("/health");
        c.setReadTimeout(8000);
        try {
            JSONObject data = result(c);
            // Fails with JSONException when "ready" is missing or not a boolean
            data.getBoolean("ready");
            // A missing version yields an empty string rather than an error.
            return data.optString("server_version", "");
        } finally {
            c.disconnect();
        }
    }

    JSONObject auth(String action, JSONObject payload, String token) throws Exception {
        HttpsURLConnection c = open("/v1/auth" + action);
        c.setReadTimeout(8000);
        try {
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            // Without a payload the connection keeps its default method, so the call is a GET.
            if (payload != null) {
                byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/json");
                c.setFixedLengthStreamingMode(body.length);
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) { out.write(body); }
            }
            return result(c);
        } finally {
            c.disconnect();
        }
    }

    JSONObject dictate(
        File file, String token, String requestId, String parentId, int revision,
        boolean saveWritingStyle, WritingTone tone
    ) throws Exception {
        // A null parentId starts a new dictation; otherwise the audio becomes a revision of the
        // URI-encoded parent, based on the given revision.
        String path = parentId == null ? "/v1/dictations" : dictationPath(parentId) + "/revisions";
        HttpsURLConnection c = open(path);
        // Published before any I/O so that a cancel arriving during connect or upload can
        // disconnect this connection.
        active = c;
        try {
            checkCanceled();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Authorization", "Bearer " + token);
            c.setRequestProperty("Content-Type", "audio/mp4");
            c.setRequestProperty("X-Request-Id", requestId);
            c.setRequestProperty("X-Writing-Tone", tone.id);
            // The learning opt-out header is sent only for new dictations with saveWritingStyle
            // false; revisions send the base revision instead.
            if (parentId != null) c.setRequestProperty("X-Base-Revision", Integer.toString(revision));
            else if (!saveWritingStyle) c.setRequestProperty("X-Allow-Profile-Learning", "0");
            // The declared length has to equal the bytes the loop writes, so the file must keep
            // its size during the upload.
            c.setFixedLengthStreamingMode(file.length());
            try (InputStream input = new FileInputStream(file); OutputStream out = c.getOutputStream()) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = input.read(buffer)) != -1) {
                    // Checked on each 16384-byte chunk, so a cancel stops the upload within one
                    // chunk even before disconnect breaks the stream.
                    checkCanceled();
                    out.write(buffer, 0, n);
                }
            }
            checkCanceled();
            return result(c);
        } finally {
            // Cleared before disconnecting so that a later cancel does not touch a finished
            // connection.
            active = null;
            c.disconnect();
        }
    }

    JSONObject restyle(
        String token, String requestId, String id, int revision, WritingTone tone
    ) throws Exception {
        HttpsURLConnection c = open(dictationPath(id) + "/tone");
        active = c;
        try {
            checkCanceled();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Authorization", "Bearer " + token);
            c.setRequestProperty("X-Request-Id", requestId);
            c.setRequestProperty("X-Base-Revision", Integer.toString(revision));
            c.setRequestProperty("X-Writing-Tone", tone.id);
            // A fixed length of zero plus closing the output stream sends an empty POST body; the
            // tone and base revision travel only in headers.
            c.setFixedLengthStreamingMode(0);
            c.getOutputStream().close();
            checkCanceled();
            return result(c);
        } finally {
            active = null;
            c.disconnect();
        }
    }

    void cancel() {
        // The flag is set first, then any active connection is disconnected, which makes blocked
        // reads or writes in dictate or restyle fail with an IOException.
        canceled = true;
        HttpsURLConnection current = active;
        if (current != null) current.disconnect();
    }

    private void checkCanceled() throws IOException {
        if (canceled) throw new IOException(context.getString(R.string.transfer_canceled));
    }

    void accept(
        String id, int revision, String accessToken, BooleanSupplier stillCurrent
    ) throws IOException {
        byte[] body = ("{\"revision\":" + revision + "}").getBytes(StandardCharsets.UTF_8);
        // At most two attempts are made, and no attempt starts once stillCurrent reports false.
        for (int attempt = 0; attempt < 2 && stillCurrent.getAsBoolean(); attempt++) {
            HttpsURLConnection c = open(dictationPath(id) + "/accept");
            try {
                c.setRequestMethod("POST");
                c.setConnectTimeout(4000);
                c.setReadTimeout(4000);
                c.setRequestProperty("Authorization", "Bearer " + accessToken);
                c.setRequestProperty("Content-Type", "application/json");
                c.setFixedLengthStreamingMode(body.length);
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) { out.write(body); }
                int status = c.getResponseCode();
                // A 401 fails at once with the server's details; other 4xx replies except 408 and
                // 429 count as done, while 408, 429 and 5xx are retried once.
                if (status == 401) throw apiFailure(c, status);
                if (status < 500 && status != 408 && status != 429) return;
            } catch (ApiFailure e) {
                throw e;
            } catch (IOException failure) {
                // An I/O failure on the first attempt is ignored and retried; on the second it
                // propagates.
                if (attempt == 1) throw failure;
            } finally {
                c.disconnect();
            }
            // Example: a 503 on attempt 0 waits 300 ms and tries again; a second 503 ends the loop
            // without an exception.
            if (attempt == 0) SystemClock.sleep(300);
        }
    }

    private static String dictationPath(String id) {
        return "/v1/dictations/" + Uri.encode(id);
    }

    private JSONObject result(HttpsURLConnection c)
        throws IOException, JSONException {
        int status = c.getResponseCode();
        // getResponseCode returns -1 when the reply is not valid HTTP.
        if (status < 0) throw new IOException("Missing HTTP status");
        if (status < 200 || status >= 300) throw apiFailure(c, status);
        try (InputStream input = c.getInputStream()) {
            return new JSONObject(readResponse(input, c.getContentLength()));
        }
    }

    private String readResponse(InputStream input, int expectedBytes) throws IOException, JSONException {
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = input.read(buffer)) != -1; ) {
            // Caps the body at 2,000,000 bytes: with 1,998,000 bytes held, a further 4096-byte
            // read throws before anything is written.
            if (response.size() + read > 2_000_000) throw new JSONException("Response too large");
            response.write(buffer, 0, read);
        }
        // A Content-Length of -1 means unknown and skips this check; a body shorter than the
        // declared length counts as truncated.
        if (expectedBytes >= 0 && response.size() < expectedBytes) throw new EOFException();
        return response.toString(StandardCharsets.UTF_8.name());
    }

    static String notice(JSONObject data) {
        // Returns the first non-blank string among these keys, in this order and untrimmed; values
        // that are not strings are skipped.
        for (String key : new String[]{"message", "error", "warning"}) {
            Object value = data.opt(key);
            if (value instanceof String && !((String) value).trim().isEmpty()) return (String) value;
        }
        return "";
    }

    private ApiFailure apiFailure(HttpsURLConnection c, int status) throws IOException {
        String message = "";
        String code = "";
        // Only a 422 defaults to not retryable; a boolean retryable field in the body overrides
        // this.
        boolean retryable = status != 422;
        try (InputStream input = c.getErrorStream()) {
            // A declared body with no readable stream is treated as truncated and handled by the
            // IOException branch below.
            if (input == null && c.getContentLength() > 0) throw new EOFException();
            if (input != null) {
                JSONObject data = new JSONObject(readResponse(input, c.getContentLength()));
                message = notice(data);
                code = data.optString("code");
                retryable = data.optBoolean("retryable", retryable);
            }
        } catch (JSONException ignored) {
            message = "";
        } catch (IOException e) {
            // Read failures are rethrown, except for a 401, which still produces an ApiFailure
            // with the fallback message.
            if (status != 401) throw e;
        }
        // With no usable message, whether the body was absent, unparsable or blank, the server's
        // code and retryable flag are dropped for a generic status message marked retryable.
        if (message.isEmpty()) {
            message = context.getString(R.string.server_response, status);
            code = "";
            retryable = true;
        }
        return new ApiFailure(status, code, message, retryable);
    }

    static final class ApiFailure extends IOException {
        final int status;
        final String code;
        final boolean retryable;
        ApiFailure(int status, String code, String message, boolean retryable) {
            super(message);
            this.status = status;
            this.code = code;
            this.retryable = retryable;
        }
    }

    static String failureNotice(Context context, Exception exception) {
        // ApiFailure is checked before IOException because it is one; anything that is neither a
        // security nor an I/O failure, such as a JSONException, counts as an invalid reply.
        if (exception instanceof ApiFailure) return exception.getMessage();
        if (exception instanceof GeneralSecurityException) return context.getString(R.string.cert_failed);
        if (exception instanceof IOException) return context.getString(R.string.check_internet);
        return context.getString(R.string.invalid_server_response);
    }
}
