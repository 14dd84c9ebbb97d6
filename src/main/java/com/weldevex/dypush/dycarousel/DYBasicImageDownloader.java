/*
 * Downloads the images of a list of carousel items one at a time, saves each decoded bitmap to
 * storage, and records its file location and name on the item. startAllDownloads begins at the
 * first item with an image URL. Each finished or failed download goes through mImageLoaderListener
 * to updateDownLoad, which starts the next item with a URL until mNumberOfImages downloads are
 * counted or items run out, then calls DYDownloadsCompletedListener.onComplete. In synchronous
 * mode the whole chain runs on the calling thread. Otherwise each download is an AsyncTask on the
 * thread pool, and the next download and the final callback run on that worker thread. The counter
 * is never reset, so an instance serves one pass.
 */
package com.weldevex.dypush.dycarousel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class DYBasicImageDownloader {

    /**
     * Used only to save bitmaps to storage.
     */
    public Context mContext;
    /**
     * The index of the item being downloaded, one per downloader instance.
     */
    public int mCurrentTaskIndex;
    /**
     * Number of images still wanted; it drops on every success and every failure, so failed
     * downloads count too.
     */
    public int mNumberOfImages;
    /**
     * True runs each download on the caller's thread; false runs it as an AsyncTask.
     */
    public boolean mSynchronicDownloading;
    public ArrayList<DYCarouselItem> mCarousalItems;
    /**
     * Item that receives the saved file of the current download; set just before each download
     * starts.
     */
    public DYCarouselItem mCurrentItem;
    /**
     * Called when a started chain ends.
     */
    public DYDownloadsCompletedListener mDownloadsCompletedListener;


    /**
     * Keeps a reference to the given list; mCurrentTaskIndex stays 0 until startAllDownloads picks
     * the first item with a URL.
     */
    public DYBasicImageDownloader(Context context, ArrayList<DYCarouselItem> carousalItems, int numberOfImages, boolean synchronicDownloading, DYDownloadsCompletedListener listener) {
        this.mCarousalItems = carousalItems;
        this.mContext = context;
        this.mDownloadsCompletedListener = listener;
        this.mNumberOfImages = numberOfImages;
        this.mSynchronicDownloading = synchronicDownloading;
    }

    /**
     * Only 302, 301 and 303 are followed by hand; other 3xx codes go straight to reading the body.
     */
    private boolean isRedirect(int statusCode) {
        if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP
                || statusCode == HttpURLConnection.HTTP_MOVED_PERM
                || statusCode == HttpURLConnection.HTTP_SEE_OTHER)
            return true;
        return false;
    }

    private void asyncImageDownload(String url) {
        // THREAD_POOL_EXECUTOR lets the download run in parallel with other AsyncTasks instead of
        // queuing on the default serial executor.
        new DYImageDownloaderAsyncTask(url).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    public void downloadImage(String imageUrl) {
        if (mSynchronicDownloading) {
            downloadAndSave(imageUrl);
        } else {
            asyncImageDownload(imageUrl);
        }
    }

    /**
     * Counts one image as done and, while images are still wanted, advances to the next item with
     * a URL. With mNumberOfImages 2 and URLs at items 0 and 2, finishing 0 leaves 1 and starts 2.
     * Finishing 2 reaches 0 and calls onComplete, as does running out of items with a URL.
     */
    private void updateDownLoad(String path) {

        // Decremented before searching, so a starting count of 0 or 1 completes after the first
        // download.
        --mNumberOfImages;
        int calculatedTaskIndex = mCurrentTaskIndex + 1;
        for (int i = calculatedTaskIndex; mNumberOfImages > 0 && i < mCarousalItems.size(); i++) {
            if (!TextUtils.isEmpty(mCarousalItems.get(i).getImageUrl())) {
                mCurrentTaskIndex = i;
                mCurrentItem = mCarousalItems.get(i);
                // In synchronous mode this recurses, and the inner call reports completion.
                downloadImage(mCurrentItem.getImageUrl());
                return;
            }
        }
        mDownloadsCompletedListener.onComplete();

    }

    public void startAllDownloads() {
        // If the list is null, empty or has no item with a URL, no download starts and onComplete
        // is never called.
        if (mCarousalItems != null && mCarousalItems.size() > 0) {
            for (int i = 0; i < mCarousalItems.size(); i++) {
                if (!TextUtils.isEmpty(mCarousalItems.get(i).getImageUrl())) {
                    mCurrentTaskIndex = i;
                    mCurrentItem = mCarousalItems.get(i);
                    downloadImage(mCurrentItem.getImageUrl());
                    // Only the first download is started here; the rest are chained from
                    // updateDownLoad.
                    break;
                }
            }
        }

    }

    /**
     * Any exception, or a stream that decodes to no saved bitmap, reports an error and returns
     * false.
     */
    public boolean downloadAndSave(String imageUrl) {

        // One timestamp names both the saved file and the item's file name, so the two stay equal.
        long currTimeStamp = System.currentTimeMillis();
        boolean status = true;
        HttpURLConnection connection = null;
        Bitmap bitmap = null;
        String filePath = null;
        InputStream inputStream = null;
        BufferedInputStream bis = null;
        try {
            // The instrumented connection lets Firebase Performance Monitoring record the request.
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(imageUrl).openConnection());
            // HttpURLConnection does not follow redirects that switch protocol, such as http to
            // https, so those replies reach the check below.
            connection.setInstanceFollowRedirects(true);
            int responseCode = connection.getResponseCode();

            if (isRedirect(responseCode)) {
                // Follows a single hop by hand, opening the URL from the Location header.
                String newUrl = connection.getHeaderField("Location");
                connection.disconnect();
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(newUrl).openConnection());
            }
            inputStream = connection.getInputStream();

            bis = new BufferedInputStream(inputStream, 8192);
            // decodeStream returns null for data that is not an image, which leaves filePath null.
            bitmap = BitmapFactory.decodeStream(bis);
            if (bitmap != null) {
                filePath = DYCarouselUtils.SaveBitmapToStorage(mContext, bitmap, "CarousalImage_" + currTimeStamp);
            }
        } catch (Throwable th) {

            mImageLoaderListener.onError(new Exception("Downloaded file could not be decoded as bitmap", th));
            // Marks that onError was already sent, so the check after finally does not report a
            // second error.
            status = false;
        }

        finally {
            // Errors while closing are only printed and do not change the result.
            try {
                if(connection != null){
                    connection.disconnect();
                }

                if (bis != null) {
                    bis.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }

            } catch (Throwable tb) {
                tb.printStackTrace();
            }
        }
        // The path and name are stored on the item before the listener moves mCurrentItem to the
        // next item, so this order must stay.
        if (filePath != null) {
            if (mCurrentItem != null) {
                mCurrentItem.setImageFileLocation(filePath);
                mCurrentItem.setImageFileName("CarousalImage_" + currTimeStamp);
            }
            mImageLoaderListener.onComplete(filePath);
        } else if (status) {
            status = false;
            mImageLoaderListener.onError(new Exception("Downloaded file could not be decoded as bitmap"));
        }
        return status;
    }

    /**
     * Success and failure both advance the chain; updateDownLoad receives the path but does not
     * use it.
     */
    public OnImageLoaderListener mImageLoaderListener = new OnImageLoaderListener() {
        @Override
        public void onComplete(String path) {
            updateDownLoad(path);
        }

        @Override
        public void onError(Exception exp) {
            updateDownLoad(null);
        }
    };

    public interface OnImageLoaderListener {
        void onError(Exception e);

        void onComplete(String path);
    }

    /**
     * Signals the end of the whole chain, not the end of each image.
     */
    public interface DYDownloadsCompletedListener {
        void onComplete();
    }

    public OnImageLoaderListener getOnImageLoaderListener() {
        return mImageLoaderListener;
    }

    /**
     * Downloads and saves one image off the calling thread.
     */
    public class DYImageDownloaderAsyncTask extends AsyncTask<Void, Void, Boolean> {
        public String mUrl;

        public DYImageDownloaderAsyncTask(String url) {
            mUrl = url;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The Boolean result is not read afterwards; the outcome travels through the listener
            // callbacks on this worker thread.
            return downloadAndSave(mUrl);
        }
    }

}
