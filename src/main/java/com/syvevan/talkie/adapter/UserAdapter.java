/*
 * Shows users as rows with an avatar and a name, and passes a tapped row's user to an optional
 * listener. The list starts empty, and setUsers swaps in a new list and redraws.
 */
package com.syvevan.talkie.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.syvevan.talkie.R;
import com.syvevan.talkie.model.User;

import java.util.ArrayList;
import java.util.List;

public class UserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts empty, so the item count is zero until setUsers is called.
     */
    private List<User> users = new ArrayList<>();

    public interface OnUserClickListener {
        void onUserClick(User user);
    }

    /**
     * While this is null, taps on rows are ignored.
     */
    private OnUserClickListener listener;

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new UserViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        User user = users.get(holder.getAdapterPosition());
        UserViewHolder userViewHolder = (UserViewHolder) holder;
        userViewHolder.bind(user);
    }

    private class UserViewHolder extends RecyclerView.ViewHolder {

        ImageView avatarView;
        TextView nameView;

        UserViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user, parent, false));
            avatarView = (ImageView) itemView.findViewById(R.id.ivAvatar);
            nameView = (TextView) itemView.findViewById(R.id.tvName);
        }

        void bind(final User user) {
            // Rebound on each bind, so a recycled row reports the user it currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onUserClick(user);
                    }
                }
            });
            // Picasso shows the default avatar while loading and on failure. fit scales the image
            // to the view without the center crop that review rows use.
            Picasso.with(avatarView.getContext())
                    .load(user.avatar).placeholder(R.drawable.ic_default_avatar).error(R.drawable.ic_default_avatar).fit()
                    .into(avatarView);
            nameView.setText(user.name);
        }

    }

    /**
     * Keeps the given list itself rather than a copy. A null argument keeps the current users but
     * still redraws.
     */
    public void setUsers(List<User> users) {
        if (users != null) {
            this.users = users;
        }
        notifyDataSetChanged();
    }
}
