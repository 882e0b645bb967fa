/*
 * Shows a flat list of Lesson cards in a RecyclerView, one inflated item_index_lesson_backup view
 * per lesson. The adapter holds the list reference, and setLessons and addLessons both end in
 * notifyDataSetChanged, so every visible row is rebound. The inner holder's bind() copies one
 * lesson's cover, title, level badge, first teacher and time into the card, and sends taps on the
 * row to the optional OnLessonClickListener. The listener field is read at tap time, so it can be
 * set or replaced after rows are already bound.
 */
package com.syvevan.talkie.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvevan.talkie.R;
import com.squareup.picasso.Picasso;
import com.syvevan.talkie.model.Lesson;
import com.syvevan.talkie.model.User;
import com.syvevan.talkie.net.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class LessonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts as an empty list, so getItemCount returns 0 before any data arrives; setLessons
     * replaces it with the caller's list.
     */
    private List<Lesson> lessons = new ArrayList<>();

    /**
     * May stay null; each row click checks it before calling it.
     */
    private OnLessonClickListener listener;

    @Override
    public int getItemCount() {
        return lessons.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is only one kind of row, so viewType is ignored and every holder inflates the same
        // card.
        return new LessonViewHolder(parent);
    }

    /**
     * Looks the lesson up by the holder's adapter position and lets bind() overwrite the card, so
     * values left from a recycled row are replaced.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((LessonViewHolder) holder).bind(lessons.get(holder.getAdapterPosition()));
    }

    public LessonAdapter() {
    }

    public void setOnLessonClickListener(OnLessonClickListener l) {
        this.listener = l;
    }

    /**
     * Keeps the caller's list object rather than a copy, so later addLessons calls append into
     * that same list. A null argument leaves the current contents in place but still refreshes
     * every row.
     */
    public void setLessons(List<Lesson> list) {
        if (list != null) {
            this.lessons = list;
        }
        notifyDataSetChanged();
    }

    /**
     * Appends to the end of the current list; a null argument adds nothing and still refreshes.
     * Example: 10 lessons plus a page of 5 gives getItemCount 15.
     */
    public void addLessons(List<Lesson> list) {
        if (list != null) {
            this.lessons.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Receives the Lesson bound to the tapped row.
     */
    public interface OnLessonClickListener {
        void onLessonClick(Lesson lesson);
    }

    /**
     * Holds references to one card's child views, so bind() does not look them up on every rebind.
     */
    private class LessonViewHolder extends RecyclerView.ViewHolder {

        ImageView coverImage;
        TextView nameText;
        TextView typeText;
        ImageView teacherAvatar;
        TextView teacherName;
        TextView bioText;
        TextView timeText;
        ImageView timeIcon;
        TextView liveText;
        View timeLayout;

        LessonViewHolder(ViewGroup parent) {
            // attachToRoot is false because the RecyclerView adds the item view itself; parent is
            // still passed so the layout params are resolved against it.
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_index_lesson_backup, parent, false));
            coverImage = (ImageView) this.itemView.findViewById(R.id.ivImage);
            nameText = (TextView) this.itemView.findViewById(R.id.tvName);
            typeText = (TextView) this.itemView.findViewById(R.id.tvType);
            teacherAvatar = (ImageView) this.itemView.findViewById(R.id.ivTeacherAvatar);
            teacherName = (TextView) this.itemView.findViewById(R.id.tvTeacher);
            bioText = (TextView) this.itemView.findViewById(R.id.tvBio);
            timeText = (TextView) this.itemView.findViewById(R.id.tvTime);
            timeIcon = (ImageView) this.itemView.findViewById(R.id.ivTime);
            liveText = (TextView) this.itemView.findViewById(R.id.ivLive);
            timeLayout = this.itemView.findViewById(R.id.linear_lesson_time);
        }

        /**
         * lesson is final so the click listener captures the item bound now; rebinding a recycled
         * holder installs a new listener with the new lesson.
         */
        void bind(final Lesson lesson) {
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onLessonClick(lesson);
                    }
                }
            });

            if (lesson.topic != null && !TextUtils.isEmpty(lesson.topic.cover)) {
                // fit() sizes the image to the view's measured bounds and centerCrop fills them;
                // the placeholder and the error image are the same default.
                Picasso.with(coverImage.getContext()).load(lesson.topic.cover)
                        .placeholder(R.drawable.ic_default_image)
                        .error(R.drawable.ic_default_image)
                        .fit().centerCrop()
                        .into(coverImage);
            } else {
                // Cancelling first stops a Picasso load started for a previous row from later
                // replacing the default image.
                Picasso.with(coverImage.getContext()).cancelRequest(coverImage);
                coverImage.setImageResource(R.drawable.ic_default_image);
            }

            // A lesson without a topic shows an empty title instead of keeping the previous row's
            // text.
            nameText.setText(lesson.topic != null ? lesson.topic.getTitle() : "");

            // The badge is hidden when type_display is empty, but its text is set in both cases.
            if (TextUtils.isEmpty(lesson.type_display)) {
                typeText.setVisibility(View.GONE);
            } else {
                typeText.setVisibility(View.VISIBLE);
            }
            typeText.setText(lesson.type_display);
            // level picks the badge frame: 1 green, 2 yellow, 3 red; any other value falls back to
            // green, the same as 1.
            if (lesson.level == 1) {
                typeText.setBackground(typeText.getContext().getResources().getDrawable(R.drawable.bg_frame_green_r4));
            } else if (lesson.level == 2) {
                typeText.setBackground(typeText.getContext().getResources().getDrawable(R.drawable.bg_frame_yellow_r4));
            } else if (lesson.level == 3) {
                typeText.setBackground(typeText.getContext().getResources().getDrawable(R.drawable.bg_frame_red_r4));
            } else {
                typeText.setBackground(typeText.getContext().getResources().getDrawable(R.drawable.bg_frame_green_r4));
            }

            // Only the first teacher is shown. The null, size and null-element checks are repeated
            // for the avatar, the name and the bio, so each view handles a missing teacher on its
            // own.
            if (lesson.teachers != null && lesson.teachers.size() > 0 && lesson.teachers.get(0) != null) {
                final User user = lesson.teachers.get(0);
                if (!TextUtils.isEmpty(user.avatar)) {
                    Picasso.with(teacherAvatar.getContext()).load(lesson.teachers.get(0).avatar)
                            .placeholder(R.drawable.ic_default_avatar)
                            .error(R.drawable.ic_default_avatar)
                            .fit().centerCrop()
                            .into(teacherAvatar);
                } else {
                    // With no avatar URL, gender 1 and 2 select the male and female default
                    // drawables; any other value uses the neutral one.
                    if (user.gender == 1) {
                        teacherAvatar.setImageResource(R.drawable.ic_default_avatar_male);
                    } else if (user.gender == 2) {
                        teacherAvatar.setImageResource(R.drawable.ic_default_avatar_female);
                    } else {
                        teacherAvatar.setImageResource(R.drawable.ic_default_avatar);
                    }
                }

            } else {
                teacherAvatar.setImageResource(R.drawable.ic_default_avatar);
            }

            if (lesson.teachers != null && lesson.teachers.size() > 0 && lesson.teachers.get(0) != null && !TextUtils.isEmpty(lesson.teachers.get(0).name)) {
                teacherName.setText(lesson.teachers.get(0).name);
            } else {
                // Falls back to the no_teacher string when there is no first teacher or its name
                // is empty.
                teacherName.setText(teacherName.getResources().getString(R.string.no_teacher));
            }

            if (lesson.teachers != null && lesson.teachers.size() > 0 && lesson.teachers.get(0) != null && !TextUtils.isEmpty(lesson.teachers.get(0).home_country)) {
                // Puts a fixed label before home_country; the else branch clears text left by a
                // recycled row.
                bioText.setText("来自：" + lesson.teachers.get(0).home_country);
            } else {
                bioText.setText("");
            }

            // Status 1 and 3 parse start_time as a long and format it with
            // DateUtils.formatRelativeDate. Status 1 shows the clock icon in the primary colour,
            // status 3 hides it and uses black_db, and every other status shows status_display
            // text instead of a time.
            if (lesson.status == 1) {
                timeIcon.setVisibility(View.VISIBLE);
                timeText.setText(DateUtils.formatRelativeDate(Long.parseLong(lesson.start_time)));
                timeText.setTextColor(timeText.getResources().getColor(R.color.colorPrimary));
            } else if (lesson.status == 3) {
                timeIcon.setVisibility(View.GONE);
                timeText.setText(DateUtils.formatRelativeDate(Long.parseLong(lesson.start_time)));
                timeText.setTextColor(timeText.getResources().getColor(R.color.black_db));
            } else {
                timeIcon.setVisibility(View.VISIBLE);
                timeText.setText(lesson.status_display);
                timeText.setTextColor(timeText.getResources().getColor(R.color.colorPrimary));
            }

            // The live badge gets the same finished background, fixed label and white text for
            // every lesson, whatever its status.
            liveText.setBackgroundResource(R.drawable.bg_lesson_status_finished);
            liveText.setText("课程结束");
            liveText.setTextColor(liveText.getContext().getResources().getColor(R.color.white));
        }

    }

}
