/*
 * Robolectric tests that push messages through a simulated push service and check how the app
 * stores, lists and shows them. Each test starts a fresh Host in its own temporary folder and
 * sends messages with host.push. It then either opens the Notifications screen through the drawer
 * or inspects the system notification manager and the simulated server. The two static helpers are
 * shared by the list tests: openNotifications must run before rowTitle, since rowTitle reads views
 * the opened list has laid out.
 */
package org.cyvotix.android.cyvotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.cyvotix.android.cyvotix.host.Host;
import org.cyvotix.android.cyvotix.model.StoredNotification;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Push messages through MyFirebaseMessagingService, the notification store and the Notifications screen. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

    /**
     * A new root directory for each test, handed to Host.start, so stored notifications and server
     * state never carry over from one test to the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Opens the screen through the drawer menu item, as a user would, and waits 600 ms before the
     * lookup so the list view exists by the time it is found.
     */
    static RecyclerView openNotifications(Host host) throws Exception {
        ((NavigationView) host.activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_notifications, 0);
        host.waitFor(600);
        return host.activity.findViewById(R.id.recyclerViewNotifications);
    }

    /**
     * getChildAt indexes only child views currently attached to the list, so row means a visible
     * row; this holds for the short lists these tests build.
     */
    static String rowTitle(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tv_notification_title)).getText().toString();
    }

    @Test
    public void messagesWithTitleAndBodyAreStoredAndListedNewestFirst() throws Exception {
        Host host = Host.start(folder.getRoot(), false);
        host.push("Rain", "Field trip moved", null, null);
        // A message with a title and no body is expected to be left out: three pushes give two
        // rows.
        host.push("Title only", null, null, null);
        host.push("New project", "Join the bean trial", "https://server.example/projects/2", "project");
        RecyclerView list = openNotifications(host);
        assertEquals(2, list.getAdapter().getItemCount());
        // Newest first: the third push is row 0 and the first is row 1; the untitled-body push in
        // between is absent.
        assertEquals("New project", rowTitle(list, 0));
        assertEquals("Rain", rowTitle(list, 1));
    }

    @Test
    public void tapMarksReadAndOpensTheUrlDeleteRemovesAndNewMessagesReload() throws Exception {
        Host host = Host.start(folder.getRoot(), false);
        host.push("New project", "Join the bean trial", "https://server.example/projects/2", "project");
        RecyclerView list = openNotifications(host);
        // The result is discarded, so the first entry of the later call is expected to be the
        // intent the tap starts.
        host.startedActivities();
        list.getChildAt(0).performClick();
        host.waitFor(300);
        List<Intent> started = host.startedActivities();
        assertEquals("https://server.example/projects/2", started.get(0).getDataString());
        // This is the only stored notification at this point, so index 0 is the one just tapped.
        StoredNotification stored = App.getNotificationStore().getAllStoredNotifications().get(0);
        assertTrue(stored.isRead());

        host.push("Rain", "Field trip moved", null, null);
        // The push arrives while the screen is open, and the adapter count changes without
        // reopening it.
        assertEquals("the open screen reloads", 2, list.getAdapter().getItemCount());
        // With newest first, row 1 is the older "New project" entry, so its delete button is the
        // one tapped.
        list.getChildAt(1).findViewById(R.id.bt_notification_delete).performClick();
        host.waitFor(300);
        assertEquals(1, list.getAdapter().getItemCount());
        // The deletion must reach the store as well as the adapter.
        assertEquals(1, App.getNotificationStore().getAllStoredNotifications().size());
    }

    @Test
    public void inTheBackgroundANotificationOpensTheScreenInTheForegroundTheAppShowsIt() throws Exception {
        Host host = Host.start(folder.getRoot(), false);
        host.push("Rain", "Field trip moved", null, null);
        host.waitFor(1000);
        // In the foreground the message is shown inside the app as "title: body", and no system
        // notification is posted.
        assertTrue(host.shown(), host.shown().contains("Rain: Field trip moved"));
        NotificationManager manager = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        // From here the app counts as in the background, so the next push must post a system
        // notification instead.
        host.background(true);
        host.push("Frost", "Cover the seedlings", null, null);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        // Tapping that notification must bring the app to the Notifications screen with its list
        // visible.
        host.tapNotification();
        assertEquals("Notifications", host.activity.getTitle().toString());
        assertTrue(host.view("recyclerViewNotifications").isShown());
    }

    @Test
    public void aLoggedInDeviceIsRegisteredAndLogoutDeregistersIt() throws Exception {
        // Logging in is expected to register the device, which shows up both in the request log
        // and in the stored server state.
        Host host = AccountsAndProjectsTest.loggedIn(folder.getRoot());
        String log = host.serverLog();
        assertTrue(log, log.contains("POST /api/v3/register_devices.json"));
        assertTrue(AccountsAndProjectsTest.serverState(folder.getRoot()).contains("device_token"));
        // the push service refreshes the token: the server gets the new one
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("refreshed-token");
        // Waits for the refreshed token to reach the simulated server before its state is read.
        host.waitFor(1500);
        // The quotes around the token check that the server stored it as a JSON string value.
        assertTrue(AccountsAndProjectsTest.serverState(folder.getRoot()).contains("\"refreshed-token\""));
        ((MainActivity) host.activity).logout();
        host.waitFor(1500);
        assertTrue(host.serverLog().contains("DELETE /api/v3/deregister.json"));
        // After logout the device_token entry must be gone from the server state, not just the
        // request logged.
        assertFalse(AccountsAndProjectsTest.serverState(folder.getRoot()).contains("device_token"));
    }
}
