/*
 * Receives Firebase Cloud Messaging pushes and turns them into system notifications that open
 * ActivitySplash. A message can carry a data payload, a notification payload or both, and each
 * part present produces its own call to displayCustomNotification. A refreshed token is passed on
 * only when the local profile table holds a row with sl 1. The notification manager and, on
 * Android 8 and later, the channel are cached on the service instance and created on first use.
 */
package com.tordaria.enkor.utilhelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tordaria.enkor.R;
import com.tordaria.enkor.ui.ActivitySplash;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFireBaseMessagingService extends FirebaseMessagingService {

    private NotificationManager notifManager;
    private static final String TAG = "FireBaseService";
    private NotificationChannel mChannel;

    /**
     * This initialiser runs when the service object is constructed. The helper is only queried in
     * onNewToken.
     */
    DBController controller = new DBController(this);

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            try {
                // Wraps the data map as JSON. handleDataMessage then expects the map's "data"
                // entry to hold a nested JSON string.
                JSONObject json = new JSONObject(remoteMessage.getData());
                handleDataMessage(json);
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            Intent intent = new Intent(this, ActivitySplash.class);
            displayCustomNotification(getString(R.string.app_name), remoteMessage.getNotification().getBody(),intent);
        }
    }

    private void handleDataMessage(JSONObject json) {
        Log.e(TAG, "push json: " + json.toString());

        try {
            // That nested string must hold title, message, is_background, image, timestamp and a
            // payload object. A missing or wrongly typed key throws, and then no notification is
            // shown.
            JSONObject data = new JSONObject(json.getString("data"));

            String title = data.getString("title");
            String message = data.getString("message");
            boolean isBackground = data.getBoolean("is_background");
            String imageUrl = data.getString("image");
            String timestamp = data.getString("timestamp");
            JSONObject payload = data.getJSONObject("payload");

            Log.e(TAG, "title: " + title);
            Log.e(TAG, "message: " + message);
            Log.e(TAG, "isBackground: " + isBackground);
            Log.e(TAG, "payload: " + payload.toString());
            Log.e(TAG, "imageUrl: " + imageUrl);
            Log.e(TAG, "timestamp: " + timestamp);

            Intent intent = new Intent(this, ActivitySplash.class);

            displayCustomNotification(title,message,intent);

        } catch (JSONException e) {
            Log.e(TAG, "Json Exception: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    @Override
    public void onNewToken(String s) {
        Log.d(TAG, "Refreshed token received");
        // Passes the token on only when a profile row with sl 1 exists locally.
        if(controller.isPersonExists("1")) {
            sendRegistrationToServer(s);
        }
    }

    private void sendRegistrationToServer(final String tok) {
        Log.e(TAG, "sendRegistrationToServer called");
    }

    private void displayCustomNotification(String title, String message,Intent intentPending){


        // The manager is looked up once per service instance and reused for later notifications.
        if (notifManager == null) {
            notifManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intentPending.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // The channel is created only once per instance, so its visible name and description
            // come from the title and message of the first notification shown; later calls reuse
            // it.
            if (mChannel == null) {
                String id = "0";
                mChannel = new NotificationChannel(id, title, importance);
                mChannel.setDescription(message);
                mChannel.enableVibration(true);
                notifManager.createNotificationChannel(mChannel);
            }
            // The builder's channel id "0" must match the channel created above, because Android 8
            // and later do not show notifications posted to a channel that does not exist.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "0");
            // setFlags replaces the flags added above, so the intent ends with CLEAR_TOP and
            // SINGLE_TOP together.
            intentPending.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_ONE_SHOT allows the pending intent to fire only once. Both branches use the
            // same request code.
            PendingIntent resultPendingIntent  = PendingIntent.getActivity(this, 1251, intentPending, PendingIntent.FLAG_ONE_SHOT);
            builder.setContentTitle(title)  // required
                    .setSmallIcon(getNotificationIcon()) // required
                    .setContentText(message) // required
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(false)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .setContentIntent(resultPendingIntent)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            Notification notification = builder.build();
            // A fixed id of 0 makes each new notification replace the previous one instead of
            // stacking.
            notifManager.notify(0, notification);
        }else{
            intentPending.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 1251, intentPending, PendingIntent.FLAG_ONE_SHOT);
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(false)
                    .setColor(ContextCompat.getColor(getBaseContext(), R.color.colorPrimary))
                    .setSound(alarmSound)
                    .setSmallIcon(getNotificationIcon())
                    .setContentIntent(resultPendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(message));
            NotificationManager mNotifyMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // Older devices post under id 1251 instead, which also replaces any earlier
            // notification from this branch.
            mNotifyMgr.notify(1251, mBuilder.build());
        }
    }

    private int getNotificationIcon() {
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.mipmap.ic_launcher : R.mipmap.ic_launcher;
    }
}
