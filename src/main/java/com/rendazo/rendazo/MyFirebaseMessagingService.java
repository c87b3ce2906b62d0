package com.rendazo.rendazo;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // There are two types of messages data messages and notification messages. Data messages are handled
        // here in onMessageReceived whether the app is in the foreground or background. Data messages are the type
        // traditionally used with GCM. Notification messages are only received here in onMessageReceived when the app
        // is in the foreground. When the app is in the background an automatically generated notification is displayed.
        // When the user taps on the notification they are returned to the app. Messages containing both notification
        // and data payloads are treated as notification messages. The Firebase console always sends notification
        // messages.
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        boolean ir = false;
        boolean ic = false;
        boolean rr = false;

        String range = "";
        String store = "";
        String partNum = "";
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            String dat = remoteMessage.getData().toString();
            Log.d(TAG, "Message data payload: " + dat);

            if ( dat.startsWith("{ir")) {  // in range notification
                ir = true;
                dat = dat.substring(3);
                dat = dat.substring(dat.indexOf("=")+1, dat.length()-1);
                range = dat.substring(0, dat.indexOf(":"));
                store = dat.substring(dat.indexOf(":")+1, dat.lastIndexOf(":"));
                partNum = dat.substring(dat.lastIndexOf(":")+1);
            } else if ( dat.startsWith("{ic")) {
                ic = true;

                dat = dat.substring(3);
                dat = dat.substring(dat.indexOf("=")+1, dat.length()-1);
                range = dat.substring(0, dat.indexOf(":"));
                store = dat.substring(dat.indexOf(":")+1, dat.lastIndexOf(":"));
                partNum = dat.substring(dat.lastIndexOf(":")+1);
            } else if ( dat.startsWith("{rr")) {
                rr = true;

                dat = dat.substring(3);
                range = dat.substring(0, dat.length()-1);
            }
        }

        if (rr) {

            // run code on main thread
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    if (Options.currentActivity == null) {
                        return;
                    }
                    Activity activity = Options.currentActivity.get();
                    if (activity == null || activity.getClass() != ComponentsActivity.class) {
                        return;
                    }

                    ComponentsActivity componentsActivity = (ComponentsActivity)activity;
                    componentsActivity.topicRefreshed();
                }
            };
            mainHandler.post(myRunnable);


        }

        if ((ic || ir) && remoteMessage.getNotification() != null ) {

            String body = remoteMessage.getNotification().getBody();
            Log.d(TAG, "Message Notification Body: " + body);

            String subject = "Product Availability Notification";

            body += "\n\nDo you want to see it?";

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(subject)
                            .setContentText(body);
            Intent notificationIntent = new Intent(this, MainActivity.class);

            if (ir) {
                notificationIntent = new Intent(this, ComponentActivity.class);
                notificationIntent.putExtra("kind", "-");
                notificationIntent.putExtra("kindShort", "-");
                notificationIntent.putExtra("range", range);
                notificationIntent.putExtra("rangeShort", Options.rangeToShort(range));
                notificationIntent.putExtra("store", store);
                notificationIntent.putExtra("partNum", partNum);
            }

            if (ic) {
                notificationIntent = new Intent(this, ComponentActivity.class);
                notificationIntent.putExtra("kind", "-");
                notificationIntent.putExtra("kindShort", "-");
                notificationIntent.putExtra("range", range);
                notificationIntent.putExtra("rangeShort", Options.rangeToShort(range));
                notificationIntent.putExtra("store", store);
                notificationIntent.putExtra("partNum", partNum);
            }

            PendingIntent contentIntent =
                    PendingIntent.getActivity(this, 0, notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);
            builder.setAutoCancel(true);

            // LED color
            builder.setLights(Color.BLUE, 500, 500);

            // Vibration
            builder.setVibrate(new long[] { 50, 50, 50, 50, 50, 50, 50, 50, 500, 500, 500, 500, 500, 500, 500, 500, 500 });

            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            // Moves the expanded layout object into the notification object.
            builder.setStyle(style);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(1, builder.build());
        }
    }

    public static void subscribeToRange(String range) {
        String topic = Options.rangeToTopic(range);
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    public static void unsubscribeFromRange(String range) {
        String topic = Options.rangeToTopic(range);
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }

    public static void subscribeToSupply(String range, String store, String partNum) {
        String topic = Options.supplyToTopic(range, store, partNum);
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    public static void unsubscribeFromSupply(String range, String store, String partNum) {
        String topic = Options.supplyToTopic(range, store, partNum);
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }
}
