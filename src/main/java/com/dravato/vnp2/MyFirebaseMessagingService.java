/*
 * Handles Firebase Cloud Messaging. A new token, and each message's type and link, are written to
 * Versioning's preferences, and each message also posts a system notification that opens
 * MainActivity. getActions later reads and clears the stored pair, so the main screen sees one
 * message's action once. A newer message overwrites an older one that has not been taken yet.
 */
package com.dravato.vnp2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import manage.Utility;
import manage.Versioning;

/**
 * Keeps the push token under push_token, and a received message's action (its data's "type" and
 * "link") until the main screen takes it with getActions.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(@NonNull String token) {
        // The service can start without MainActivity having run, and Versioning needs
        // Utility.context.
        if ( Utility.context == null ) Utility.context = getApplicationContext();
        Versioning.getInstance().setValue("push_token", token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        if ( Utility.context == null ) Utility.context = getApplicationContext();
        Map<String, String> data = message.getData();
        // A message without a "type" stores null, which removes the key, so getActions then
        // returns null.
        Versioning.getInstance().setValue("notification_type", data.get("type"));
        Versioning.getInstance().setValue("notification_link", data.get("link"));

        RemoteMessage.Notification notification = message.getNotification();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8.0, and creating the same "news" channel again still
        // leaves a single channel.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            manager.createNotificationChannel(new NotificationChannel("news", "News", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The id is always 1, so a new notification replaces the one still shown. Title and text
        // come from the notification payload, or from the data's "title" and "body" for data-only
        // messages.
        manager.notify(1, new NotificationCompat.Builder(this, "news")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle( notification != null ? notification.getTitle() : data.get("title") )
                .setContentText( notification != null ? notification.getBody() : data.get("body") )
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .build());
    }

    /**
     * The action of the last message, handed over once; null when there is none.
     */
    public static Map<String, String> getActions(Context context) {
        String type = Versioning.getInstance().getValue("notification_type");
        if ( type == null ) return null;
        Map<String, String> action = new HashMap<>();
        action.put("type", type);
        // Versioning.get gives "" when no link was stored.
        action.put("link", Versioning.get("notification_link"));
        Versioning.getInstance().setValue("notification_type", null);
        Versioning.getInstance().setValue("notification_link", null);
        return action;
    }
}
