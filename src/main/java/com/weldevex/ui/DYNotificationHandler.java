/*
 * Builds and posts Android notifications from a DYNativeNotifHolder, choosing the layout from the
 * holder's type: plain text, expanded text, a big picture with a downloaded image, or a carousel
 * handed to DYCarousel. raiseNotification is the entry point. It resolves the small icon into the
 * shared static sSmallIconResId, draws a random id, then dispatches to a builder method. The
 * builder methods share helpers for the click intent, action buttons, sound and vibration. On
 * Android O and later, registerNotificationChannel must have created the two channels first, and
 * each builder picks one by the holder's vibrate flag.
 */
package com.weldevex.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.dypush.dycarousel.DYCarousel;
import com.weldevex.dypush.dycarousel.DYCarouselItem;
import com.weldevex.dyutils.net.DYDownloaderUtil;
import com.weldevex.dyutils.str.DYStrUtils;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class DYNotificationHandler {

    public static final String CHANNEL_ID_VIBRATE = "dy_channel_1_vibrate";
    public static final String CHANNEL_ID = "dy_channel_1";

    /**
     * Written by setSmallIconResId and read by every raise method and the carousel. It holds the
     * icon resolved for the most recent raiseNotification call, so it is only meaningful after
     * setSmallIconResId has run.
     */
    public static int sSmallIconResId;


    /**
     * Only renames and redescribes the non-vibrating CHANNEL_ID channel; the vibrating channel
     * keeps the name given at registration. Nothing happens when name is null, below O, or when
     * the channel has not been registered yet, because getNotificationChannel then returns null.
     */
    public static void updateNotificationChannelVars(String name, String description, Context context){
        if (name == null){
            return;
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationMgr = getNotificationMgr(context);
            NotificationChannel dyChannel = notificationMgr.getNotificationChannel(CHANNEL_ID);
            if (dyChannel == null) {
                return;
            }
            dyChannel.setName(name);
            dyChannel.setDescription(description);
            // changes only take effect once the channel is submitted again
            notificationMgr.createNotificationChannel(dyChannel);
            DYLogger.d("DY notification channel Update name= ", name, ", description=", description, ", channelId= ", CHANNEL_ID);
        }
    }

    /**
     * Creates both channels with the same name, description and default importance, and does
     * nothing below O. Calling it again with an existing id updates only the name and description.
     * The system keeps the vibration settings fixed once a channel exists.
     */
    public static void registerNotificationChannel(String name, String description, Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channelWithVibrate = new NotificationChannel(CHANNEL_ID_VIBRATE, name, importance);
            channelWithVibrate.enableVibration(true);
            channelWithVibrate.setDescription(description);
            NotificationManager notificationManager = getNotificationMgr(context);
            notificationManager.createNotificationChannel(channelWithVibrate);

            NotificationChannel channelWithoutVibrate = new NotificationChannel(CHANNEL_ID, name, importance);
            // A pattern with a single zero delay and no "on" duration, together with vibration
            // enabled, keeps this channel from buzzing even when the notification's defaults ask
            // for vibration.
            channelWithoutVibrate.setVibrationPattern(new long[]{0});
            channelWithoutVibrate.enableVibration(true);
            channelWithoutVibrate.setDescription(description);
            notificationManager.createNotificationChannel(channelWithoutVibrate);
            DYLogger.d("DY notification channel registration name= ", name, ", description=", description, ", channelId= ", CHANNEL_ID);
        }
    }


    public static void raiseNotification(DYNativeNotifHolder holder, Context context) {
        // This must run first, because every builder below reads the static sSmallIconResId it sets.
        setSmallIconResId(holder, context);

        // The same id is passed to every helper so the notification and its PendingIntents share
        // one request code.
        int notifId = getRandomNumber();
        int type = holder.getType();
        DYLogger.d("raiseNotification type= ", type);
        // A type not matched by any case posts nothing. BIG_PIC and SINGLE_PRODUCT share one
        // layout.
        switch (type) {
            case DYNativeNotifHolder.SIMPLE:
                raiseSimpleNotification(holder, context, notifId);
                break;

            case DYNativeNotifHolder.BIG_TEXT:
                raiseBigTextNotification(holder, context, notifId);
                break;


            case DYNativeNotifHolder.BIG_PIC:
            case DYNativeNotifHolder.SINGLE_PRODUCT:
                raiseBigPicWithThumbnail(holder, context, notifId);
                break;
            case DYNativeNotifHolder.CAROUSEL:
                raiseCarouselNotification(holder, context, notifId);
                break;

        }
    }


    /**
     * Looks the name up as a drawable in the app's own package. getIdentifier returns 0 for an
     * unknown name, and an empty name skips the lookup. In both cases the application's launcher
     * icon is used, so sSmallIconResId is never left at 0 by a missing resource.
     */
    public static void setSmallIconResId(DYNativeNotifHolder holder, Context context){
        int iconResourceId = 0;
        String iconResourceName = holder.getIconResourceName();
        if (!TextUtils.isEmpty(iconResourceName)){
            iconResourceId = getResourceID(iconResourceName, "drawable", context);
        }
        iconResourceId =  (iconResourceId != 0) ? iconResourceId : context.getApplicationInfo().icon;
        sSmallIconResId = iconResourceId;
    }

    /**
     * Steps run in a fixed order: fill the builder, attach the click intent, buttons and sound,
     * build, then add vibration to the built Notification. addVibrate changes the built object's
     * defaults, not the builder, so it must come after build().
     */
    public static void raiseSimpleNotification(DYNativeNotifHolder holder, Context context, int notifId) {
        DYLogger.d("Building SimpleNotification");
        Notification.Builder builder;


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // On O and later the channel decides sound and vibration, so the vibrate flag picks
            // the channel and the per-notification sound and vibrate defaults have no effect there.
            builder = new Notification.Builder(context, holder.getVibrate() ? CHANNEL_ID_VIBRATE : CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        builder.setContentTitle(holder.getTitle());
        builder.setContentText(holder.getText());
        builder.setSmallIcon(sSmallIconResId);
        builder.setAutoCancel(true);

        //Set the click action
        addDefaultAction(builder, holder, context, notifId);

        //add actions
        addActions(builder, holder, context, notifId);

        // manage sound
        addSound(builder, holder);

        // Make a new Notification
        Notification note = builder.build();
        // vibrate?
        addVibrate(holder, note);

        // Issue the notification here.
        getNotificationMgr(context).notify(notifId, note);
        DYLogger.d("SimpleNotification was raise");

    }

    public static NotificationManager getNotificationMgr(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Each valid entry becomes a button with no icon that fires an ACTION_VIEW intent on its
     * DYOpenAction URI, carrying the notification id as an extra. A failure such as an array
     * element that is not an object ends the loop in the catch. Buttons added before it stay on
     * the builder, and the notification is still posted.
     */
    public static void addActions(Notification.Builder builder, DYNativeNotifHolder holder, Context context, int notifId) {

        JSONArray actions = holder.getActions();
        if (actions == null || actions.length() == 0) {
            return;
        }

        PendingIntent act;

        try {
            //if we have any action add them to the builder
            for (int i = 0; i < actions.length(); i++) {
                JSONObject action = actions.getJSONObject(i);
                // An action missing either key is skipped; the later ones are still added.
                String actionName = action.optString("DYActionName");
                String openAction = action.optString("DYOpenAction");
                if (TextUtils.isEmpty(actionName) || TextUtils.isEmpty(openAction)) {
                    continue;
                }
                Uri actionSideURI = Uri.parse(openAction);
                Bundle actionMetaData = new Bundle();
                actionMetaData.putInt("dyNotificationId", notifId);
                Intent actionIntent = new Intent(android.content.Intent.ACTION_VIEW);
                actionIntent.putExtras(actionMetaData);
                actionIntent.setData(actionSideURI);

                // Every button uses notifId as its request code and no flags. Buttons whose URIs
                // differ still get distinct PendingIntents, because the intent data takes part in
                // PendingIntent matching.
                act = PendingIntent.getActivity(context, notifId, actionIntent, 0);
                builder.addAction(0, actionName, act);
            }
        } catch (Throwable e) {
            DYLogger.sendErrorLogMsg(e, "Failed to add actions to notification");
        }
    }

    /**
     * With no default action, a tap opens the app's launch activity. Otherwise it opens an
     * ACTION_VIEW intent on the given URI. Tracking extras are attached only when the report data
     * has at least one key, as its JSON string plus a dyNotification flag.
     */
    public static void addDefaultAction(Notification.Builder builder, DYNativeNotifHolder holder, Context context, int notifId) {

        String defaultAction = holder.getDefaultAction();
        Intent resultIntent = null;

        if (DYStrUtils.isEmpty(defaultAction)){
            String packageName = context.getPackageName();
            // getLaunchIntentForPackage returns null for a package with no launcher activity. That
            // is why extras are only added below when the intent exists.
            resultIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);

        } else {
            resultIntent = new Intent(android.content.Intent.ACTION_VIEW);
            resultIntent.setData(Uri.parse(defaultAction));
        }

        Bundle actionMetaData = null;
        JSONObject trackingData = holder.getReportData();
        if (trackingData != null && trackingData.length() > 0) {
            String data = trackingData.toString();
            actionMetaData = new Bundle();
            actionMetaData.putBoolean("dyNotification", true);
            actionMetaData.putString("dyTrackingData", data);
        }

        if (actionMetaData != null && resultIntent != null) {
            resultIntent.putExtras(actionMetaData);
        }

        // An existing PendingIntent with the same request code and an equal intent (extras are not
        // part of that comparison) is reused, so its extras are replaced with this notification's.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(context, notifId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(resultPendingIntent);
    }

    /**
     * Only the value "default", in any letter case, sets a sound, the system's default
     * notification tone. Any other non-empty value is ignored, leaving the notification silent
     * below O. On O and later the channel's sound applies regardless.
     */
    public static void addSound(Notification.Builder builder, DYNativeNotifHolder holder) {
        String sound = holder.getSound();
        if (DYStrUtils.isEmpty(sound)) {
            return;
        }
        if (sound.equalsIgnoreCase("default")) {
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(defaultSoundUri);
        }
    }

    /**
     * ORs DEFAULT_VIBRATE into whatever defaults the builder produced, so false leaves them
     * untouched. The flag only matters below O, where no channel overrides it.
     */
    public static void addVibrate(DYNativeNotifHolder holder, Notification note) {
        boolean shouldVibrate = holder.getVibrate();
        if (shouldVibrate) {
            note.defaults |= Notification.DEFAULT_VIBRATE;
        }
    }

    /**
     * The image is downloaded synchronously on the calling thread before anything is built. A
     * failed download posts nothing at all rather than falling back to a plain notification. The
     * one bitmap serves both as the large icon and as the expanded picture set by addImage.
     */
    public static void raiseBigPicWithThumbnail(DYNativeNotifHolder holder, Context context, int notifId) {
        DYLogger.d("Building ThumbnailNotification");
        Bitmap downloadedBitmap = downloadImage(holder);
        if (downloadedBitmap == null) {
            // no image - nothing is shown
            DYLogger.e(null, "raiseBigPicWithThumbnail failed, no image to show");
            return;
        }

        Notification.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, holder.getVibrate() ? CHANNEL_ID_VIBRATE : CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        builder.setSmallIcon(sSmallIconResId);
        builder.setAutoCancel(true);
        builder.setLargeIcon(downloadedBitmap);
        builder.setContentTitle(holder.getTitle());
        builder.setContentText(holder.getText());

        // Set the click action
        addDefaultAction(builder, holder, context, notifId);
        // add action buttons
        addActions(builder, holder, context, notifId);
        //add big image
        addImage(builder, holder, downloadedBitmap);
        //add sound
        addSound(builder, holder);

        // Make a new Notification
        Notification note = builder.build();
        // vibrate?
        addVibrate(holder, note);

        // Issue the notification here.
        NotificationManager nm = getNotificationMgr(context);
        nm.notify(notifId, note);
        DYLogger.d("ThumbnailNotification was raise");
    }

    //this will return null if no image was downloaded
    public static Bitmap downloadImage(DYNativeNotifHolder holder) {
        // Returns the downloader's result unchanged, including null when no image could be
        // fetched.
        String imageUrl = holder.getBigImageUrl();
        return DYDownloaderUtil.downloadImage(imageUrl, null);
    }

    /**
     * The carousel is handed off to DYCarousel, which posts it itself, so this method never calls
     * notify. An empty or missing objects array posts nothing. Unlike the other layouts, the
     * holder's sound and vibrate flag are not passed along.
     */
    public static void raiseCarouselNotification(DYNativeNotifHolder holder, Context context, int notifId) {
        DYLogger.d("Building CarouselNotification");
        JSONArray objects = holder.getObjects();
        if (objects == null || objects.length() == 0) {
            DYLogger.d("No objects to render in carousel notification");
            return;
        }
        // Shared settings must be applied before items are added and before buildCarousal runs,
        // since buildCarousal is the last call.
        DYCarousel carouselManager = DYCarousel.
                init(context, sSmallIconResId, true);

        // set data shared by the whole carousel
        carouselManager.setPackageName(context.getPackageName());
        carouselManager.deleteOldCacheImages();
        carouselManager.setCarousalNotificationId(notifId);
        carouselManager.setContentText(holder.getText());
        carouselManager.setContentTitle(holder.getTitle());
        carouselManager.setAction(holder.getDefaultAction());
        carouselManager.setButtonAction(holder.getActions());
        carouselManager.setReportData(holder.getReportData());

        // Array slots that are not JSON objects, or are empty objects, are skipped. Example: [{},
        // {"a":1}, "x"] adds one item.
        for (int i = 0; i < objects.length(); i++) {
            JSONObject obj = objects.optJSONObject(i);
            if (obj != null && obj.length() > 0) {
                DYCarouselItem item = new DYCarouselItem(obj);
                carouselManager.addCarousalItem(item);
            }
        }

        carouselManager.buildCarousal();
        DYLogger.d("CarouselNotification was raise");

    }

    /**
     * Mirrors raiseSimpleNotification, adding an expanded text style before the click intent and
     * buttons are attached.
     */
    public static void raiseBigTextNotification(DYNativeNotifHolder holder, Context context, int notifId) {
        DYLogger.d("Building BigTextNotification");


        Notification.Builder builder;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, holder.getVibrate() ? CHANNEL_ID_VIBRATE : CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        builder.setContentTitle(holder.getTitle());
        builder.setContentText(holder.getText());
        builder.setSmallIcon(sSmallIconResId);
        builder.setAutoCancel(true);

        // add big text
        addBigText(builder, holder);

        // Set the click action
        addDefaultAction(builder, holder, context, notifId);

        // add action buttons
        addActions(builder, holder, context, notifId);

        // manage sound
        addSound(builder, holder);

        // Make a new Notification
        Notification note = builder.build();
        // vibrate?
        addVibrate(holder, note);


        // Issue the notification here.
        NotificationManager nm = getNotificationMgr(context);
        nm.notify(notifId, note);
        DYLogger.d("BigTextNotification was raise");

    }

    /**
     * The fallback applies only when both big fields are empty. If just one is set, the other
     * stays empty. Example: bigText "Sale ends soon" and no bigTitle leave an empty expanded title
     * instead of the regular title.
     */
    public static void addBigText(Notification.Builder builder, DYNativeNotifHolder holder) {
        // we want to show bigger content - are there any?
        String bigText = holder.getBigContentText();
        String bigTitle = holder.getBigTitleText();

        if (DYStrUtils.isEmpty(bigText) && DYStrUtils.isEmpty(bigTitle)) {
            // no new content to show
            bigText = holder.getText();
            bigTitle = holder.getTitle();
        }


        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
        bigTextStyle.setBigContentTitle(bigTitle);
        bigTextStyle.bigText(bigText);
        String summary = holder.getSummaryText();
        // The summary is set even when the holder has none, so it may be null or empty.
        bigTextStyle.setSummaryText(summary);
        builder.setStyle(bigTextStyle);
    }

    /**
     * A null bitmap leaves the builder's style unchanged. The expanded view reuses the regular
     * title, and the regular text becomes the summary line under the picture.
     */
    public static void addImage(Notification.Builder builder, DYNativeNotifHolder holder, Bitmap bitmap) {

        if (bitmap != null) {
            Notification.BigPictureStyle notificationStyle = new Notification.BigPictureStyle();
            notificationStyle.bigPicture(bitmap);
            notificationStyle.setBigContentTitle(holder.getTitle());
            notificationStyle.setSummaryText(holder.getText());
            builder.setStyle(notificationStyle);
        }

    }

    /**
     * Returns a configured builder without posting it, and sets no click intent or buttons. It
     * takes the small icon as a parameter instead of reading sSmallIconResId. The channel choice
     * matches the raise methods: the vibrating channel only when shouldVibrate is true.
     */
    public static Notification.Builder getThumbnailNotif(Context context, int smallRes, Bitmap thumbnail, String title, String details,
                                                          boolean shouldVibrate) {

        DYLogger.d("Building ThumbnailNotification");
        Notification.Builder builder;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (shouldVibrate){
                builder = new Notification.Builder(context, CHANNEL_ID_VIBRATE);
            } else {
                builder = new Notification.Builder(context, CHANNEL_ID);
            }
        } else {
            builder = new Notification.Builder(context);
        }

        builder.setSmallIcon(smallRes);
        builder.setAutoCancel(true);
        builder.setLargeIcon(thumbnail);
        builder.setContentTitle(title);
        builder.setContentText(details);


        return builder;

    }

    /**
     * The id is drawn from 0 to Integer.MAX_VALUE - 1, so notifications shown together rarely share
     * one (notify() would replace the one shown earlier). The same value is also the PendingIntent
     * request code.
     */
    public static int getRandomNumber() {
        // A fresh Random per call gives ids with no relation to earlier ones; nothing records ids
        // already in use.
        Random rand = new Random();
        return rand.nextInt(Integer.MAX_VALUE);
    }

    /**
     * Resolves names only within the app's own package and returns 0 when no resource of that type
     * and name exists. setSmallIconResId relies on that 0 to fall back.
     */
    public static int getResourceID(final String name, final String resourceType, final Context context) {
        final String packageName = context.getPackageName();
        final Resources resources = context.getResources();
        return resources.getIdentifier(name, resourceType, packageName);
    }


}
