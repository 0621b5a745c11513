package org.cyvotix.android.cyvotix.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.cyvotix.android.cyvotix.R;
import org.cyvotix.android.cyvotix.model.StoredNotification;

/**
 * Rows of stored notifications: title, body and time; unread rows are shown in bold.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {

    private final Context mContext;
    private final OnNotificationInteractionListener mListener;
    private final List<StoredNotification> mNotifications = new ArrayList<>();

    public NotificationAdapter(Context context, OnNotificationInteractionListener listener) {
        mContext = context;
        mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.notification_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        StoredNotification notification = mNotifications.get(position);
        holder.mTvTitle.setText(notification.getTitle());
        holder.mTvTitle.setTypeface(null, notification.isRead() ? Typeface.NORMAL : Typeface.BOLD);
        holder.mTvBody.setText(notification.getBody());
        holder.mTvDate.setText(DateFormat.format("yyyy-MM-dd HH:mm", notification.getDbTimestamp()));
    }

    @Override
    public int getItemCount() {
        return mNotifications.size();
    }

    public void setNotifications(List<StoredNotification> notifications) {
        mNotifications.clear();
        if (notifications != null) {
            mNotifications.addAll(notifications);
        }
        notifyDataSetChanged();
    }

    public void removeNotification(int position) {
        if (position < 0 || position >= mNotifications.size()) {
            return;
        }
        mNotifications.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, mNotifications.size() - position);
    }

    public interface OnNotificationInteractionListener {
        void onNotificationClicked(StoredNotification notification, int position);

        void onDeleteClicked(StoredNotification notification, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView mTvTitle;
        private final TextView mTvBody;
        private final TextView mTvDate;

        public ViewHolder(View view) {
            super(view);
            mTvTitle = view.findViewById(R.id.tv_notification_title);
            mTvBody = view.findViewById(R.id.tv_notification_body);
            mTvDate = view.findViewById(R.id.tv_notification_date);
            view.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    mListener.onNotificationClicked(mNotifications.get(position), position);
                }
            });
            view.findViewById(R.id.bt_notification_delete).setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    mListener.onDeleteClicked(mNotifications.get(position), position);
                }
            });
        }
    }
}
