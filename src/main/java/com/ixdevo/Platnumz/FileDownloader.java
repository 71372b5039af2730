/*
 * Downloads a URL to a file and reports over local broadcasts: DOWNLOADING first, PROGRESS after
 * each chunk is written, then DOWNLOADED or ERROR. Each broadcast is built by reply, and sendError
 * adds ERROR_MESSAGE to it. Errors cover a non-2xx status, an unacceptable content type, and any
 * IOException or RuntimeException while connecting or copying.
 */
package com.ixdevo.Platnumz;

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
 * Fetches FROM_URI into TO_PATH, one request at a time. Every broadcast carries back the
 * request's extras, so AudioCacheService can tell which cache and which autoplay request it
 * answers.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String from = intent.getStringExtra("com.ixdevo.Platnumz.extra.FROM_URI");
        final String to = intent.getStringExtra("com.ixdevo.Platnumz.extra.TO_PATH");
        final String accept = intent.getStringExtra("com.ixdevo.Platnumz.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.ixdevo.Platnumz.extra.UNACCEPTABLE_MIME_TYPES");
        // Sent before the connection opens, so a listener sees the state change even when
        // connecting then fails.
        send(reply(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // "text/html; charset=utf-8" is compared as "text/html".
            final String contentType = (connection.getContentType() != null) ? connection.getContentType().split(";")[0].trim() : "";
            // Any status outside 200 to 299 is an error; for example, a 404 with the message Not
            // Found gives "HTTP 404 Not Found".
            if ((code < 200) || (code > 299)) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // The type is compared without parameters, so a list holding text/html rejects such
            // responses even when the status is 200.
            if ((unacceptableTypes != null) && unacceptableTypes.contains(contentType)) {
                sendError(intent, "Unacceptable content type " + contentType);
                return;
            }
            // getContentLengthLong gives -1 when the server sends no length, so TOTAL_BYTES can be
            // -1 while PROGRESS_BYTES still grows.
            final long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                final byte[] buffer = new byte[16384];
                // Each read of up to 16384 bytes is written and then reported; a 40000-byte file
                // gives at least three PROGRESS broadcasts.
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    final Intent progress = reply(intent, "PROGRESS");
                    progress.putExtra("com.ixdevo.Platnumz.extra.PROGRESS_BYTES", progressBytes);
                    progress.putExtra("com.ixdevo.Platnumz.extra.TOTAL_BYTES", totalBytes);
                    send(progress);
                }
            }
            send(reply(intent, "DOWNLOADED"));
        } catch (IOException | RuntimeException e) {
            // A partial file is not left behind as if it were the track.
            new File(to).delete();
            sendError(intent, e.toString());
        } finally {
            // Runs on every exit, including the early returns after sendError.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent reply(final Intent request, final String event) {
        final Intent intent = new Intent("com.ixdevo.Platnumz.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras, including FROM_URI and TO_PATH, go back on every broadcast.
        intent.putExtras(request);
        return intent;
    }

    private void sendError(final Intent request, final String message) {
        final Intent intent = reply(request, "ERROR");
        intent.putExtra("com.ixdevo.Platnumz.extra.ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(final Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
