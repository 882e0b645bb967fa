/*
 * Lists Note items whose title toggles an inline detail panel, with at most one note expanded at a
 * time. The expanded state is stored in each Note's isExpanding field, not in the adapter: a title
 * tap clears the flag on every note in the list, sets it on the tapped one and redraws all rows.
 * bind() then shows the detail panel and a white background only for the expanded note. Taps on
 * the row and on the sample button go to the optional OnNoteActionListener.
 */
package com.syvevan.talkie.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvevan.talkie.R;
import com.syvevan.talkie.model.Note;

import java.util.ArrayList;
import java.util.List;

public class NoteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Note> notes = new ArrayList<>();

    private OnNoteActionListener listener;

    @Override
    public int getItemCount() {
        return notes.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NoteViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((NoteViewHolder) holder).bind(notes.get(holder.getAdapterPosition()));
    }

    public NoteAdapter() {
    }

    public void setOnNoteActionListener(OnNoteActionListener l) {
        this.listener = l;
    }

    /**
     * Keeps the caller's list object; any isExpanding flags already set on its notes are displayed
     * as they are.
     */
    public void setNotes(List<Note> list) {
        if (list != null) {
            this.notes = list;
        }
        notifyDataSetChanged();
    }

    public void addNotes(List<Note> list) {
        if (list != null) {
            this.notes.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * The title view has its own click listener, so taps on the title toggle expansion instead of
     * reaching onNoteClick.
     */
    public interface OnNoteActionListener {
        void onNoteClick(Note note);

        void onSampleClick(Note note);
    }

    private class NoteViewHolder extends RecyclerView.ViewHolder {

        TextView titleText;
        View detailLayout;
        TextView detailText;
        TextView sampleButton;

        NoteViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_note, parent, false));
            titleText = (TextView) this.itemView.findViewById(R.id.tvTitle);
            detailLayout = this.itemView.findViewById(R.id.llDetail);
            detailText = (TextView) this.itemView.findViewById(R.id.tvDetail);
            sampleButton = (TextView) this.itemView.findViewById(R.id.tvSample);
        }

        void bind(final Note note) {

            // A null note returns before any view is touched or any listener is set.
            if (note == null) {
                return;
            }

            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onNoteClick(note);
                    }
                }
            });

            // The expanded note gets an opaque white background; the others have their background
            // cleared.
            if (note.isExpanding) {
                this.itemView.setBackgroundColor(Color.parseColor("#ffffff"));
            } else {
                this.itemView.setBackground(null);
            }
            titleText.setText(note.text_en);
            titleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only one note is expanded at a time.
                    boolean expand = !note.isExpanding;
                    // Example: with A expanded and B collapsed, tapping B gives expand true,
                    // clears A, sets B, and the full refresh closes A's panel and opens B's.
                    // Tapping B again gives expand false and leaves every note collapsed.
                    for (Note item : notes) {
                        item.isExpanding = false;
                    }
                    note.isExpanding = expand;
                    notifyDataSetChanged();
                }
            });

            detailLayout.setVisibility(note.isExpanding ? View.VISIBLE : View.GONE);
            detailText.setText(note.text_zh);
            // The sample button shows only when audio_host is non-empty; its listener is installed
            // either way.
            if (TextUtils.isEmpty(note.audio_host)) {
                sampleButton.setVisibility(View.GONE);
            } else {
                sampleButton.setVisibility(View.VISIBLE);
            }

            sampleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onSampleClick(note);
                    }
                }
            });
        }

    }

}
