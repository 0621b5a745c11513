/*
 * Shows stored notifications in a RecyclerView and swaps to an empty-state text when the list is
 * null or empty. Each time the screen is entered, it registers a local broadcast receiver and
 * loads the full list from the App's notification store. The receiver reloads the whole list on
 * each new-notification broadcast until onExitScreen unregisters it. A click marks an unread item
 * read in the store before updating the row and opening its URL. A delete removes the store row
 * first and the adapter item second. Views are looked up once in the constructor, and later uses
 * check them for null.
 */
package org.cyvotix.android.cyvotix.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.cyvotix.android.cyvotix.App;
import org.cyvotix.android.cyvotix.MainActivity;
import org.cyvotix.android.cyvotix.MyFirebaseMessagingService;
import org.cyvotix.android.cyvotix.R;
import org.cyvotix.android.cyvotix.adapters.NotificationAdapter;
import org.cyvotix.android.cyvotix.model.StoredNotification;

public class NotificationsScreen extends BaseScreen implements NotificationAdapter.OnNotificationInteractionListener {

    private static final String TAG = "NotificationsScreen";

    private RecyclerView recyclerViewNotifications;
    private NotificationAdapter notificationAdapter;
    private TextView textViewNoNotifications;

    /**
     * Reacts only to the new-notification action; because it is registered through
     * LocalBroadcastManager, only in-process broadcasts reach it.
     */
    private BroadcastReceiver newNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (MyFirebaseMessagingService.ACTION_NEW_NOTIFICATION_SAVED.equals(intent.getAction())) {
                Log.d(TAG, "Received new notification broadcast. Reloading notifications.");
                // Guards against a broadcast arriving when the constructor failed to build the
                // adapter.
                if (notificationAdapter != null && mMainActivity != null) {
                    loadNotifications();
                } else {
                    Log.w(TAG, "Receiver invoked but adapter or activity is null. Not reloading.");
                }
            }
        }
    };

    public NotificationsScreen(App application, MainActivity mainActivity) {
        super(application, mainActivity, Screen.NOTIFICATIONS);

        try {
            // Looked up on the activity rather than on mView, so these views must already be in
            // the activity's layout when the screen is constructed; a missing view leaves its
            // field null.
            this.recyclerViewNotifications = mMainActivity.findViewById(R.id.recyclerViewNotifications);
            this.textViewNoNotifications = mMainActivity.findViewById(R.id.textViewNoNotifications);

            if (this.recyclerViewNotifications != null) {
                this.recyclerViewNotifications.setLayoutManager(new LinearLayoutManager(mMainActivity));
                this.notificationAdapter = new NotificationAdapter(mMainActivity, this);
                this.recyclerViewNotifications.setAdapter(notificationAdapter);
            } else {
                Log.e(TAG, "RecyclerView R.id.recyclerViewNotifications not found in constructor.");
            }
            if (textViewNoNotifications == null) {
                Log.e(TAG, "TextView R.id.textViewNoNotifications not found in constructor.");
            }

        } catch (Exception e) {
            Log.e(TAG, "Error initializing UI components in NotificationsScreen constructor", e);
        }
    }

    @Override
    public void onEnterScreen() {
        super.onEnterScreen();
        setTitle(mMainActivity.getString(R.string.title_notifications));
        Log.d(TAG, "onEnterScreen called.");
        // Paired with the unregister in onExitScreen; broadcasts sent while the screen is not
        // shown are not received.
        LocalBroadcastManager.getInstance(mMainActivity).registerReceiver(newNotificationReceiver, new IntentFilter(MyFirebaseMessagingService.ACTION_NEW_NOTIFICATION_SAVED));

        // Rebuilds the adapter when the RecyclerView exists but the adapter was not created in the
        // constructor.
        if (recyclerViewNotifications != null && notificationAdapter == null) {
            Log.w(TAG, "Adapter was null in onEnterScreen, re-initializing.");
            notificationAdapter = new NotificationAdapter(mMainActivity, this);
            recyclerViewNotifications.setAdapter(notificationAdapter);
        }

        if (notificationAdapter != null) {
            Log.d(TAG, "onEnterScreen: Loading initial notifications.");
            loadNotifications();
        } else {
            Log.e(TAG, "onEnterScreen: notificationAdapter is still null. Cannot load notifications.");
        }
    }

    /**
     * Replaces the adapter's whole list with a fresh read from the store instead of inserting only
     * the new item.
     */
    private void loadNotifications() {
        if (notificationAdapter == null) {
            Log.e(TAG, "loadNotifications called but adapter is null.");
            return;
        }
        List<StoredNotification> storedNotifications = App.getNotificationStore().getAllStoredNotifications();
        notificationAdapter.setNotifications(storedNotifications);
        // A null or empty list counts as empty; for example, 0 stored items makes the text visible
        // and hides the list.
        updateEmptyViewVisibility(storedNotifications == null || storedNotifications.isEmpty());
        Log.d(TAG, "Loaded/Refreshed " + (storedNotifications != null ? storedNotifications.size() : 0) + " notifications.");
    }

    private void updateEmptyViewVisibility(boolean isEmpty) {
        // If either view is missing, neither visibility is changed.
        if (textViewNoNotifications != null && recyclerViewNotifications != null) {
            if (isEmpty) {
                textViewNoNotifications.setVisibility(View.VISIBLE);
                recyclerViewNotifications.setVisibility(View.GONE);
            } else {
                textViewNoNotifications.setVisibility(View.GONE);
                recyclerViewNotifications.setVisibility(View.VISIBLE);
            }
        } else {
            Log.w(TAG, "updateEmptyViewVisibility: UI elements are null.");
        }
    }

    @Override
    public void onExitScreen() {
        super.onExitScreen();
        Log.d(TAG, "onExitScreen called.");
        LocalBroadcastManager.getInstance(mMainActivity).unregisterReceiver(newNotificationReceiver);
    }

    @Override
    public void onSnackActionPressed(String action) {
        super.onSnackActionPressed(action);
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    @Override
    public void onNotificationClicked(StoredNotification notification, int position) {
        Log.d(TAG, "Notification clicked: " + notification.getTitle() + " at position: " + position);
        // Already-read items skip the store. Otherwise the local model and row change only when
        // the store reports at least one updated row.
        if (!notification.isRead()) {
            int rowsAffected = App.getNotificationStore().updateReadStatus(notification.getDbId(), true);
            if (rowsAffected > 0) {
                notification.setRead(true); // Update local model
                if (notificationAdapter != null) {
                    notificationAdapter.notifyItemChanged(position); // Refresh item to show read status if applicable
                }
            } else {
                Log.w(TAG, "Failed to update read status in DB for notification ID: " + notification.getDbId());
            }
        }

        // The URL is opened even if the read update failed; a failure to start the view intent is
        // caught and shown as a toast.
        if (notification.getUrl() != null && !notification.getUrl().isEmpty()) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(notification.getUrl()));
                mMainActivity.startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "Error opening URL: " + notification.getUrl(), e);
                if (mApplication != null) { // Ensure application context is available for toasts
                    mApplication.showToast("Could not open link.");
                }
            }
        }
    }

    @Override
    public void onDeleteClicked(StoredNotification notification, int position) {
        Log.d(TAG, "Delete clicked for notification: " + notification.getTitle() + " at position: " + position);
        // Deletes by database id, while the adapter removes by the position passed in, so that
        // position must still match the adapter's list.
        int rowsDeleted = App.getNotificationStore().deleteNotification(notification.getDbId());
        if (rowsDeleted > 0) {
            Log.d(TAG, "Notification deleted from DB successfully.");
            if (notificationAdapter != null) {
                notificationAdapter.removeNotification(position); // Remove from adapter's list
                // Deleting the last item leaves a count of 0, which brings up the empty-state
                // text.
                updateEmptyViewVisibility(notificationAdapter.getItemCount() == 0); // Update empty view
            }
        } else {
            Log.w(TAG, "Notification not deleted from DB, or already deleted.");
        }
    }
}
