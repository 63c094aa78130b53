/*
 * Keeps one signed-in account session per process, stored on disk as AES-GCM ciphertext under a
 * key held in the Android keystore. The constructor decrypts any saved file into a Verified
 * record; signedIn and update encrypt and replace it through write, and forget deletes both the
 * file and the key. check asks the server about the token on a single worker thread, then posts
 * the result back to the main looper before it touches session state. write and forget both end in
 * notifyListeners, which re-arms the expiry timer before running the registered listeners.
 */
package dev.voicekey.ime;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

final class AccountSession {
    private static final String KEY = "voicekey-account-session";
    /**
     * Minimum gap between unforced server checks, and the longest wait between expiry checks:
     * 60,000 ms.
     */
    static final int RECHECK_MS = 60_000;
    private static final int IV_BYTES = 12;
    private static AccountSession instance;

    /**
     * Lazily creates the single shared instance. It is synchronized so that two threads cannot
     * build two sessions over the same file, and it keeps only the application context.
     */
    static synchronized AccountSession get(Context app) {
        if (instance == null) instance = new AccountSession(app.getApplicationContext());
        return instance;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AtomicFile file;
    private final Context context;
    private final ArrayList<Runnable> listeners = new ArrayList<>();
    /**
     * The decrypted session, or null; volatile so that a read on any thread sees the latest
     * record.
     */
    private volatile Verified saved;
    /**
     * True while a server request is in flight. It is cleared on the main looper once the worker
     * finishes, so overlapping calls to check are dropped.
     */
    private boolean checking;
    private String expiryNotice = "";
    /**
     * Timer body: while the session is still valid it re-arms itself, and once the expiry time has
     * passed it forgets the session with an empty notice.
     */
    private final Runnable checkExpiry = () -> {
        Verified found = saved;
        if (found == null) return;
        if (found.valid()) scheduleExpiry();
        else forget(found.token);
    };
    /**
     * Starting one interval in the past lets the first unforced check run: with elapsedRealtime at
     * 0, 0 - (-60000) = 60000, which is not below RECHECK_MS.
     */
    private long lastCheck = -RECHECK_MS;

    private AccountSession(Context app) {
        context = app;
        // Kept in the no-backup directory. AtomicFile lets write replace the whole file, so an
        // interrupted write leaves the previous contents in place.
        file = new AtomicFile(new File(app.getNoBackupFilesDir(), "account-session"));
        app.getSharedPreferences("keyboard", Context.MODE_PRIVATE).edit().remove("code").apply();
        try {
            if (file.getBaseFile().exists()) {
                // Stored as the GCM IV followed by the encrypted session JSON.
                ByteBuffer input = ByteBuffer.wrap(file.readFully());
                byte[] iv = new byte[IV_BYTES];
                input.get(iv);
                byte[] encrypted = new byte[input.remaining()];
                input.get(encrypted);
                Cipher cipher = cipher();
                // Decrypts with the stored key and a 128-bit GCM tag; a changed file or a missing
                // key makes this throw.
                cipher.init(
                        Cipher.DECRYPT_MODE,
                        keyStore().getKey(KEY, null),
                        new GCMParameterSpec(128, iv)
                );
                JSONObject data = new JSONObject(
                        new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8)
                );
                // The Verified constructor rejects blank fields and an expiry already in the past,
                // so an expired stored session is discarded here too.
                saved = new Verified(data.getString("token"), data);
            }
        } catch (Exception ignored) {
            // Any failure while reading, decrypting or parsing deletes the file and leaves saved
            // null, so the session starts signed out.
            file.delete();
        }
        // Arms the expiry timer for a restored session; with no session it only clears pending
        // callbacks.
        scheduleExpiry();
    }

    /**
     * Returns null for an expired session without clearing it; clearing happens in checkExpiry,
     * check or forget.
     */
    Verified current() {
        Verified found = saved;
        return found != null && found.valid() ? found : null;
    }

    boolean matches(String token) {
        Verified found = current();
        return found != null && found.token.equals(token);
    }

    void addListener(Runnable listener) {
        listeners.add(listener);
    }

    void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    /**
     * Encrypts and stores the new session first. If the response lacks a field or has already
     * expired, the exception leaves the old session and lastCheck untouched. Recording the time
     * makes the next unforced check wait a full interval.
     */
    void signedIn(JSONObject data) throws Exception {
        write(new Verified(data.getString("token"), data));
        lastCheck = SystemClock.elapsedRealtime();
    }

    /**
     * Ignores responses for a token that is no longer current. A different user id drops the
     * session. Otherwise the file is rewritten only when expiresAt, googleLinked or username
     * changed, so an identical response causes no write and no listener call.
     */
    void update(String token, JSONObject data) throws Exception {
        Verified found = current();
        if (found == null || !found.token.equals(token)) return;
        Verified updated = new Verified(token, data);
        if (!found.userId.equals(updated.userId)) {
            forget(token);
        } else if (found.expiresAt != updated.expiresAt
                || found.googleLinked != updated.googleLinked
                || !found.username.equals(updated.username)) {
            write(updated);
        }
    }

    void forget(String token) {
        forget(token, "");
    }

    /**
     * Acts only on the token currently saved, so a late failure for a replaced session cannot sign
     * out the newer one. Deleting the keystore entry makes the next write generate a fresh key.
     */
    void forget(String token, String notice) {
        if (saved == null || !saved.token.equals(token)) return;
        file.delete();
        try {
            keyStore().deleteEntry(KEY);
        } catch (Exception ignored) {
        }
        saved = null;
        expiryNotice = notice;
        notifyListeners();
    }

    String expiryNotice() {
        return expiryNotice;
    }

    /**
     * Posts to the main looper so that forget runs there even when this is called from the worker.
     */
    void unauthorized(String token, String notice) {
        main.post(() -> forget(token, notice));
    }

    /**
     * An expired session is forgotten straight away. Otherwise at most one request runs at a time,
     * and, unless forced, at most one starts per RECHECK_MS.
     */
    void check(boolean force) {
        Verified found = saved;
        if (found == null) return;
        if (!found.valid()) {
            forget(found.token);
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (checking || !force && now - lastCheck < RECHECK_MS) return;
        checking = true;
        lastCheck = now;
        worker.execute(() -> {
            try {
                JSONObject data = new LanClient(context).auth("/me", null, found.token);
                main.post(() -> {
                    // Drops the result if the session was replaced or forgotten while the request
                    // ran.
                    if (saved != found) return;
                    try {
                        update(found.token, data);
                    } catch (Exception ignored) {
                    }
                });
            } catch (LanClient.ApiFailure e) {
                // Only a 401 signs out, carrying the server message as the notice; other failures
                // keep the session until it expires.
                if (e.status == 401) unauthorized(found.token, e.getMessage());
            } catch (Exception ignored) {
            } finally {
                main.post(() -> checking = false);
            }
        });
    }

    /**
     * Reuses the keystore key, or creates a 256-bit AES-GCM key on first use or after forget
     * deleted it. The file then holds the 12-byte IV followed by the ciphertext and tag, which is
     * the layout the constructor reads back.
     */
    private void write(Verified found) throws Exception {
        SecretKey key = (SecretKey) keyStore().getKey(KEY, null);
        if (key == null) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore"
            );
            generator.init(new KeyGenParameterSpec.Builder(
                    KEY,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
            )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build());
            key = generator.generateKey();
        }
        Cipher cipher = cipher();
        // No IV is passed, so the cipher picks a fresh one for this encryption. Its length is
        // checked because the reader splits off exactly IV_BYTES.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = cipher.getIV();
        if (iv.length != IV_BYTES) throw new IOException("Invalid session encryption IV");
        byte[] encrypted = cipher.doFinal(
                found.json().toString().getBytes(StandardCharsets.UTF_8)
        );
        FileOutputStream output = file.startWrite();
        try {
            output.write(iv);
            output.write(encrypted);
            file.finishWrite(output);
        } catch (IOException e) {
            // On a failed write AtomicFile keeps the previous file. saved is left unchanged
            // because the rethrow skips the lines below.
            file.failWrite(output);
            throw e;
        }
        saved = found;
        expiryNotice = "";
        notifyListeners();
    }

    private void notifyListeners() {
        scheduleExpiry();
        // Iterates over a copy so that a listener may add or remove listeners while it runs.
        for (Runnable listener : new ArrayList<>(listeners)) listener.run();
    }

    /**
     * Waits until expiry, but no longer than RECHECK_MS. A session expiring in 25 s gives 25000
     * ms, one expiring in two hours gives 60000 ms, and an expired one gives 0. Removing the
     * callback first keeps a single timer pending.
     */
    private void scheduleExpiry() {
        main.removeCallbacks(checkExpiry);
        Verified found = saved;
        if (found != null) main.postDelayed(checkExpiry, Math.min(
                RECHECK_MS,
                Math.max(0, found.expiresAt * 1000L - System.currentTimeMillis())
        ));
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded, with no stream, before its entries can be
        // read or deleted.
        store.load(null);
        return store;
    }

    private static Cipher cipher() throws Exception {
        return Cipher.getInstance("AES/GCM/NoPadding");
    }

    /**
     * Immutable copy of a server session response. Construction fails unless every field is
     * present, non-empty and unexpired.
     */
    static final class Verified {
        final String token;
        final String userId;
        final String username;
        final long expiresAt;
        final boolean googleLinked;

        Verified(String token, JSONObject data) throws JSONException {
            this.token = token;
            userId = data.getString("user_id");
            username = data.getString("username");
            expiresAt = data.getLong("expires_at");
            googleLinked = data.getBoolean("google_linked");
            if (token.isEmpty() || userId.isEmpty() || username.isEmpty() || !valid()) {
                throw new JSONException("Invalid session response");
            }
        }

        /**
         * expires_at is in seconds since the epoch; the session is valid only while it is strictly
         * later than the current second.
         */
        boolean valid() {
            return expiresAt > System.currentTimeMillis() / 1000L;
        }

        /**
         * Writes back exactly the keys the constructor reads, so a stored record parses again on
         * restart.
         */
        JSONObject json() throws JSONException {
            return new JSONObject()
                    .put("token", token)
                    .put("user_id", userId)
                    .put("username", username)
                    .put("expires_at", expiresAt)
                    .put("google_linked", googleLinked);
        }
    }
}
