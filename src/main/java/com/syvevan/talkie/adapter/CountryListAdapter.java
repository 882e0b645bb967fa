/*
 * Shows one row per country, with its English name and area code, and passes the tapped country to
 * a listener. The list is replaced by setCountries or extended by addCountries, and each redraws
 * every row. The listener is read at tap time, so it may be set before or after data arrives.
 */
package com.syvevan.talkie.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvevan.talkie.R;
import com.syvevan.talkie.model.Country;

import java.util.ArrayList;
import java.util.List;

/**
 * Countries with their phone prefixes; a tap reports the country.
 */
public class CountryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts empty so the list can be drawn before setCountries is called.
     */
    private List<Country> countries = new ArrayList<>();

    public interface OnCountryClickListener {
        void onCountryClick(Country country);
    }

    /**
     * May stay null, in which case taps are ignored.
     */
    private OnCountryClickListener listener;

    @Override
    public int getItemCount() {
        return countries.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CountryViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((CountryViewHolder) holder).bind(countries.get(holder.getAdapterPosition()));
    }

    public void setOnCountryClickListener(OnCountryClickListener l) {
        this.listener = l;
    }

    /**
     * Keeps the caller's list rather than a copy, so a later addCountries appends into that same
     * list.
     */
    public void setCountries(List<Country> countries) {
        // A null list keeps the current countries but still refreshes the rows.
        if (countries != null) {
            this.countries = countries;
        }
        notifyDataSetChanged();
    }

    /**
     * Appends to whatever list setCountries stored, so that list must allow additions.
     */
    public void addCountries(List<Country> countries) {
        if (countries != null) {
            this.countries.addAll(countries);
        }
        notifyDataSetChanged();
    }

    private class CountryViewHolder extends RecyclerView.ViewHolder {

        TextView countryView;

        CountryViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_string, parent, false));
            countryView = (TextView) itemView.findViewById(R.id.tv);
        }

        void bind(final Country country) {
            // Reassigned on every bind so a recycled row reports the country it now shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCountryClick(country);
                    }
                }
            });
            // Two spaces separate the fields; for example, name "Canada" with code "+1" shows
            // "Canada  +1".
            countryView.setText(country.name_en + "  " + country.area_code);
        }
    }
}
