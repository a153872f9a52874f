/*
 * Turns the data payload of an incoming Firebase message into a system notification.
 * onMessageReceived asks IntentFactory for a web or SMS intent and falls back to opening
 * MainActivity. It then passes the title, text and intent to showNotification. showNotification
 * wraps the intent in a PendingIntent and builds a high-priority, auto-cancelling notification. It
 * adds a word-wrapped expanded view on API 16 and later and posts the notification under a random
 * id.
 */
package com.brinevo.eczane.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.brinevo.eczane.MainActivity;
import com.brinevo.eczane.R;

import java.util.Map;
import java.util.Random;

public class IMCGcmListenerService extends FirebaseMessagingService {

    //region Properties

    private static final String TAG = IMCGcmListenerService.class.getSimpleName();

    //endregion

    //region Override Methods

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        //take body data ...
        Map<String, String> dataMap = remoteMessage.getData();

        if (dataMap != null) {
            // A WebLink key yields a browser intent and an SMS key with a Number key yields an SMS
            // draft. Anything else, or a null value, gives null.
            Intent targetIntent = IntentFactory.fromDataMap(dataMap);
            if (targetIntent == null) {
                // If MainActivity is already in the task, the activities above it are closed.
                targetIntent = createMainIntent();
            }

            //if notification title and text also exist we may create notification
            if (targetIntent != null && dataMap.containsKey("NotificationTitle") && dataMap.containsKey("NotificationText")) {

                String pushMessageTitle = dataMap.get("NotificationTitle");
                String pushMessageText = dataMap.get("NotificationText");

                // Without both a title and a text, nothing is posted, even when a link or SMS
                // intent was built.
                if (pushMessageTitle != null && pushMessageText != null) {
                    showNotification(pushMessageTitle, pushMessageText, targetIntent);
                }
            }
        }
    }

    //endregion

    //region Private Methods

    private Intent createMainIntent() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return mainIntent;
    }

    private void showNotification(String title, String messageBody, Intent targetIntent) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A random request code keeps the PendingIntents of different messages apart. If two codes
        // collide, FLAG_UPDATE_CURRENT replaces the older intent's extras.
        int reqCode = new Random().nextInt(543254);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, reqCode, targetIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this).setSmallIcon(getNotificationIcon()).setColor(ContextCompat.getColor(this, R.color.colorPrimary)).setContentTitle(title).
                        setSound(notificationSound).
                        setAutoCancel(true).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setPriority(NotificationCompat.PRIORITY_HIGH).setContentText(messageBody);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Expanded style: the message is split into lines of about 40 characters
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            final String[] parts = messageBody.split(" ");

            String text = "";
            for (int i = 0; i < parts.length; i++) {
                // A word is added only if the line stays at most 40 characters before its trailing
                // space. With a text length of 36, a 4-letter word fits and a 5-letter word starts
                // a new line. A first word longer than 40 characters adds an empty line first.
                if (text.length() <= 40 - parts[i].length()) {
                    text += parts[i] + " ";
                } else {
                    style.addLine(text);
                    text = parts[i] + " ";
                }
            }
            // Flushes the final line, which the loop itself never adds.
            style.addLine(text);
            style.setBigContentTitle(title);
            builder.setStyle(style);
        }

        // Will display the notification in the notification bar
        builder.setContentIntent(pendingIntent);
        // A random id per notification makes a new message appear alongside earlier ones instead
        // of replacing them.
        manager.notify((int) Math.ceil(Math.random() * Integer.MAX_VALUE), builder.build());
    }

    private int getNotificationIcon() {
        // API 21 and later use not_icon; older versions use app_icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);

        return useWhiteIcon ? R.drawable.not_icon : R.drawable.app_icon;
    }

    //endregion
}
