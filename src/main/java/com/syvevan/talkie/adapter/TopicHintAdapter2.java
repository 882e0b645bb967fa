/*
 * Shows topic hints as a one-line bulleted list and passes a tapped hint to an optional listener.
 * The list starts empty, and setHints replaces it and redraws.
 */
package com.syvevan.talkie.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvevan.talkie.R;
import com.syvevan.talkie.model.TopicHint;

import java.util.ArrayList;
import java.util.List;

public class TopicHintAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts empty, so the item count is zero until hints are set.
     */
    private List<TopicHint> hints = new ArrayList<>();

    public interface OnTopicHintClickListener {
        void onHintClick(TopicHint topicHint);
    }

    /**
     * While this is null, taps on rows are ignored.
     */
    private OnTopicHintClickListener listener;

    @Override
    public int getItemCount() {
        return hints.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TopicHintViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TopicHint hint = hints.get(holder.getAdapterPosition());
        TopicHintViewHolder topicHintViewHolder = (TopicHintViewHolder) holder;
        topicHintViewHolder.bind(hint);
    }

    private class TopicHintViewHolder extends RecyclerView.ViewHolder {

        TextView hintView;

        TopicHintViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_string, parent, false));
            hintView = (TextView) itemView.findViewById(R.id.tv);
        }

        void bind(final TopicHint hint) {
            // The handler is set again on every bind, so a recycled row reports the hint it
            // currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onHintClick(hint);
                    }
                }
            });
            // Prefixes each title with a bullet and a space.
            hintView.setText("• " + hint.getTitle());
        }

    }

    /**
     * Keeps the given list itself. A null argument leaves the current hints but still redraws.
     */
    public void setHints(List<TopicHint> hints) {
        if (hints != null) {
            this.hints = hints;
        }
        notifyDataSetChanged();
    }
}
