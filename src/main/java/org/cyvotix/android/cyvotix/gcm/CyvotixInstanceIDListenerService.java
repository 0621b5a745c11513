package org.cyvotix.android.cyvotix.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Service that listens for GCM refresh tokens. When a GCM token is refreshed,
 * this service attempts to fetch the new GCM Registration Token.
 */
public class CyvotixInstanceIDListenerService extends InstanceIDListenerService {
    /**
     * Refreshing only starts the registration service, so the token fetch and topic subscription
     * happen off the main thread.
     */
    @Override
    public void onTokenRefresh() {
        startService(new Intent(this, CyvotixRegistrationService.class));
    }
}
