/*
 * Lists the students holding on-mic places of a lesson, with one extra row at the end when the
 * signed-in user holds none. getItemCount and onBindViewHolder both decide this through
 * containsMe, so the extra row appears or goes whenever the list changes and the rows are redrawn.
 * Each row reports taps through the optional Listener: a student row reports the student, the
 * extra row reports an apply, and the user's own row reports a cancel.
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
import com.syvevan.talkie.app.TalkieApplication;
import com.syvevan.talkie.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * The on-mic students of a lesson. The signed-in user's own row offers to cancel the place; while
 * the user is not among them, one more row at the end offers to apply for one.
 */
public class StudentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts empty so the list can be drawn before setStudents is called.
     */
    private List<User> students = new ArrayList<>();

    public interface Listener {
        void onStudentClick(User student);

        void onApplyClick();

        void onCancelClick();
    }

    private Listener listener;

    /**
     * Always false when no one is signed in, so a signed-out viewer always sees the apply row.
     * Matching is by id only.
     */
    private boolean isMe(User student) {
        return TalkieApplication.isLoggedIn() && student.id == TalkieApplication.getLoginUserId();
    }

    /**
     * Scans the whole list on each call, and getItemCount calls it every time RecyclerView asks
     * for the count.
     */
    private boolean containsMe() {
        for (User student : students) {
            if (isMe(student)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getItemCount() {
        // For example, three students without the user give four rows, and the fourth, at position
        // 3, is bound to null; with the user among them there are three rows.
        return students.size() + (containsMe() ? 0 : 1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new StudentViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A position past the last student can only be the extra row, which gets null.
        int index = holder.getAdapterPosition();
        ((StudentViewHolder) holder).bind(index < students.size() ? students.get(index) : null);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns the adapter's own list, not a copy, so callers read and can change the rows' data
     * directly.
     */
    public List<User> getStudents() {
        return students;
    }

    /**
     * Stores the caller's list itself, and appendStudents later adds into it.
     */
    public void setStudents(List<User> students) {
        // A null list keeps the current students but still refreshes the rows.
        if (students != null) {
            this.students = students;
        }
        notifyDataSetChanged();
    }

    public void appendStudents(List<User> students) {
        if (students != null) {
            this.students.addAll(students);
        }
        notifyDataSetChanged();
    }

    private class StudentViewHolder extends RecyclerView.ViewHolder {

        ImageView avatarView;
        TextView nameView;
        TextView actionView;

        StudentViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_student, parent, false));
            avatarView = (ImageView) itemView.findViewById(R.id.ivAvatar);
            nameView = (TextView) itemView.findViewById(R.id.tvName);
            actionView = (TextView) itemView.findViewById(R.id.tvAction);
        }

        /**
         * A null student is the row that offers an on-mic place.
         */
        void bind(final User student) {
            if (student == null) {
                // A request still loading for this recycled view would overwrite the default.
                Picasso.with(avatarView.getContext()).cancelRequest(avatarView);
                avatarView.setImageResource(R.drawable.ic_default_avatar);
                nameView.setText("虚位以待");
                actionView.setVisibility(View.VISIBLE);
                actionView.setText("我要上麦");
                // The whole row is not clickable here, which also drops a student listener left
                // over from a recycled row.
                itemView.setOnClickListener(null);
                actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onApplyClick();
                        }
                    }
                });
                return;
            }
            Picasso.with(avatarView.getContext())
                    .load(student.avatar).placeholder(R.drawable.ic_default_avatar)
                    .error(R.drawable.ic_default_avatar).fit()
                    .into(avatarView);
            nameView.setText(student.name);
            // Reassigned on every bind so a recycled row reports the student it now shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onStudentClick(student);
                    }
                }
            });
            // The cancel action is shown only on the user's own row; its listener is set on every
            // row, but a GONE view takes no taps.
            actionView.setVisibility(isMe(student) ? View.VISIBLE : View.GONE);
            actionView.setText("取消上麦");
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCancelClick();
                    }
                }
            });
        }
    }
}
