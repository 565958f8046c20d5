/*
 * Fetches a URL with HttpURLConnection on an IntentService worker and copies the body into a .part
 * file beside the target. The file is renamed to the target only after the body has been read to
 * the end. HTTP codes of 400 or more, and media types listed in UNACCEPTABLE_MIME_TYPES, are
 * refused before any bytes are written. Progress broadcasts go out at most every 500 ms, and the
 * flag set by onDestroy stops the copy loop.
 */
package com.fenrinex.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH through a temporary file. Broadcasts DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE); each carries
 * the extras of the request.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.fenrinex.music.FileDownloader.broadcast.";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Each broadcast copies the request's extras, so FROM_URI and TO_PATH come back with every
     * event.
     */
    private Intent broadcast(Intent request, String name) {
        Intent intent = new Intent(PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.fenrinex.music.extra.FROM_URI");
        File target = new File(intent.getStringExtra("com.fenrinex.music.extra.TO_PATH"));
        send(broadcast(intent, "DOWNLOADING"));
        File temp = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.fenrinex.music.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request; a 404 becomes an IOException, so ERROR is
            // broadcast.
            int code = connection.getResponseCode();
            if (code >= 400)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            // For example, 'text/html; charset=utf-8' becomes 'text/html'; a missing header
            // becomes the empty string.
            type = type == null ? "" : type.split(";")[0].trim();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.fenrinex.music.extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type))
                throw new IOException("Unacceptable content type " + type);

            // This is -1 when the length is unknown, and it is passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            // Starting at 0 makes the first chunk always report progress.
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                // Cancel is checked before each read, so it takes effect after the current chunk
                // is written.
                for (int n; !cancelled && (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        send(broadcast(intent, "PROGRESS")
                                .putExtra("com.fenrinex.music.extra.PROGRESS_BYTES", done)
                                .putExtra("com.fenrinex.music.extra.TOTAL_BYTES", total));
                    }
                }
            }
            // Checked before renaming, so a cancelled copy never replaces the target.
            if (cancelled) {
                temp.delete();
                send(broadcast(intent, "CANCELLED"));
            } else if (temp.renameTo(target)) {
                send(broadcast(intent, "DOWNLOADED"));
            } else {
                throw new IOException("Unable to write " + target);
            }
        } catch (IOException e) {
            // Removes any partial .part file; ERROR_MESSAGE is the exception's toString.
            temp.delete();
            send(broadcast(intent, "ERROR").putExtra("com.fenrinex.music.extra.ERROR_MESSAGE", e.toString()));
        } finally {
            // Runs after success, cancel and error alike.
            if (connection != null)
                connection.disconnect();
        }
    }
}
