/*
 * Builds a product-carousel notification. A caller gets one from init, sets the package name, id,
 * texts, actions, tracking data and items, then calls buildCarousal, which downloads item images
 * through DYBasicImageDownloader and shows item 0 in onComplete. showItem posts the notification
 * with a custom big view whose previous and next buttons send ACTION_CAROUSEL_NAV broadcasts. The
 * receiver registered in init moves whichever carousel sCarousel holds when the notification id in
 * the broadcast matches. Taps on the body or on action buttons open the item's URI, the carousel's
 * URI or the launcher, carrying the tracking extras.
 */
package com.weldevex.dypush.dycarousel;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.weldevex.dyapi.R;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.ui.DYNotificationHandler;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A notification that shows one product at a time, with previous and next buttons. The images are
 * downloaded first; the notification is raised when they are all done. Only the latest carousel
 * answers its buttons: a new one replaces it and deletes the old images.
 */
public class DYCarousel implements DYBasicImageDownloader.DYDownloadsCompletedListener {

    public static final String ACTION_CAROUSEL_NAV = "com.weldevex.dypush.dycarousel.NAV";
    public static final String EXTRA_NOTIFICATION_ID = "dyCarouselNotificationId";
    public static final String EXTRA_STEP = "dyCarouselStep";

    /**
     * The carousel the navigation receiver acts on; each init replaces it.
     */
    public static DYCarousel sCarousel;
    /**
     * The application context the receiver was registered on. A different context makes init
     * register another receiver.
     */
    public static Context sNavContext;

    public Context mContext;
    public int mSmallIconResId;
    /**
     * Passed unchanged to DYBasicImageDownloader.
     */
    public boolean mSynchronicDownloading;
    public String mPackageName;
    public int mNotificationId;
    public String mContentText;
    public String mContentTitle;
    public String mAction;
    public JSONArray mButtonActions;
    public JSONObject mReportData;
    public ArrayList<DYCarouselItem> mItems = new ArrayList<>();
    /**
     * Index of the item now shown, always brought into range by showItem. The receiver steps it by
     * the broadcast's EXTRA_STEP.
     */
    public int mCurrentItem;

    /**
     * Synchronized so that replacing sCarousel and the check-and-register of the receiver are not
     * interleaved between two init calls.
     */
    public static synchronized DYCarousel init(Context context, int smallIconResId, boolean synchronicDownloading) {
        DYCarousel carousel = new DYCarousel();
        carousel.mContext = context.getApplicationContext();
        carousel.mSmallIconResId = smallIconResId;
        carousel.mSynchronicDownloading = synchronicDownloading;
        sCarousel = carousel;

        // The previous/next buttons send this broadcast; it moves the latest carousel. The
        // receiver is registered once per application context.
        if (sNavContext != carousel.mContext) {
            sNavContext = carousel.mContext;
            sNavContext.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    DYCarousel current = sCarousel;
                    // A missing id extra reads as -1, so the broadcast does nothing. An id from an
                    // older carousel does not match the current one and is ignored too. A missing
                    // step defaults to 1.
                    if (current != null && current.mNotificationId == intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1)) {
                        current.showItem(current.mCurrentItem + intent.getIntExtra(EXTRA_STEP, 1));
                    }
                }
            }, new IntentFilter(ACTION_CAROUSEL_NAV));
        }
        return carousel;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public void deleteOldCacheImages() {
        // listFiles returns null when the folder does not exist, so nothing is deleted then. Only
        // files named with the "CarousalImage_" prefix are removed.
        File[] files = DYCarouselUtils.getImagesFolder(mContext).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith("CarousalImage_")) {
                    file.delete();
                }
            }
        }
    }

    public void setCarousalNotificationId(int notificationId) {
        mNotificationId = notificationId;
    }

    public void setContentText(String contentText) {
        mContentText = contentText;
    }

    public void setContentTitle(String contentTitle) {
        mContentTitle = contentTitle;
    }

    public void setAction(String uri) {
        mAction = uri;
    }

    public void setButtonAction(JSONArray actions) {
        mButtonActions = actions;
    }

    public void setReportData(JSONObject tracking) {
        mReportData = tracking;
    }

    public void addCarousalItem(DYCarouselItem item) {
        mItems.add(item);
    }

    /**
     * Downloads the images of the items that have one, then raises the notification (onComplete).
     */
    public void buildCarousal() {
        // Counts items with a non-empty image URL; the downloader is told to wait for this many
        // downloads before calling onComplete.
        int numberOfImages = 0;
        for (DYCarouselItem item : mItems) {
            if (!TextUtils.isEmpty(item.getImageUrl())) {
                numberOfImages++;
            }
        }
        // With no images to fetch, the notification is raised at once, on the caller's thread.
        if (numberOfImages == 0) {
            onComplete();
            return;
        }
        new DYBasicImageDownloader(mContext, mItems, numberOfImages, mSynchronicDownloading, this).startAllDownloads();
    }

    @Override
    public void onComplete() {
        showItem(0);
    }

    /**
     * Raises (or replaces) the notification showing the item at the given index; the index wraps
     * around at both ends.
     */
    public void showItem(int index) {
        // With no items there is nothing to show, and no notification is posted.
        if (mItems.isEmpty()) {
            return;
        }
        // Wraps the index in both directions; a plain % would leave negatives negative. With 3
        // items, index -1 gives (-1 + 3) % 3 = 2, and index 3 gives (0 + 3) % 3 = 0.
        mCurrentItem = (index % mItems.size() + mItems.size()) % mItems.size();
        DYCarouselItem item = mItems.get(mCurrentItem);
        // Items whose image was not downloaded get a null bitmap, which both the big view and the
        // thumbnail receive.
        Bitmap image = item.getImageFileLocation() != null ? BitmapFactory.decodeFile(item.getImageFileLocation()) : null;

        RemoteViews views = new RemoteViews(mPackageName, R.layout.dy_carousel);
        views.setImageViewBitmap(R.id.dy_carousel_image, image);
        views.setTextViewText(R.id.dy_carousel_title, item.getTitle());
        views.setTextViewText(R.id.dy_carousel_text, item.getText());
        views.setOnClickPendingIntent(R.id.dy_carousel_prev, getNavIntent(-1));
        views.setOnClickPendingIntent(R.id.dy_carousel_next, getNavIntent(1));

        Notification.Builder builder = DYNotificationHandler.getThumbnailNotif(mContext, mSmallIconResId, image, mContentTitle, mContentText, false);
        builder.setCustomBigContentView(views);
        // Each navigation re-posts under the same id, and this keeps those updates from sounding
        // or vibrating again.
        builder.setOnlyAlertOnce(true);
        // The item's own open action takes precedence over the carousel's mAction.
        Intent openIntent = getOpenIntent(TextUtils.isEmpty(item.getOpenAction()) ? mAction : item.getOpenAction());
        if (openIntent != null) {
            builder.setContentIntent(PendingIntent.getActivity(mContext, mNotificationId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // A button is added only when both DYActionName and DYOpenAction are non-empty; other
        // entries are skipped.
        for (int i = 0; mButtonActions != null && i < mButtonActions.length(); i++) {
            JSONObject action = mButtonActions.optJSONObject(i);
            if (action != null && !TextUtils.isEmpty(action.optString("DYActionName")) && !TextUtils.isEmpty(action.optString("DYOpenAction"))) {
                builder.addAction(0, action.optString("DYActionName"),
                        PendingIntent.getActivity(mContext, mNotificationId, getOpenIntent(action.optString("DYOpenAction")), PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }

        // Posting under mNotificationId replaces the carousel already shown rather than adding a
        // second notification.
        DYNotificationHandler.getNotificationMgr(mContext).notify(mNotificationId, builder.build());
        DYLogger.d("Carousel: showing item ", mCurrentItem, " of ", mItems.size());
    }

    private PendingIntent getNavIntent(int step) {
        // setPackage limits the broadcast to this app, which holds the receiver registered in
        // init.
        Intent intent = new Intent(ACTION_CAROUSEL_NAV).setPackage(mContext.getPackageName());
        intent.putExtra(EXTRA_NOTIFICATION_ID, mNotificationId);
        intent.putExtra(EXTRA_STEP, step);
        // The two nav intents differ only in extras, which PendingIntent matching ignores, so
        // distinct request codes keep prev and next apart. For id 7, prev uses 14 and next uses
        // 15.
        return PendingIntent.getBroadcast(mContext, mNotificationId * 2 + (step > 0 ? 1 : 0), intent, 0);
    }

    /**
     * Like a simple notification's tap: the URI, or the launcher when there is none, with the
     * tracking extras that DYApi.trackNotificationClick reads.
     */
    private Intent getOpenIntent(String uri) {
        // getLaunchIntentForPackage can return null. showItem then sets no content intent; a
        // non-empty URI always yields an intent.
        Intent intent = TextUtils.isEmpty(uri)
                ? mContext.getPackageManager().getLaunchIntentForPackage(mPackageName)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // The tracking extras are added only when there is tracking data with at least one member.
        if (intent != null && mReportData != null && mReportData.length() > 0) {
            intent.putExtra("dyNotification", true);
            intent.putExtra("dyTrackingData", mReportData.toString());
        }
        return intent;
    }
}
