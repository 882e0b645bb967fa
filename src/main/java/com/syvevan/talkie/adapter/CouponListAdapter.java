/*
 * Lists the user's coupons, each row showing its value as a yuan amount with a label. setCoupons
 * replaces the whole list and redraws every row, and rows are read by adapter position.
 */
package com.syvevan.talkie.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvevan.talkie.R;
import com.syvevan.talkie.model.Coupon;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's coupons, one amount per row.
 */
public class CouponListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts empty so the list can be drawn before setCoupons is called.
     */
    private List<Coupon> coupons = new ArrayList<>();

    @Override
    public int getItemCount() {
        return coupons.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CouponViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((CouponViewHolder) holder).bind(coupons.get(holder.getAdapterPosition()));
    }

    /**
     * Keeps the caller's list itself, so later changes to that list appear after the next redraw.
     */
    public void setCoupons(List<Coupon> coupons) {
        // A null list keeps the current coupons but still refreshes the rows.
        if (coupons != null) {
            this.coupons = coupons;
        }
        notifyDataSetChanged();
    }

    private class CouponViewHolder extends RecyclerView.ViewHolder {

        TextView valueView;

        CouponViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_string, parent, false));
            valueView = (TextView) itemView.findViewById(R.id.tv);
        }

        void bind(Coupon coupon) {
            // A value of 20, for example, shows "¥20 优惠券"; the value is printed as string
            // concatenation renders it.
            valueView.setText("¥" + coupon.value + " 优惠券");
        }
    }
}
