package org.cyvotix.android.cyvotix.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import org.cyvotix.android.cyvotix.App;
import org.cyvotix.android.cyvotix.R;
import org.cyvotix.android.cyvotix.logging.L;

/**
 * Intent service to fetch Cyvotix's Google Cloud Messaging Token.
 * It hands the obtained token to the app and subscribes it to a number
 * of GCM topics to which Cyvotix listens to for push notifications.
 */
public class CyvotixRegistrationService extends IntentService {

    /**
     * Each entry is subscribed as "/topics/" plus its name, so "global" becomes "/topics/global".
     */
    private static final String[] TOPICS = {"global"};

    public CyvotixRegistrationService() {
        super("CyvotixRegistrationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // get the GCM Registration Token for Cyvotix
            InstanceID instanceID = InstanceID.getInstance(this);
            // The sender ID comes from resources with the "GCM" scope; a different sender ID would
            // give a token that this sender's pushes cannot reach.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    "GCM", null);
            L.log("GCM Registration Token: %s", token);

            // The app gets the token before subscribing, so a subscription failure still leaves
            // the app with the new token.
            sendRegistrationToServer(token);

            // subscribe to Cyvotix topics so that it can be notified of new data via
            // push notifications.
            subscribeTopics(token);

        } catch (Exception e) {
            // Any failure is caught and only logged, so the service never retries; a later token
            // refresh starts it again.
            e.printStackTrace();
            L.log("Failed to complete token refresh, %s", e.getMessage());
        }
    }

    /**
     * Passes the token on to the app. This is implemented in App.Java.
     *
     * @param token The GCM registration token.
     */
    private void sendRegistrationToServer(String token) {
        ((App) getApplicationContext()).onGcmTokenReceived(token);
    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        // Topics are subscribed one at a time; an IOException on one topic skips the rest.
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
