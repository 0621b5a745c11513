package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.util.UUID;

/**
 * Stand-in for Firebase's messaging service (not served by the registries). Like the real one it
 * issues a registration token through onNewToken on its first start; messages are delivered to
 * onMessageReceived by the host that plays the push service.
 */
public abstract class FirebaseMessagingService extends Service {

    private static final String PREFS = "firebase_messaging";
    private static final String KEY_TOKEN = "token";

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (!preferences.contains(KEY_TOKEN)) {
            String token = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_TOKEN, token).commit();
            onNewToken(token);
        }
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
