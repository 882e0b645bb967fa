/*
 * Backs a RecyclerView of reviews, one row per Review, showing the student's avatar, name and
 * review text. Rows come from item_evaluation with its upper divider, spacing and origin line
 * hidden. The constructor's list is held directly. setReviews swaps it and addReviews appends into
 * it, and each triggers a full refresh.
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
import com.syvevan.talkie.model.Review;

import java.util.List;

public class ReviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Review> reviews;

    /**
     * The list must be non-null, because getItemCount calls size on it as soon as the RecyclerView
     * asks.
     */
    public ReviewAdapter(List<Review> reviews) {
        this.reviews = reviews;
    }

    @Override
    public int getItemCount() {
        return reviews.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ReviewViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Looks up the review by the holder's adapter position rather than the position argument.
        Review review = reviews.get(holder.getAdapterPosition());
        ReviewViewHolder reviewViewHolder = (ReviewViewHolder) holder;
        reviewViewHolder.bind(review);
    }

    private class ReviewViewHolder extends RecyclerView.ViewHolder {

        ImageView avatarView;
        TextView userNameView;
        TextView userFromView;
        TextView detailView;

        ReviewViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_evaluation, parent, false));
            avatarView = (ImageView) itemView.findViewById(R.id.ivAvatar);
            userNameView = (TextView) itemView.findViewById(R.id.tvUserName);
            userFromView = (TextView) itemView.findViewById(R.id.tvUserFrom);
            detailView = (TextView) itemView.findViewById(R.id.tvDetail);
            // These parts of the shared item layout are hidden once when the holder is created,
            // because bind never changes them.
            itemView.findViewById(R.id.upper_divider_evaluation).setVisibility(View.GONE);
            itemView.findViewById(R.id.space_evaluation).setVisibility(View.GONE);
        }

        void bind(Review review) {
            userFromView.setVisibility(View.GONE);
            // Picasso shows the default avatar while loading and when the load fails, then fits
            // and center-crops the image to the view.
            Picasso.with(avatarView.getContext())
                    .load(review.student_avatar).placeholder(R.drawable.ic_default_avatar)
                    .error(R.drawable.ic_default_avatar).fit().centerCrop()
                    .into(avatarView);
            userNameView.setText(review.student_name);
            detailView.setText(review.detail);
        }

    }

    /**
     * A null list keeps the current reviews but still redraws every row.
     */
    public void setReviews(List<Review> reviews) {
        if (reviews != null) {
            this.reviews = reviews;
        }
        notifyDataSetChanged();
    }

    /**
     * Appends into the held list itself, so that list must support addAll. A null argument only
     * triggers a redraw.
     */
    public void addReviews(List<Review> reviews) {
        if (reviews != null) {
            this.reviews.addAll(reviews);
        }
        notifyDataSetChanged();
    }
}
