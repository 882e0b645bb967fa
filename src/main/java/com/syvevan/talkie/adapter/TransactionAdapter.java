/*
 * Lists account transactions with detail text, amount and a formatted time, and passes a tapped
 * row's transaction to an optional listener. The list starts empty. setTransactions replaces it
 * and addTransactions appends to it, and each is followed by a full redraw.
 */
package com.syvevan.talkie.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvevan.talkie.R;
import com.syvevan.talkie.model.Transaction;
import com.syvevan.talkie.net.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class TransactionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts empty, so the item count is zero until data arrives.
     */
    private List<Transaction> transactions = new ArrayList<>();

    public interface OnTransactionClickListener {
        void onTransactionClick(Transaction transaction);
    }

    private OnTransactionClickListener listener;

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TransactionViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Transaction transaction = transactions.get(holder.getAdapterPosition());
        TransactionViewHolder transactionViewHolder = (TransactionViewHolder) holder;
        transactionViewHolder.bind(transaction);
    }

    private class TransactionViewHolder extends RecyclerView.ViewHolder {

        TextView detailView;
        TextView timeView;
        TextView amountView;

        TransactionViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_transaction, parent, false));
            detailView = (TextView) itemView.findViewById(R.id.tvDetail);
            timeView = (TextView) itemView.findViewById(R.id.tvTime);
            amountView = (TextView) itemView.findViewById(R.id.tvAmount);
        }

        void bind(final Transaction transaction) {
            // Rebound on each bind, so a recycled row reports the transaction it currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onTransactionClick(transaction);
                    }
                }
            });
            detailView.setText(transaction.detail);
            // Concatenating with an empty string turns the amount into its text form for setText.
            amountView.setText(transaction.amount + "");
            // createTime holds the timestamp as text and is parsed to a long for DateUtils. Text
            // that is not a number, or null, makes parseLong throw NumberFormatException during
            // binding.
            timeView.setText(DateUtils.formatDisplayTime(Long.parseLong(transaction.createTime)));
        }

    }

    /**
     * Holds the caller's list itself. A null argument keeps the current data but still redraws.
     */
    public void setTransactions(List<Transaction> transactions) {
        if (transactions != null) {
            this.transactions = transactions;
        }
        notifyDataSetChanged();
    }

    /**
     * Appends into the current list, which after setTransactions is the caller's own list, so the
     * caller's list grows too.
     */
    public void addTransactions(List<Transaction> transactions) {
        if (transactions != null) {
            this.transactions.addAll(transactions);
        }
        notifyDataSetChanged();
    }
}
