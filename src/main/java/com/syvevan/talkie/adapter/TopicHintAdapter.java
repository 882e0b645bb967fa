/*
 * Shows topic hints in a RecyclerView, one inflated item_topic_hint row per hint, and turns taps
 * on a row and its buttons into calls on one OnHintActionListener. setHints swaps the backing list
 * and setEditable toggles the remove button, and both redraw every row with notifyDataSetChanged.
 * Each bind captures the hint it shows, so a tap reports that hint, and a tap with no listener set
 * is dropped.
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

/**
 * Topic hints with play and add-to-note buttons, and a remove button shown only while editable.
 */
public class TopicHintAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts empty so the list can be drawn before setHints is called.
     */
    private List<TopicHint> hints = new ArrayList<>();

    /**
     * Read on every bind, so a change only shows after the full refresh that setEditable triggers.
     */
    private boolean editable = false;

    /**
     * The screens override the calls they handle: LessonHintListActivity the onHint* ones,
     * LiveActivity onRemove, onPlay and onAddNote. Each button reports to both of its names.
     */
    public static abstract class OnHintActionListener {
        /**
         * Every callback has an empty body, so a subclass overrides just the calls it needs and
         * the rest do nothing.
         */
        public void onHintClick(TopicHint hint) {
        }

        public void onHintPlay(TopicHint hint) {
        }

        public void onHintAddToNote(TopicHint hint) {
        }

        public void onRemove(TopicHint hint) {
        }

        public void onPlay(TopicHint hint) {
        }

        public void onAddNote(TopicHint hint) {
        }
    }

    /**
     * Null until setOnHintActionListener is called; each click handler checks it at tap time, so a
     * listener set after the rows were bound still receives taps.
     */
    private OnHintActionListener listener;

    @Override
    public int getItemCount() {
        return hints.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new HintViewHolder(parent);
    }

    /**
     * Looks the hint up by the holder's adapter position; every holder is a HintViewHolder because
     * onCreateViewHolder ignores viewType.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((HintViewHolder) holder).bind(hints.get(holder.getAdapterPosition()));
    }

    public void setOnHintActionListener(OnHintActionListener l) {
        this.listener = l;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        notifyDataSetChanged();
    }

    public void setHints(List<TopicHint> hints) {
        // A null list keeps the current hints but still refreshes the rows.
        if (hints != null) {
            // The caller's list is stored as is, not copied, so later changes the caller makes to
            // it reach the rows only after some notify call.
            this.hints = hints;
        }
        notifyDataSetChanged();
    }

    private class HintViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView playButton;
        TextView addNoteButton;
        TextView removeButton;

        HintViewHolder(ViewGroup parent) {
            // attachToRoot is false because the RecyclerView attaches the row itself.
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_topic_hint, parent, false));
            titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            playButton = (TextView) itemView.findViewById(R.id.tvPlay);
            addNoteButton = (TextView) itemView.findViewById(R.id.tvAddNote);
            removeButton = (TextView) itemView.findViewById(R.id.tvRemove);
        }

        void bind(final TopicHint hint) {
            titleView.setText(hint.getTitle());
            // GONE rather than INVISIBLE, so a row that is not editable closes up the button's
            // space.
            removeButton.setVisibility(editable ? View.VISIBLE : View.GONE);
            // Reassigned on every bind so a recycled row reports the hint it now shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onHintClick(hint);
                    }
                }
            });
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // One play tap calls onHintPlay and then onPlay, so a listener overriding
                    // either name hears it; a subclass overriding both hears it twice.
                    if (listener != null) {
                        listener.onHintPlay(hint);
                        listener.onPlay(hint);
                    }
                }
            });
            addNoteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same double report as play: onHintAddToNote first, then onAddNote.
                    if (listener != null) {
                        listener.onHintAddToNote(hint);
                        listener.onAddNote(hint);
                    }
                }
            });
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRemove(hint);
                    }
                }
            });
        }
    }
}
