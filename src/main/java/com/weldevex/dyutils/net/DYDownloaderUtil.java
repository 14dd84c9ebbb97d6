/*
 * Downloads an image over HTTP and decodes it into a Bitmap, returning null on any failure. The
 * connection is wrapped by Firebase Performance instrumentation, and isRedirect decides whether to
 * open the Location header's URL before the body is read.
 */
package com.weldevex.dyutils.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.weldevex.dylogger.DYLogger;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DYDownloaderUtil {
    public static Bitmap downloadImage(String url, BitmapFactory.Options options) {
        Bitmap bmp = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
            conn.setDoInput(true);
            // getResponseCode sends the request. HttpURLConnection follows same-protocol redirects
            // by itself, so codes seen here are typically ones it leaves alone, such as a switch
            // between http and https. Only one redirect hop is opened.
            if (isRedirect(conn.getResponseCode())) {
                String newUrl = conn.getHeaderField("Location");
                conn.disconnect();
                conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(newUrl).openConnection());
            }
            conn.connect();
            is = conn.getInputStream();
            // decodeStream returns null when the bytes are not a decodable image, and also when
            // options only asks for bounds.
            bmp = BitmapFactory.decodeStream(is, null, options);
        } catch (Throwable e) {
            DYLogger.e(e, "DYDownloaderUtil failed to download image");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable th) {
                }
            }
        }
        return bmp;
    }

    /**
     * True only for 302, 301 and 303; 307 and 308 are not treated as redirects.
     */
    public static boolean isRedirect(int responseCode) {
        return (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER);
    }
}
