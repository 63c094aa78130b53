/*
 * Serves candidate lookups from a bundled SQLite dictionary on a single background thread and
 * delivers each result through the main handler. Every lookup and clear() advances one shared
 * generation counter, and a request whose number is no longer current is dropped both before its
 * query and before its callback.
 */
package dev.voicekey.ime;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

// Keeps SQLite candidate reads off the keyboard UI thread. A generation token
// prevents stale reading candidates from appearing after the user types ahead.
final class CjkLexicon {
    private final Context context;
    private final Handler main;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Example: lookups 1 and 2 are queued back to back; task 1 then reads 2 and returns without
     * querying, so only lookup 2 reaches the database.
     */
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * Opened in candidates() and closed in close(), both inside tasks on the single worker thread.
     */
    private SQLiteDatabase database;

    CjkLexicon(Context context, Handler main) {
        this.context = context.getApplicationContext();
        this.main = main;
    }

    void lookup(String language, String reading, Consumer<List<String>> callback) {
        int request = generation.incrementAndGet();
        worker.execute(() -> {
            if (request != generation.get()) return;
            List<String> result;
            try {
                result = candidates(language, reading);
            } catch (IOException | SQLException failure) {
                Log.w("CjkLexicon", "Could not open the bundled keyboard dictionary", failure);
                // A failed open or query still delivers an empty list if the request is current,
                // so the caller is not left waiting.
                result = Collections.emptyList();
            }
            final List<String> readyCandidates = result;
            main.post(() -> {
                // Checked again because clear() or a newer lookup may have run while the query was
                // in progress.
                if (request == generation.get()) callback.accept(readyCandidates);
            });
        });
    }

    private List<String> candidates(String language, String reading) throws IOException {
        if (database == null) {
            File destination = new File(context.getNoBackupFilesDir(), "ime-lexicon-v1.db");
            if (!destination.isFile()) {
                // SQLite needs a real file, so the bundled asset is copied out
                // once and moved into place atomically.
                File temporary = File.createTempFile("ime-", ".db", destination.getParentFile());
                try (InputStream asset = context.getAssets().open("ime/lexicon.db")) {
                    Files.copy(asset, temporary.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    Files.move(
                        temporary.toPath(),
                        destination.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING
                    );
                } finally {
                    // Once moved, the temporary path is gone and this delete does nothing; after a
                    // failed copy or move it removes the partial file.
                    temporary.delete();
                }
            }
            database = SQLiteDatabase.openDatabase(destination.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        }
        try (Cursor cursor = database.rawQuery(
            "SELECT candidates FROM words WHERE language=? AND reading=?",
            new String[] {language, reading}
        )) {
            if (!cursor.moveToFirst()) return Collections.emptyList();
            // Only the first matching row counts; its column holds tab-separated candidates, split
            // into a fixed-size list.
            return Arrays.asList(cursor.getString(0).split("\t"));
        }
    }

    // Advancing the generation makes all outstanding lookup completions stale,
    // even if the worker has not started its next database query yet.
    void clear() {
        generation.incrementAndGet();
    }

    void close() {
        clear();
        // Queued behind pending queries so the database is not closed under one; after shutdown()
        // any further lookup is rejected.
        worker.execute(() -> {
            if (database != null) database.close();
        });
        worker.shutdown();
    }
}
