/*
 * Keeps downloaded images in the app's cache directory. request fetches a file from the website on
 * a background thread, writes it under the same name and then runs the callback on the main
 * thread. get later builds a Drawable from that file, or returns null if it has not been stored
 * yet.
 */
package com.rendazo.rendazo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DrawableCache {

    /**
     * Returns null when nothing has been stored under this name.
     */
    public static Drawable get(Context context, String fileName) {
        File file = new File(context.getCacheDir(), fileName);
        if (!file.exists()) {
            return null;
        }
        return Drawable.createFromPath(file.getPath());
    }

    /**
     * The callback runs only after the file is written; with no content length or an IOException
     * it never runs.
     */
    public static void request(final Context context, final String fileName, final Runnable callback) {
        final Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    Log.d("RA", "url ");
                    URL url = new URL("http://" + Options.getWebsite() + "/" + fileName);
                    Log.d("RA", "try connect ");
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.connect();
                    Log.d("RA", "read likely OK");

                    int len = con.getContentLength();
                    // Without a Content-Length the size of the body is unknown, so nothing is
                    // stored.
                    if (len == -1) {
                        return;
                    }
                    Log.d("RA", "read " + len);
                    int pos = 0;
                    byte[] bytes = new byte[len];
                    {
                        InputStream is = con.getInputStream();
                        while (true) {
                            int rc = is.read(bytes, pos, len);
                            if (rc <= 0) {
                                break;
                            }
                            pos += rc;
                            len -= rc;
                        }

                        // Stored under the same name in the cache directory that get() reads from.
                        File file = new File(context.getCacheDir(), fileName);
                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            fos.write(bytes);
                            fos.close();
                        }

                        // The callback is posted to the main looper so it can update views.
                        Handler mainHandler = new Handler(context.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                callback.run();
                            }
                        };
                        mainHandler.post(myRunnable);
                    }

                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

}
