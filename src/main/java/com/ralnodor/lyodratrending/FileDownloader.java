/*
 * Fetches one URL on the worker thread and streams it into a file, sending local broadcasts as it
 * goes. Every broadcast carries the start intent's extras, so receivers can match it by FROM_URI
 * or TO_PATH. Checks run in order: the existing file, the HTTP status, the content type, then the
 * copy loop, which polls cancelled between chunks.
 */
package com.ralnodor.lyodratrending;

import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI into TO_PATH with an HTTP GET: DOWNLOADING, then PROGRESS while it reads,
 * then DOWNLOADED, or ERROR with ERROR_MESSAGE, or CANCELLED when stopped. No partial file stays.
 */
public class FileDownloader extends BroadcastingIntentService {

    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    public FileDownloader() {
        super("FileDownloader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fromUri = intent.getStringExtra("com.ralnodor.lyodratrending.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.ralnodor.lyodratrending.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.ralnodor.lyodratrending.extra.ACCEPT_HEADER");
        boolean overwrite = intent.getBooleanExtra("com.ralnodor.lyodratrending.extra.OVERWRITE", false);
        List<String> unacceptableTypes = intent.getStringArrayListExtra("com.ralnodor.lyodratrending.extra.UNACCEPTABLE_MIME_TYPES");

        File file = new File(toPath);
        // Without OVERWRITE an existing file is left alone, and the ERROR is sent before any
        // DOWNLOADING.
        if (file.exists() && !overwrite) {
            error(intent, "File already exists: " + toPath);
            return;
        }
        broadcast("DOWNLOADING", intent);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            // Integer division keeps only the status class. 200 and 206 give 2 and pass, while 304
            // gives 3 and 404 gives 4, and both end in ERROR.
            if (code / 100 != 2) {
                error(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            if (type != null && unacceptableTypes != null
                    && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                error(intent, "Unacceptable type: " + type);
                return;
            }
            // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            // 0 makes the first chunk always send PROGRESS. After that, chunks 100, 200 and 360 ms
            // past the first give one more report, at 360.
            long lastProgressTime = 0;
            // Opened only after the status and type checks, so a rejected response leaves an
            // existing file as it was. With OVERWRITE the file is truncated here.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    if (cancelled)
                        break;
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = SystemClock.uptimeMillis();
                    if (lastProgressTime == 0 || now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        send(result("PROGRESS", intent)
                                .putExtra("com.ralnodor.lyodratrending.extra.PROGRESS_BYTES", progressBytes)
                                .putExtra("com.ralnodor.lyodratrending.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            }
            // Also true when the stop came after the last chunk, so even a complete file is
            // deleted.
            if (cancelled) {
                file.delete();
                broadcast("CANCELLED", intent);
            }
            else
                broadcast("DOWNLOADED", intent);
        }
        catch (IOException e) {
            // Removes any partly written file. The message sent is the exception's toString.
            file.delete();
            error(intent, e.toString());
        }
        finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void error(Intent intent, String message) {
        send(result("ERROR", intent).putExtra("com.ralnodor.lyodratrending.extra.ERROR_MESSAGE", message));
    }
}
