/*
 * Keeps the pairing record as one UTF-8 JSON text behind Pairing's Store interface. load() gives
 * the text or null, save() replaces it through a second file, and clear() deletes it.
 */
package local.eve.fantasytv.hosted;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import local.eve.fantasytv.hosted.core.Pairing;

/**
 * The pairing record in the app-private files folder, which no other app can read. Writes are
 * synchronous and report every failure, so Pairing never reports an unsaved pairing.
 */
final class SecureStore implements Pairing.Store {

    /**
     * The record itself. next holds a save in progress until it is renamed over file.
     */
    private final File file;
    private final File next;

    SecureStore(Context context) {
        file = new File(context.getFilesDir(), "pairing.json");
        next = new File(context.getFilesDir(), "pairing.json.new");
    }

    @Override public String load() throws IOException {
        // A missing file reads as null, which is what an unpaired TV has after clear().
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                : null;
    }

    @Override public void save(String json) throws IOException {
        // Written whole to a second file and synced, then renamed over the record, so a failed
        // write leaves the old record as it was.
        FileOutputStream out = new FileOutputStream(next);
        try {
            out.write(json.getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        } finally {
            out.close();
        }
        // A failed rename keeps the old record and reports the failure to Pairing.
        if (!next.renameTo(file)) {
            throw new IOException("Pairing could not be saved");
        }
    }

    @Override public void clear() throws IOException {
        // Clearing an absent record is not an error. Only a file that exists but will not delete
        // throws.
        if (file.exists() && !file.delete()) {
            throw new IOException("Pairing could not be cleared");
        }
    }
}
