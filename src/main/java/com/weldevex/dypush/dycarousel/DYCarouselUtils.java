package com.weldevex.dypush.dycarousel;

import android.content.Context;
import android.graphics.Bitmap;

import com.weldevex.dylogger.DYLogger;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Stores the carousel's downloaded images in the app's cache folder.
 */
public class DYCarouselUtils {

    public static File getImagesFolder(Context context) {
        return new File(context.getCacheDir(), "DYCarousel");
    }

    /**
     * Returns the saved file's path, or null when the image could not be written.
     */
    public static String SaveBitmapToStorage(Context context, Bitmap bitmap, String fileName) {
        File folder = getImagesFolder(context);
        folder.mkdirs();
        File file = new File(folder, fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getAbsolutePath();
        } catch (Throwable t) {
            DYLogger.e(t, "Carousel: saving image failed ", fileName);
            return null;
        }
    }
}
