/*
 * Receives push messages and token refreshes from Firebase Cloud Messaging. Each incoming message
 * is reduced to a title, a body and an optional url, user id and category. It is saved through
 * App's notification store and then delivered in one of two ways: handed to the running UI by
 * local broadcast when App reports the app in the foreground, or posted as a system notification
 * that opens SplashActivity. A successful save announces itself with a separate broadcast. A new
 * token is passed on to the LoginRegistry, followed by a subscription to the "global" topic.
 */
package org.cyvotix.android.cyvotix;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.cyvotix.android.cyvotix.model.NotificationItem;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Action strings for the local broadcasts sent here, plus the extra that tells the launched
     * activity what to do; listeners have to use these same values.
     */
    public static final String ACTION_IN_APP_NOTIFICATION = "org.cyvotix.android.cyvotix.IN_APP_NOTIFICATION";
    public static final String ACTION_NEW_NOTIFICATION_SAVED = "org.cyvotix.android.cyvotix.NEW_NOTIFICATION_SAVED";
    public static final String ACTION_SHOW_NOTIFICATIONS_SCREEN = "org.cyvotix.android.cyvotix.SHOW_NOTIFICATIONS_SCREEN";
    public static final String KEY_ACTUAL_ACTION = "org.cyvotix.android.cyvotix.ACTUAL_ACTION";

    /**
     * Keys shared by the incoming data payload and the outgoing intent extras, so each field keeps
     * one name from the server message to the receiver.
     */
    public static final String KEY_TITLE = "title";
    public static final String KEY_BODY = "body";
    public static final String KEY_URL = "url";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_CATEGORY = "category";
    public static final String KEY_IMAGE_URL = "image_url";


    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Log.d(TAG, "Message ID: " + remoteMessage.getMessageId());

        // These stay null unless a payload supplies them; url, user id and category can only come
        // from the data payload.
        String title = null;
        String body = null;
        String msgUrl = null;
        String msgUserId = null;
        String msgCategory = null;

        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            Log.d(TAG, "Message data payload: " + data);
            title = data.get(KEY_TITLE);
            body = data.get(KEY_BODY);
            msgUrl = data.get(KEY_URL);
            msgUserId = data.get(KEY_USER_ID);
            msgCategory = data.get(KEY_CATEGORY);
        }

        // The notification block only fills gaps, so data values win. Example: data with title "A"
        // and no body, plus a notification with title "B" and body "C", yields title "A" and body
        // "C".
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Object Title: " + remoteMessage.getNotification().getTitle());
            Log.d(TAG, "Message Notification Object Body: " + remoteMessage.getNotification().getBody());
            if (title == null) title = remoteMessage.getNotification().getTitle();
            if (body == null) body = remoteMessage.getNotification().getBody();
        }

        // Both title and body are required; a message missing either is logged and dropped without
        // being stored or shown.
        if (title != null && body != null) {
            NotificationItem notification = new NotificationItem(title, body, msgUrl, msgUserId, msgCategory);
            long currentTime = System.currentTimeMillis();
            // Stored with the receive time and a false flag. A result of -1 means the insert
            // failed: no saved broadcast goes out, but the message is still displayed below.
            long dbId = App.getNotificationStore().addNotification(currentTime, false, notification);
            if (dbId != -1) {
                Log.i(TAG, "Notification saved to DB. Title: '" + title + "', DB ID: " + dbId);
                Intent broadcastIntent = new Intent(ACTION_NEW_NOTIFICATION_SAVED);
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
            } else {
                Log.e(TAG, "Failed to save notification to DB. Title: '" + title + "'");
            }

            // Foreground delivery skips the system tray. Optional extras are added only when
            // non-null, so receivers see absent keys rather than null values.
            if (App.isAppInForeground()) {
                Log.d(TAG, "App is in foreground. Sending local broadcast for in-app notification display.");
                Intent intent = new Intent(ACTION_IN_APP_NOTIFICATION);
                intent.putExtra(KEY_TITLE, title);
                intent.putExtra(KEY_BODY, body);
                if (msgUrl != null) intent.putExtra(KEY_URL, msgUrl);
                if (msgUserId != null) intent.putExtra(KEY_USER_ID, msgUserId);
                if (msgCategory != null) intent.putExtra(KEY_CATEGORY, msgCategory);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else {
                Log.d(TAG, "App is in background. Preparing to send system notification.");
                sendNotification(title, body, msgUrl, msgUserId, msgCategory);
            }

        } else {
            Log.w(TAG, "No title or body found in FCM message. Notification not saved and not shown.");
        }
    }

    /**
     * Runs on each token refresh. The token goes to the login registry first, then the topic
     * subscription is requested and its outcome is only logged.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed FCM token received");
        sendRegistrationToServer(token);
        FirebaseMessaging.getInstance().subscribeToTopic("global")
                .addOnCompleteListener(task -> {
                    String msg = !task.isSuccessful() ? "Subscription to global topic failed" : "Subscribed to global topic";
                    Log.d(TAG, msg);
                });
    }

    /**
     * Casts the application context to App, so the application class must be App or the cast
     * throws. When the registry is missing, the token is logged as undeliverable and dropped.
     */
    private void sendRegistrationToServer(String token) {
        App appInstance = (App) getApplicationContext();
        if (appInstance != null) {
            LoginRegistry loginRegistry = appInstance.getLoginRegistry();
            if (loginRegistry != null) {
                Log.d(TAG, "Passing FCM token to LoginRegistry");
                loginRegistry.onGcmTokenReceived(token);
            } else {
                Log.e(TAG, "LoginRegistry is null. Cannot send token to server.");
            }
        } else {
            Log.e(TAG, "App instance is null. Cannot send token to server.");
        }
    }

    /**
     * Builds a tap target that launches SplashActivity with KEY_ACTUAL_ACTION set to the
     * show-notifications action, carrying the message fields as extras. Unlike the foreground
     * broadcast, empty strings are left out here as well as nulls.
     */
    private void sendNotification(String title, String body, String msgUrl, String msgUserId, String msgCategory) {
        Intent intent = new Intent(this, SplashActivity.class);
        // If SplashActivity is already in the task, activities above it are cleared and the
        // existing instance receives this intent instead of a new one being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.putExtra(KEY_ACTUAL_ACTION, ACTION_SHOW_NOTIFICATIONS_SCREEN);

        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_BODY, body);
        if (msgUrl != null && !msgUrl.isEmpty()) intent.putExtra(KEY_URL, msgUrl);
        if (msgUserId != null && !msgUserId.isEmpty()) intent.putExtra(KEY_USER_ID, msgUserId);
        if (msgCategory != null && !msgCategory.isEmpty()) intent.putExtra(KEY_CATEGORY, msgCategory);

        // The request code comes from the current time, so it usually differs between
        // notifications. That keeps FLAG_UPDATE_CURRENT from overwriting the extras of an earlier
        // notification still in the tray. FLAG_IMMUTABLE is required for PendingIntents on Android
        // 12 and later.
        int requestCode = (int) System.currentTimeMillis() + 1001;
        int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode /* Request code */, intent, pendingIntentFlags);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(body));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android 8.0, and re-registering the same channel ID does not
        // create a duplicate, so this runs before every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.default_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // The notification ID is also taken from the current time, so notifications posted at
        // different milliseconds stack in the tray instead of replacing each other.
        notificationManager.notify((int) System.currentTimeMillis() /* ID of notification */, notificationBuilder.build());
        Log.d(TAG, "Notification sent to SplashActivity with actual action extra: " + ACTION_SHOW_NOTIFICATIONS_SCREEN);
    }
}
