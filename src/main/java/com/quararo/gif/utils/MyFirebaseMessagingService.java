/*
 * Handles push messaging in two independent entry points. When a new registration token arrives,
 * it subscribes the device to the "newgif" topic unless the stored notification preference is off.
 * Each received message's notification title is shown as a local notification that opens
 * SplashActivity when tapped. showNotification builds the tap intent, the notification, the
 * channel on newer platforms, and then posts it, in that order.
 */
package com.quararo.gif.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.torvinia.MediaUtils;
import app.torvinia.PreferenceStore;

import com.quararo.gif.ErrorStrings;
import com.quararo.gif.MenuResourceIds;
import com.quararo.gif.SplashActivity;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Objects;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Context context = this.getApplicationContext();
        Objects.requireNonNull(context);
        // The preference defaults to true, so a device with no stored value is subscribed.
        Boolean notificationpref = PreferenceStore.getBoolean(context, MediaUtils.notificationKey, true);
        if (notificationpref)
            FirebaseMessaging.getInstance().subscribeToTopic("newgif");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Expects a notification payload on the message; only its title is used, and it becomes
        // the notification's body text.
        String title = remoteMessage.getNotification().getTitle();
        showNotification(title);
    }

    private void showNotification(String title) {

        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE exists only from API 23, so older versions pass FLAG_UPDATE_CURRENT
        // alone. Request code 0 means every notification reuses and updates the same
        // PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        else
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultsoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The channel id "123456" must match the channel created below for API 26 and up, or the
        // notification is not shown there.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "123456")
                .setSmallIcon(MenuResourceIds.notificationIcon)
                .setContentTitle(getString(ErrorStrings.notificationTitle))
                .setContentText(title)
                .setAutoCancel(true)
                .setSound(defaultsoundUri)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists keeps the existing channel, so running this
        // on every message is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel("123456", getString(ErrorStrings.notificationTitle), NotificationManager.IMPORTANCE_DEFAULT));

        // The fixed id 0 makes each new message replace the previous notification instead of
        // stacking a new one.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
