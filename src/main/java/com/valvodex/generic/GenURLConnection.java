/*
 * Each execute call starts a new thread that opens the URL and reads the whole body into memory,
 * but only for HTTP 200. The result is then posted to the main looper, where the listener gets the
 * connection id, a success flag and the bytes. Those bytes are null on any exception or other
 * status.
 */
package com.valvodex.generic;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the bytes at a URL off the main thread and hands them to its listener on the main thread
 */
public class GenURLConnection {
    public interface OnDownloadCompleteListener {
        void onDownloadComplete(String connectionId, boolean isSuccess, byte[] data);
    }

    /**
     * Passed back untouched, so one listener can tell several connections apart.
     */
    private final String connectionId;
    private final OnDownloadCompleteListener listener;

    public GenURLConnection(String connectionId, OnDownloadCompleteListener listener) {
        this.connectionId = connectionId;
        this.listener = listener;
    }

    public void execute(final String url) {
        // Bound to the main looper, so the listener runs on the main thread whichever thread calls
        // execute.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            byte[] data = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    // Any other status leaves data null and is reported as a failure.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream input = connection.getInputStream();
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            output.write(buffer, 0, count);
                        }
                        data = output.toByteArray();
                    }
                } finally {
                    // Runs even when reading throws, so the connection is released on every path.
                    connection.disconnect();
                }
            } catch (Exception e) {
                Log.w("URL Connection: %s failed (%s)", url, e.getMessage());
            }
            final byte[] result = data;
            // Called once per execute, after success or a caught exception; isSuccess is true
            // exactly when bytes were read.
            handler.post(() -> listener.onDownloadComplete(connectionId, result != null, result));
        }).start();
    }
}
