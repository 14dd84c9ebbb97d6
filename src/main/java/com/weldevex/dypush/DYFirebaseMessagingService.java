/*
 * Receives Firebase Cloud Messaging callbacks: a message with a non-empty data map is handed, with
 * the application context, to the shared DYPushNotifHandler, and each refreshed registration token
 * is passed to DYApi when that instance exists.
 */
package com.weldevex.dypush;

import android.content.Context;

import com.weldevex.dyapi.DYApi;
import com.weldevex.dylogger.DYLogger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * DY firebase notifications handler
 */
public class DYFirebaseMessagingService extends FirebaseMessagingService {


    private void sendNotification(RemoteMessage remoteMessage) {

        Context context = this.getApplicationContext();
        DYPushNotifHandler.getInstance().handlePushMessage(remoteMessage, context);
        
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        DYLogger.d("DYFirebaseMessagingService: onMessageReceived");
        // Messages whose data map is empty, such as notification-only messages, are logged but not
        // handled.
        if (remoteMessage.getData().size() > 0) {
            sendNotification(remoteMessage);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        DYLogger.d("DYFirebaseMessagingService: onNewToken: ",token);

        // When DYApi.getInstance() returns null, the token is only logged and is not stored here.
        if (DYApi.getInstance()!=null) {
            DYApi.getInstance().setPushNotificationId(token);
        }
    }

}
