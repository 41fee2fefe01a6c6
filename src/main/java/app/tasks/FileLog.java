/*
 * Appends timestamped lines to gateway.log in the app's files folder, once UtilsKt.context is set.
 */
package app.tasks;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import app.util.UtilsKt;

public final class FileLog {

    public static synchronized void write(String line) {
        Context context = UtilsKt.context;
        if (context == null) {
            return;
        }
        try (FileWriter out = new FileWriter(new File(context.getFilesDir(), "gateway.log"), true)) {
            out.write(java.time.Instant.now() + " " + line + "\n");
        } catch (IOException e) {
            // Logging never stops the gateway.
        }
    }
}
