/*
 * Shows booked lessons followed by available lessons in one RecyclerView, and lets the user book
 * an available lesson from its status badge. setLessonLists copies both lists and stamps
 * rel_status (1 for booked, 0 for available). Positions below bookedLessons.size() map to the
 * booked list and the rest to the available list, and bind() turns status plus rel_status into the
 * badge. Tapping a bookable badge calls applyLesson, which posts to the apply endpoint and then,
 * on the main thread, either marks the matching available lesson as booked or shows the server's
 * message; on 401 or 403 it also clears the token and opens sign-in. The context and
 * FragmentManager from the constructor serve activity launches, toasts and the loading dialog.
 */
package com.syvevan.talkie.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.syvevan.talkie.R;
import com.squareup.picasso.Picasso;
import com.syvevan.talkie.activity.SignInActivity;
import com.syvevan.talkie.activity.TeacherDetailActivity;
import com.syvevan.talkie.app.ApiHost;
import com.syvevan.talkie.app.TalkieApplication;
import com.syvevan.talkie.dialog.LoadingDialogFragment;
import com.syvevan.talkie.model.BaseResponse;
import com.syvevan.talkie.model.Lesson;
import com.syvevan.talkie.model.User;
import com.syvevan.talkie.net.DateUtils;
import com.syvevan.talkie.net.HttpClient;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SectionedLessonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * setLessonLists copies into these two lists, so the adapter never holds the caller's list
     * objects.
     */
    private List<Lesson> bookedLessons = new ArrayList<>();
    private List<Lesson> availableLessons = new ArrayList<>();

    private OnLessonClickListener listener;

    /**
     * Used for resources, toasts and startActivity, from row clicks as well as from the network
     * callbacks.
     */
    protected Context context;

    /**
     * Hosts the loading dialog shown while a booking request is running.
     */
    private FragmentManager fragmentManager;

    public SectionedLessonAdapter(Context context, FragmentManager fragmentManager) {
        this.context = context;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public int getItemCount() {
        // Rows from both sections together; for example, 2 booked and 3 available give 5.
        return bookedLessons.size() + availableLessons.size();
    }

    // Booked lessons come first (type 2), followed by available ones (type 1).
    @Override
    public int getItemViewType(int position) {

        int viewType = 1;
        // Example with 2 booked lessons: positions 0 and 1 are type 2, and positions 2 onward are
        // type 1.
        if (position < bookedLessons.size()) {
            viewType = 2;
        } else if (position >= bookedLessons.size()) {
            viewType = 1;
        }
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type builds the same holder; the type only tells the sections apart.
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 1:
                holder = new LessonViewHolder(parent);
                break;
            case 2:
                holder = new LessonViewHolder(parent);
                break;
            default:
                holder = new LessonViewHolder(parent);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // getItem resolves the position to the booked or the available list, and the cast to
        // Lesson holds because both lists contain only Lesson.
        switch (getItemViewType(position)) {
            case 1:
                ((LessonViewHolder) holder).bind((Lesson) getItem(position), 0);
                break;
            case 2:
                ((LessonViewHolder) holder).bind((Lesson) getItem(position), 0);
            default:
                break;
        }
    }

    public void setOnLessonClickListener(OnLessonClickListener l) {
        this.listener = l;
    }

    /**
     * Appends to the available section, after every booked row. A null list adds nothing and still
     * refreshes.
     */
    public void addAvailableLessons(List<Lesson> list) {
        if (list != null) {
            this.availableLessons.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces both sections with copies of the given lists, and a null list empties its section.
     * rel_status is written on the Lesson objects themselves, which the caller still shares, so
     * booked lessons read 1 and available ones read 0 when bind() chooses the badge.
     */
    public void setLessonLists(List<Lesson> bookedLessons, List<Lesson> availableLessons) {
        if (bookedLessons == null) {
            this.bookedLessons.clear();
        } else {
            this.bookedLessons.clear();
            this.bookedLessons.addAll(bookedLessons);
            for (Lesson lesson : this.bookedLessons) {
                lesson.rel_status = 1;
            }
        }

        if (availableLessons == null) {
            this.availableLessons.clear();
        } else {
            this.availableLessons.clear();
            this.availableLessons.addAll(availableLessons);
            for (Lesson lesson : this.availableLessons) {
                lesson.rel_status = 0;
            }
        }
        notifyDataSetChanged();
    }


    /**
     * Maps a flat position to a section. Example with 2 booked and 3 available: position 1 returns
     * bookedLessons[1] and position 4 returns availableLessons[4 - 2], which is
     * availableLessons[2]. The return type is Object, so callers cast the result to Lesson.
     */
    public Object getItem(int position) {
        if (position < bookedLessons.size()) {
            return bookedLessons.get(position);
        } else if (position >= bookedLessons.size()) {
            return availableLessons.get(position - bookedLessons.size());
        }
        return "";
    }

    /**
     * Receives the Lesson bound to the tapped row.
     */
    public interface OnLessonClickListener {
        void onLessonClick(Lesson lesson);
    }

    /**
     * Books lesson lessonId and, on success, flips it to booked in place without reloading either
     * list. UI work from the callbacks is posted to the main looper, so the Toast, the list edits
     * and notifyDataSetChanged run on the UI thread.
     */
    private void applyLesson(long lessonId) {
        // The dialog is shown before the request starts and is dismissed by posts to the main
        // thread, either from the finally block or from onFailure.
        final LoadingDialogFragment dialog = new LoadingDialogFragment();
        dialog.show(fragmentManager, "loading");
        // The form body is empty: the lesson id and type=2 go in the URL, and the request is a
        // POST.
        FormBody.Builder requestBody = new FormBody.Builder();

        // enqueue runs the call on OkHttp's own threads, so the callbacks below are not on the UI
        // thread; that is why every UI step is posted.
        HttpClient.client.newCall(new Request.Builder()
                .url(ApiHost.getBaseUrl() + "/lessons/" + lessonId + "/apply?type=2").post(requestBody.build()).build())
                .enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {

                            // string() reads the whole body into memory, and the body can be read
                            // only once.
                            String responseStr = response.body().string();
                            try {
                                // A parse failure is caught below and handled as a network
                                // failure. The finally block still runs.
                                final BaseResponse baseResponse = new Gson().fromJson(responseStr, BaseResponse.class);
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // error_code 0 means success. Only lessons in
                                        // availableLessons whose id matches are changed, which
                                        // switches their badge to booked on the next bind.
                                        if (baseResponse.status.error_code == 0) {
                                            for (Lesson lesson : availableLessons) {
                                                if (lesson.id == lessonId) {
                                                    lesson.rel_status = 1;
                                                }
                                            }
                                            notifyDataSetChanged();
                                        } else {
                                            Toast.makeText(context, baseResponse.status.error_message, Toast.LENGTH_LONG).show();
                                            // After the toast, 401 and 403 also clear the stored
                                            // token and start SignInActivity from the adapter's
                                            // context.
                                            if (baseResponse.status.error_code == 403 || baseResponse.status.error_code == 401) {
                                                TalkieApplication.clearToken();
                                                context.startActivity(new Intent(context, SignInActivity.class));
                                            }
                                        }
                                    }
                                });

                            } catch (Exception e) {
                                // Sends parse errors through onFailure, so the user gets the same
                                // dismiss and network toast as for a transport error.
                                onFailure(call, new IOException(e));
                            } finally {
                                // The body is closed whether or not parsing succeeded. This
                                // dismiss is posted after the result Runnable, so the main looper
                                // runs the result handling first.
                                response.body().close();
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                    }
                                });
                            }
                        } else {
                            // For a non-2xx reply the response is closed and handled as a failure
                            // whose message carries the status code, for example "HTTP 500".
                            response.close();
                            onFailure(call, new IOException("HTTP " + response.code()));
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Called by OkHttp for transport errors and directly from above for HTTP
                        // and parse errors; the dismiss and the toast are posted to the main
                        // looper.
                        e.printStackTrace();
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                Toast.makeText(context, context.getResources().getString(R.string.network_exception), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
    }

    /**
     * Uses the same card layout and view lookups as LessonAdapter's holder, and adds clickable
     * teacher views and a status badge that can start a booking.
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
         * Every view that gets a click listener in one branch gets null in the other branches, so
         * a recycled row never keeps a previous lesson's action.
         */
        void bind(final Lesson lesson, final int sectionId) {
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onLessonClick(lesson);
                    }
                }
            });

            // Loads the cover with Picasso when present; otherwise cancels any pending load for
            // this view so a previous row's image cannot arrive later.
            if (lesson.topic != null && !TextUtils.isEmpty(lesson.topic.cover)) {
                Picasso.with(coverImage.getContext()).load(lesson.topic.cover)
                        .placeholder(R.drawable.ic_default_image)
                        .error(R.drawable.ic_default_image)
                        .fit().centerCrop()
                        .into(coverImage);
            } else {
                Picasso.with(coverImage.getContext()).cancelRequest(coverImage);
                coverImage.setImageResource(R.drawable.ic_default_image);
            }

            nameText.setText(lesson.topic != null ? lesson.topic.getTitle() : "");

            if (TextUtils.isEmpty(lesson.type_display)) {
                typeText.setVisibility(View.GONE);
            } else {
                typeText.setVisibility(View.VISIBLE);
            }
            typeText.setText(lesson.type_display);
            // Same level-to-frame mapping as LessonAdapter: 1 green, 2 yellow, 3 red, any other
            // value green.
            if (lesson.level == 1) {
                typeText.setBackground(typeText.getContext().getResources().getDrawable(R.drawable.bg_frame_green_r4));
            } else if (lesson.level == 2) {
                typeText.setBackground(typeText.getContext().getResources().getDrawable(R.drawable.bg_frame_yellow_r4));
            } else if (lesson.level == 3) {
                typeText.setBackground(typeText.getContext().getResources().getDrawable(R.drawable.bg_frame_red_r4));
            } else {
                typeText.setBackground(typeText.getContext().getResources().getDrawable(R.drawable.bg_frame_green_r4));
            }

            // Only the first teacher is used; user is final so both click listeners below capture
            // it.
            if (lesson.teachers != null && lesson.teachers.size() > 0 && lesson.teachers.get(0) != null) {
                final User user = lesson.teachers.get(0);
                if (!TextUtils.isEmpty(user.avatar)) {
                    Picasso.with(teacherAvatar.getContext()).load(lesson.teachers.get(0).avatar)
                            .placeholder(R.drawable.ic_default_avatar)
                            .error(R.drawable.ic_default_avatar)
                            .fit().centerCrop()
                            .into(teacherAvatar);
                } else {
                    // With no avatar URL, gender 1 and 2 select the male and female defaults; any
                    // other value uses the neutral one.
                    if (user.gender == 1) {
                        teacherAvatar.setImageResource(R.drawable.ic_default_avatar_male);
                    } else if (user.gender == 2) {
                        teacherAvatar.setImageResource(R.drawable.ic_default_avatar_female);
                    } else {
                        teacherAvatar.setImageResource(R.drawable.ic_default_avatar);
                    }
                }

                // The avatar and the name both open TeacherDetailActivity, passing the first
                // teacher as the "teacher" extra.
                teacherAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, TeacherDetailActivity.class);
                        intent.putExtra("teacher", user);
                        context.startActivity(intent);
                    }
                });

                teacherName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, TeacherDetailActivity.class);
                        intent.putExtra("teacher", user);
                        context.startActivity(intent);
                    }
                });
            } else {
                // Without a teacher, the default avatar is shown and both teacher listeners are
                // removed.
                teacherAvatar.setImageResource(R.drawable.ic_default_avatar);

                teacherAvatar.setOnClickListener(null);
                teacherName.setOnClickListener(null);
            }

            // The name falls back to the no_teacher string when the first teacher is missing or
            // has no name.
            if (lesson.teachers != null && lesson.teachers.size() > 0 && lesson.teachers.get(0) != null && !TextUtils.isEmpty(lesson.teachers.get(0).name)) {
                teacherName.setText(lesson.teachers.get(0).name);
            } else {
                teacherName.setText(teacherName.getResources().getString(R.string.no_teacher));
            }

            if (lesson.teachers != null && lesson.teachers.size() > 0 && lesson.teachers.get(0) != null && !TextUtils.isEmpty(lesson.teachers.get(0).home_country)) {
                // Puts a fixed label before home_country; otherwise the bio is cleared for this
                // row.
                bioText.setText("来自：" + lesson.teachers.get(0).home_country);
            } else {
                bioText.setText("");
            }

            // Same time rules as LessonAdapter (status 1 and 3 show the parsed start_time, others
            // show status_display), but the colours come from the adapter's context.
            if (lesson.status == 1) {
                timeIcon.setVisibility(View.VISIBLE);
                timeText.setText(DateUtils.formatRelativeDate(Long.parseLong(lesson.start_time)));
                timeText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else if (lesson.status == 3) {
                timeIcon.setVisibility(View.GONE);
                timeText.setText(DateUtils.formatRelativeDate(Long.parseLong(lesson.start_time)));
                timeText.setTextColor(context.getResources().getColor(R.color.black_db));
            } else {
                timeIcon.setVisibility(View.VISIBLE);
                timeText.setText(lesson.status_display);
                timeText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            }

            // Status 1 and 10 let an unbooked lesson (rel_status 0) be booked from the badge, and
            // a booked one gets the applied style with no action. Status 2 and 3 show fixed labels
            // without a listener, and any other status clears the background, text and listener.
            switch (lesson.status) {
                case 1:
                    if (lesson.rel_status == 0) {
                        liveText.setBackgroundResource(R.drawable.bg_lesson_status);
                        liveText.setText("预约");
                        liveText.setTextColor(liveText.getContext().getResources().getColor(R.color.colorPrimary));
                        liveText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // On success applyLesson sets rel_status to 1 on this lesson and
                                // redraws, so this row switches to the booked branch below.
                                applyLesson(lesson.id);
                            }
                        });
                    } else {
                        liveText.setBackgroundResource(R.drawable.bg_lesson_status_applied);
                        liveText.setText("已预约");
                        liveText.setTextColor(liveText.getContext().getResources().getColor(R.color.white));
                        liveText.setOnClickListener(null);
                    }
                    break;
                case 2:
                    // While status is 2 the badge uses the applied background with white text and
                    // cannot be tapped.
                    liveText.setBackgroundResource(R.drawable.bg_lesson_status_applied);
                    liveText.setText("上课中");
                    liveText.setTextColor(liveText.getContext().getResources().getColor(R.color.white));
                    liveText.setOnClickListener(null);
                    break;
                case 3:
                    // Status 3 shows the finished background with a fixed label and takes no taps.
                    liveText.setBackgroundResource(R.drawable.bg_lesson_status_finished);
                    liveText.setText("课程结束");
                    liveText.setTextColor(liveText.getContext().getResources().getColor(R.color.white));
                    liveText.setOnClickListener(null);
                    break;
                case 10:
                    // Handled the same way as status 1: bookable while rel_status is 0, applied
                    // style once booked.
                    if (lesson.rel_status == 0) {
                        liveText.setBackgroundResource(R.drawable.bg_lesson_status);
                        liveText.setText("预约");
                        liveText.setTextColor(liveText.getContext().getResources().getColor(R.color.colorPrimary));
                        liveText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                applyLesson(lesson.id);
                            }
                        });
                    } else {
                        liveText.setBackgroundResource(R.drawable.bg_lesson_status_applied);
                        liveText.setText("已预约");
                        liveText.setTextColor(liveText.getContext().getResources().getColor(R.color.white));
                        liveText.setOnClickListener(null);
                    }
                    break;
                default:
                    // Resource id 0 removes the background drawable, and the empty text and null
                    // listener clear what a recycled row left behind.
                    liveText.setBackgroundResource(0);
                    liveText.setText("");
                    liveText.setOnClickListener(null);
                    break;
            }
        }

    }

}
