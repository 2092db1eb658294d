/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications that open
 * MainActivity with the title, body and image URL as extras. onMessageReceived checks the data
 * payload and the notification payload independently. A message carrying both therefore posts two
 * notifications. Every notification goes through showNotification, which may download a large
 * image with Glide, ensures the channel exists on Android 8 and later, and posts under a random
 * id.
 */
package com.welvatec.C4uRetailer.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.activity.MainActivity;

import java.util.concurrent.Future;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {


    /**
     * The image branch blocks on future.get() until Glide finishes. onMessageReceived is called by
     * the messaging service off the main thread, which is what allows this wait.
     */
    private void showNotification(String title, String body, String imageUrl) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("msgTitle", title);
        intent.putExtra("msgBody", body);
        intent.putExtra("msgImg", imageUrl);
        // The request code is the clock in nanoseconds, so FLAG_CANCEL_CURRENT leaves the pending
        // intents of earlier notifications and their extras in place.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.nanoTime(), intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        String channelId = "fcm_default_channel";
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder;
        // The empty string passed when no usable image was found has length 0 and takes the plain
        // branch. Any URL longer than five characters is attempted.
        if (imageUrl.length() > 5) {
            // submit() with no size requests the bitmap at its original dimensions.
            Future future = Glide.with(this).asBitmap().load(imageUrl).submit();
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);
            try {
                bitmap = (Bitmap) future.get();
            } catch (Exception e) {
                // keep the app icon if the image can't be loaded
            }
            notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.drawable.app_icon_small)
                            .setLargeIcon(bitmap)
                            .setContentTitle(title)
                            .setContentText(body)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent);
            // This replaces the BigTextStyle set just above, so the expanded image notification
            // shows the picture rather than the full body text.
            if (Build.VERSION.SDK_INT >= 16) {
                notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
            }
        } else {
            notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.drawable.app_icon_small)
                            .setContentTitle(title)
                            .setContentText(body)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent);
        }
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8. Creating one whose id already exists does not add a
        // duplicate, so calling this on every notification is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // Math.random() * 1000 truncated gives 0 to 999; notifying with an id that is still
        // showing replaces that notification.
        int notificationId = (int) (Math.random() * 1000);
        notificationManager.notify(notificationId /* ID of notification */, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getData().size() > 0) {
            try {
                // The data map's toString form is parsed and must hold a "data" object with
                // "title" and "message" entries. If parsing or any lookup fails, the catch below
                // swallows the exception and no data notification is posted.
                JSONObject jsonObj = new JSONObject(remoteMessage.getData().toString());
                String image = "";
                JSONObject dataobj = jsonObj.getJSONObject("data");
                // The image is kept only if it contains .jpeg, .jpg or .png in any case; a name
                // such as photo.PNG passes, while photo.gif leaves image empty.
                if (dataobj.has("image") && (dataobj.getString("image").toLowerCase().contains(".jpeg") ||
                        dataobj.getString("image").toLowerCase().contains(".jpg") || dataobj.getString("image").toLowerCase().contains(".png"))) {
                    image = dataobj.getString("image");
                }
                showNotification(dataobj.getString("title"), dataobj.getString("message"), image);

            } catch (Exception e) {

            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // The notification payload always gets the fixed title and no image; only its body is
            // taken from the message.
            showNotification("Example Shop", remoteMessage.getNotification().getBody(), "");
        }

    }

    @Override
    public void onNewToken(String token) {
        // Only defers to the superclass; the new token is not stored or sent anywhere in this
        // method.
        super.onNewToken(token);
    }

}
