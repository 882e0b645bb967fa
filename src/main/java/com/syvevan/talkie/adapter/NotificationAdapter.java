/*
 * Lists Notification items with their title, detail and formatted creation time, and marks each
 * one as read in the default SharedPreferences when its row is bound. bind() reads the stored set
 * of read ids, adds this notification's id as a string and writes the set back, so any row the
 * RecyclerView binds counts as read, whether or not it was tapped. Taps go to the optional
 * OnNotificationClickListener. setNotifications and addNotifications replace or extend the list
 * and redraw every row.
 */
package com.syvevan.talkie.adapter;

import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvevan.talkie.R;
import com.syvevan.talkie.model.Notification;
import com.syvevan.talkie.net.DateUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Notification> notifications = new ArrayList<>();

    private OnNotificationClickListener listener;

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NotificationViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((NotificationViewHolder) holder).bind(notifications.get(holder.getAdapterPosition()));
    }

    public NotificationAdapter() {
    }

    public void setOnNotificationClickListener(OnNotificationClickListener l) {
        this.listener = l;
    }

    /**
     * Keeps the caller's list object; a null argument keeps the current list and only refreshes.
     */
    public void setNotifications(List<Notification> list) {
        if (list != null) {
            this.notifications = list;
        }
        notifyDataSetChanged();
    }

    public void addNotifications(List<Notification> list) {
        if (list != null) {
            this.notifications.addAll(list);
        }
        notifyDataSetChanged();
    }

    public interface OnNotificationClickListener {
        void onNotificationClick(Notification notification);
    }

    private class NotificationViewHolder extends RecyclerView.ViewHolder {

        TextView titleText;
        TextView detailText;
        TextView timeText;

        NotificationViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false));
            titleText = (TextView) this.itemView.findViewById(R.id.tvTitle);
            detailText = (TextView) this.itemView.findViewById(R.id.tvDetail);
            timeText = (TextView) this.itemView.findViewById(R.id.tvTime);
        }

        void bind(final Notification notification) {
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onNotificationClick(notification);
                    }
                }
            });

            titleText.setText(notification.getTitle());
            detailText.setText(notification.getDetail());
            // create_time is parsed with Long.parseLong before formatting, so it must hold a
            // decimal integer.
            timeText.setText(DateUtils.formatDisplayTime(Long.parseLong(notification.create_time)));

            // Remember this notification as read; copy the set so the change is persisted.
            Set<String> readIds = new HashSet<String>(PreferenceManager.getDefaultSharedPreferences(this.itemView.getContext()).getStringSet("notification_id_readed", new HashSet<String>()));
            // Concatenating with an empty string turns the id into its string form. Because it is
            // a set, rebinding the same row adds no duplicate.
            readIds.add(notification.id + "");

            // apply() saves in the background under the same key that was read above; if the keys
            // differed, the read set would never grow.
            PreferenceManager.getDefaultSharedPreferences(this.itemView.getContext()).edit().putStringSet("notification_id_readed", readIds).apply();
        }

    }

}
