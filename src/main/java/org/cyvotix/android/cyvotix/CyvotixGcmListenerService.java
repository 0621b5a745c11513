package org.cyvotix.android.cyvotix;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.Iterator;

import org.cyvotix.android.cyvotix.gcm.GcmMessage;
import org.cyvotix.android.cyvotix.logging.L;

/**
 * GCM push data message listener specific to app.  This service's
 * onMessageReceived is called when GCM push data message are received by
 * the app.  The message is parsed into a GcmMessage Object and then passed
 * off to the appropriate handler.
 */
public class CyvotixGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {

        // Logs only the key names, not their values, so each payload's shape can be checked
        // without writing message contents to the log.
        Iterator<String> i = data.keySet().iterator();
        while (i.hasNext()) {
            L.log("gcm message has key: %s", i.next());
        }

        // Create a new GcmMessage from the obtained data message
        GcmMessage gcmMessage = new GcmMessage(data.getString("endpoint_url"),
                data.getString("id"),
                data.getString("title"),
                data.getString("message"),
                data.getString("collapse_key"));

        // Logging after construction shows the normalized fields, with absent keys already turned
        // into empty strings.
        L.log("gcm message: %s", App.GSON.toJson(gcmMessage));

        // Notify the app controller that the message has been received
        if (gcmMessage.getCollapseKey().equals("project")
                || gcmMessage.getCollapseKey().equals("protocol")
                || gcmMessage.getCollapseKey().equals("macro"))
            ((App)getApplicationContext()).onGcmMessageReceived(gcmMessage);

        // The super call comes last, so the app sees the message before the base class handles it.
        super.onMessageReceived(from, data);
    }
}
