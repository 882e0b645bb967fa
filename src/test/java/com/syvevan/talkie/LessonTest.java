/*
 * Covers the lesson detail screen and the screens reached from it, all against the ServerTest
 * server: booking and cancelling, taking and giving up a mic place, payment for a new account,
 * entering the live room, lesson hints, reviews, teacher details, the introduction video and the
 * lesson history. Most network steps are first made to fail once with failNext. loadingEnds then
 * waits for the failure toast and the loading dialog to go, and the same step is retried and must
 * succeed. Sign-in is switched with signIn, teacherSignIn or saveLogin between steps, and several
 * tests keep clicking the same screen after such a switch.
 */
package com.syvevan.talkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.syvevan.talkie.activity.LessonDetailActivity;
import com.syvevan.talkie.activity.LessonHintListActivity;
import com.syvevan.talkie.activity.LessonListOfUserActivity;
import com.syvevan.talkie.activity.MainActivity;
import com.syvevan.talkie.activity.MeStudentActivity;
import com.syvevan.talkie.activity.MyStudyPlanActivity;
import com.syvevan.talkie.activity.NoteListActivity;
import com.syvevan.talkie.activity.ReviewActivity;
import com.syvevan.talkie.activity.SignUpActivity;
import com.syvevan.talkie.activity.TeacherDetailActivity;
import com.syvevan.talkie.activity.VideoActivity;
import com.syvevan.talkie.model.Lesson;
import com.syvevan.talkie.model.User;
import com.syvevan.talkie.widget.pageview.PageRecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

public class LessonTest extends ServerTest {

    /**
     * Builds the activity through its whole start-up with the given intent, so its first requests
     * are already sent when this returns.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The cast assumes the latest dialog shown is an AlertDialog, as the confirmation and order
     * dialogs below are.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Action label of the student row at position in the detail screen's student list.
     */
    private static TextView studentAction(Activity screen, int position) throws Exception {
        return (TextView) row(screen.findViewById(R.id.rvStudent), position, R.id.tvAction);
    }

    private static View row(RecyclerView list, int position, int id) throws Exception {
        return rowView(list, position).findViewById(id);
    }

    /** Waits for the screen's loading dialogs to go, after an answer that failed says so. */
    private static void loadingEnds(FragmentActivity screen) throws Exception {
        // Waiting for the toast first means the failed reply has been handled before the dialog
        // check runs.
        waitToast(screen.getString(R.string.network_exception));
        Waits.until("the loading dialog to go", () -> screen.getSupportFragmentManager().findFragmentByTag("loading") == null);
        // Cleared so a later waitToast or toast check cannot match this failure toast.
        ShadowToast.reset();
    }

    @Test
    public void detailShowsLessonAndOperationsBookUnbookPrepareShareAndTeacher() throws Exception {
        // Signed out, the first operation leads to sign-up instead of booking.
        LessonDetailActivity screen = detail(5);
        waitText(screen, R.id.tvOperation_0_title, "预约");
        screen.findViewById(R.id.viewOperation_0).performClick();
        nextStartedActivity(screen, SignUpActivity.class);

        signIn();
        // A new detail screen is opened after signing in, and its first operation label is awaited
        // before the lesson fields are read.
        screen = detail(5);
        waitText(screen, R.id.tvOperation_0_title, "预约");
        assertEquals("Travel Plans", text(screen, R.id.tvTopicTitle));
        assertEquals("主题课（中级）", text(screen, R.id.tvTopicTitleBar));
        assertTrue(text(screen, R.id.tvTime).contains(" ~ "));
        assertEquals("James Wilson", text(screen, R.id.tvTeacherName));
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.rvTopicHint)).getAdapter().getItemCount());
        // tvStudentEmpty shows because no one holds a place on lesson 5 yet.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvStudentEmpty).getVisibility());

        // Booking fails once and is retried; after success the label turns to the cancel text and
        // the server lists lesson 5 in my_appointments.
        server.failNext("/lessons/5/apply", 500);
        screen.findViewById(R.id.viewOperation_0).performClick();
        loadingEnds(screen);
        screen.findViewById(R.id.viewOperation_0).performClick();
        waitText(screen, R.id.tvOperation_0_title, "取消预约");
        assertEquals(5, get("/index/").getAsJsonArray("my_appointments").get(0).getAsJsonObject().get("id").getAsInt());
        // Cancelling goes the same way: one failure, then a retry that restores the booking label
        // and empties my_appointments.
        server.failNext("/lessons/5/cancel", 500);
        screen.findViewById(R.id.viewOperation_0).performClick();
        loadingEnds(screen);
        screen.findViewById(R.id.viewOperation_0).performClick();
        waitText(screen, R.id.tvOperation_0_title, "预约");
        assertEquals(0, get("/index/").getAsJsonArray("my_appointments").size());

        screen.findViewById(R.id.viewOperation_1).performClick();
        // The hint list reads its lesson under com.syvevan.talkie.extra.LESSON, a different key
        // from the com.syvevan.talkie.EXTRA_LESSON that the detail screen takes.
        assertEquals(5, ((Lesson) nextStartedActivity(screen, LessonHintListActivity.class)
                .getSerializableExtra("com.syvevan.talkie.extra.LESSON")).id);
        screen.findViewById(R.id.viewTitleBarRight).performClick();
        // Sharing starts a chooser, so the share intent itself is read from the chooser's
        // Intent.EXTRA_INTENT.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("code=TK0004"));
        screen.findViewById(R.id.rlTeacherContent).performClick();
        assertEquals("James Wilson", ((User) nextStartedActivity(screen, TeacherDetailActivity.class)
                .getSerializableExtra("teacher")).name);
    }

    @Test
    public void onMicPlaceAppliesCancelsAndAsksUnpaidUserToPay() throws Exception {
        signIn();
        // Lesson 3 starts with an empty student list, so row 0 offers a place.
        LessonDetailActivity screen = detail(3);
        waitText(screen, R.id.tvOperation_0_title, "预约");
        TextView action = studentAction(screen, 0);
        assertEquals("我要上麦", action.getText().toString());
        action.performClick();
        // Taking or giving up a place asks for confirmation first; the positive button goes ahead.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Waits.until("my place", () -> "取消上麦".equals(studentAction(screen, 0).getText().toString()));
        assertEquals(1, get("/lessons/3/students/").getAsJsonArray("students").size());

        // Giving up the place fails once, then the retry empties the list, showing tvStudentEmpty
        // and the offer again at row 0.
        server.failNext("/lessons/3/cancel", 500);
        studentAction(screen, 0).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        loadingEnds(screen);
        studentAction(screen, 0).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Waits.until("no students", () -> screen.findViewById(R.id.tvStudentEmpty).getVisibility() == View.VISIBLE);
        assertEquals("我要上麦", studentAction(screen, 0).getText().toString());
        assertEquals(0, get("/lessons/3/students/").getAsJsonArray("students").size());

        // A new account is made through SMS-code sign-up and saved as the login, so the rest of
        // the test runs as that account.
        postForm("/requestsmscode/", "phone", "+8613900000001", "usage", "signup");
        saveLogin(postForm("/users/signup/", "phone", "+8613900000001", "password", "secret1",
                "code", server.smsCode("+8613900000001")));
        LessonDetailActivity other = detail(4);
        waitText(other, R.id.tvOperation_0_title, "预约");
        studentAction(other, 0).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming a place on lesson 4 as this account opens an order dialog instead of taking
        // the place; it is recognised by holding make_plan.
        Waits.until("the order", () -> dialog().findViewById(R.id.make_plan) != null);
        AlertDialog order = dialog();
        assertEquals("¥0", ((TextView) order.findViewById(R.id.tv_order_balance_amount)).getText().toString());
        assertEquals("¥10", ((TextView) order.findViewById(R.id.tv_order_coupon_amount)).getText().toString());
        assertEquals("¥20", ((TextView) order.findViewById(R.id.tv_order_final_amount)).getText().toString());
        // make_plan opens the study plan screen while the order dialog stays, so its positive
        // button can still be pressed.
        order.findViewById(R.id.make_plan).performClick();
        nextStartedActivity(other, MyStudyPlanActivity.class);
        order.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Payment fails, and the server still lists no students on lesson 4.
        waitToast("支付失败");
        assertEquals(0, get("/lessons/4/students/").getAsJsonArray("students").size());
    }

    @Test
    public void verifyEntersLiveRoomAsViewerVipOrTeacherOrTellsWhyNot() throws Exception {
        LessonDetailActivity screen = detail(1);
        // Lesson 1's first operation enters the room; signed out it leads to sign-up.
        waitText(screen, R.id.tvOperation_0_title, "进入教室");
        screen.findViewById(R.id.viewOperation_0).performClick();
        nextStartedActivity(screen, SignUpActivity.class);

        signIn();
        // After one failed verification the retry is turned down with teacher_is_not_ready, since
        // no teacher has joined yet.
        server.failNext("/lessons/1/verify", 500);
        screen.findViewById(R.id.viewOperation_0).performClick();
        loadingEnds(screen);
        screen.findViewById(R.id.viewOperation_0).performClick();
        waitToast(screen.getString(R.string.teacher_is_not_ready));
        // The teacher joins lesson 1, then the student signs back in and enters as normal; booking
        // with type=1 then lets the same account enter as vip.
        teacherSignIn();
        post("/lessons/1/join");
        signIn();
        entersAs(screen, "normal", 0);
        post("/lessons/1/apply?type=1");
        entersAs(screen, "vip", 100);

        teacherSignIn();
        // The teacher's own detail screen shows a different subtitle and enters with the teacher
        // role.
        LessonDetailActivity teacher = detail(1);
        waitText(teacher, R.id.tvOperation_0_subtitle, "(开始上课)");
        entersAs(teacher, "teacher", 1);
        // Once the teacher dismisses the lesson, the student's retry on the same screen gets the
        // ended-lesson toast.
        post("/lessons/1/dismiss");
        signIn();
        screen.findViewById(R.id.viewOperation_0).performClick();
        waitToast("课程已结束");
    }

    @Test
    public void hintsSpeakOrPlayAndGoToNotes() throws Exception {
        signIn();
        // The hint screen is first opened straight from an intent with a lesson fetched beforehand
        // while the lesson request fails, to check that its loading ends.
        Intent lesson = new Intent().putExtra("com.syvevan.talkie.extra.LESSON", fetchLesson(5));
        server.failNext("/lessons/5", 500);
        loadingEnds(open(LessonHintListActivity.class, lesson));
        LessonDetailActivity screen = detail(5);
        waitText(screen, R.id.tvOperation_1_title, "课前预习");
        screen.findViewById(R.id.viewOperation_1).performClick();
        // The working visit comes from the detail screen's second operation.
        LessonHintListActivity hints = follow(screen, LessonHintListActivity.class);
        RecyclerView list = hints.findViewById(R.id.rv);
        Waits.until("the hints", () -> list.getAdapter().getItemCount() == 3);

        // Row 0 is spoken through text-to-speech, whose last spoken text is read from the shadow;
        // row 2 plays an audio file instead.
        row(list, 0, R.id.tvPlay).performClick();
        assertEquals("Where would you like to travel next?",
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        String audio = "https://audio.talkie.example/hints/13.mp3";
        // The shadow player is given media info for this data source, a duration of 1000 ms and no
        // preparation delay, so preparing it can complete.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        // The one-slot array lets the lambda hand back the player the click creates, since a
        // lambda cannot assign a local variable.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        row(list, 2, R.id.tvPlay).performClick();
        // Right after the click the player is only preparing; it reaches STARTED once preparation
        // completes, which is awaited.
        assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(player[0]).getState());
        Waits.until("the audio", () -> shadowOf(player[0]).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(audio), shadowOf(player[0]).getDataSource());

        // Row 0's sentence is already a note, so adding it is refused with a toast; row 1 is
        // added.
        row(list, 0, R.id.tvAddNote).performClick();
        waitToast("这条提示已在笔记中");
        row(list, 1, R.id.tvAddNote).performClick();
        waitToast("添加成功");
        NoteListActivity notes = Robolectric.buildActivity(NoteListActivity.class).setup().get();
        RecyclerView noteList = notes.findViewById(R.id.rv);
        // The note list then holds three notes, with the one just added first.
        Waits.until("the new note", () -> noteList.getAdapter().getItemCount() == 3);
        assertEquals("I prefer traveling by train because it is relaxing.",
                text(rowView(noteList, 0), R.id.tvTitle));
    }

    @Test
    public void reviewIsRefusedEmptyThenPostedAndShownOnTeacherDetail() throws Exception {
        signIn();
        // Lesson 15's first operation opens the review screen.
        LessonDetailActivity screen = detail(15);
        waitText(screen, R.id.tvOperation_0_title, "评价外教");
        screen.findViewById(R.id.viewOperation_0).performClick();
        ReviewActivity review = follow(screen, ReviewActivity.class);
        assertEquals("James Wilson", text(review, R.id.tvName));
        EditText detail = review.findViewById(R.id.etDetail);
        // Confirming with empty text sets an error on the field instead of posting.
        review.findViewById(R.id.tvConfirm).performClick();
        assertEquals("不能为空", detail.getError().toString());
        detail.setText("Loved the dumpling recipe!");
        review.findViewById(R.id.tvConfirm).performClick();
        waitToast("评价成功");
        // A posted review closes the review screen.
        assertTrue(review.isFinishing());

        screen.findViewById(R.id.rlTeacherContent).performClick();
        TeacherDetailActivity teacher = follow(screen, TeacherDetailActivity.class);
        RecyclerView reviews = teacher.findViewById(R.id.rvReview);
        // The teacher detail lists the review just posted as its only one.
        Waits.until("the review", () -> reviews.getAdapter().getItemCount() == 1);
        assertEquals("Loved the dumpling recipe!", text(rowView(reviews, 0), R.id.tvDetail));
        // This teacher has no introduction video, so the tap only toasts and opens nothing.
        teacher.findViewById(R.id.image_teacher_introduction).performClick();
        assertEquals("Sorry, 这位老师还没有视频介绍，去看看其他老师吧", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void teacherFetchedByIdShowsReviewsAndOpensIntroductionVideo() throws Exception {
        // The first screen's review request fails, so only its toast is checked; a second screen
        // opened by the same teacher id loads normally.
        server.failNext("/users/1/reviews", 500);
        open(TeacherDetailActivity.class, new Intent().putExtra("teacherId", 1L));
        waitToast(RuntimeEnvironment.getApplication().getString(R.string.network_exception));
        TeacherDetailActivity teacher = open(TeacherDetailActivity.class, new Intent().putExtra("teacherId", 1L));
        waitText(teacher, R.id.tx_teacher_name, "Emma Clark");
        PageRecyclerView reviews = teacher.findViewById(R.id.rvReview);
        Waits.until("the reviews", () -> reviews.getAdapter().getItemCount() == 3);
        // All three reviews fit on one page, so loadState is END.
        assertEquals(PageRecyclerView.LoadState.END, reviews.loadState);
        teacher.findViewById(R.id.image_teacher_introduction).performClick();
        VideoActivity video = follow(teacher, VideoActivity.class);
        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.video_full_screen));
        assertEquals("https://video.talkie.example/teachers/1.mp4", player.getVideoPath());
        // The video starts from the path the teacher detail passed on.
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
    }

    @Test
    public void videoClosesWithoutUrlAndFirstIntroductionNeedsTwoBacks() throws Exception {
        // Without a url extra the screen finishes during start-up.
        assertTrue(open(VideoActivity.class, new Intent()).isFinishing());
        Intent intent = new Intent().putExtra("url", "https://video.talkie.example/teachers/1.mp4");
        VideoActivity video = open(VideoActivity.class, intent);
        // Completion is triggered by calling the listener the screen set on its VideoView; without
        // isFirstIntroduction the screen just finishes.
        shadowOf((VideoView) video.findViewById(R.id.video_full_screen)).getOnCompletionListener().onCompletion(null);
        assertTrue(video.isFinishing());

        // putExtra changes intent itself, so the video opened later for the back-press check also
        // carries isFirstIntroduction.
        video = open(VideoActivity.class, intent.putExtra("isFirstIntroduction", true));
        shadowOf((VideoView) video.findViewById(R.id.video_full_screen)).getOnCompletionListener().onCompletion(null);
        // As a first introduction, completion opens the home screen before finishing.
        nextStartedActivity(video, MainActivity.class);
        assertTrue(video.isFinishing());

        video = open(VideoActivity.class, intent);
        // The first back press only toasts and keeps the screen; the second opens the home screen
        // and finishes.
        video.onBackPressed();
        assertEquals(video.getString(R.string.introduction_video_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(video.isFinishing());
        video.onBackPressed();
        nextStartedActivity(video, MainActivity.class);
        assertTrue(video.isFinishing());
    }

    @Test
    public void historyFromMeListsPastLessonsAndOpensDetail() throws Exception {
        // The signed-in user's id forms the history request path that is made to fail below.
        long id = signIn().get("id").getAsLong();
        MeStudentActivity me = Robolectric.buildActivity(MeStudentActivity.class).setup().get();
        waitText(me, R.id.tvUserName, "小明");
        me.findViewById(R.id.viewClassHistory).performClick();
        // The history intent is kept and reused, first for a screen whose request fails and then
        // for one that loads.
        Intent intent = nextStartedActivity(me, LessonListOfUserActivity.class);
        server.failNext("/users/" + id + "/lessons", 500);
        LessonListOfUserActivity failed = open(LessonListOfUserActivity.class, intent);
        loadingEnds(failed);
        // The failed load also stops the pull-to-refresh indicator.
        assertFalse(((SwipeRefreshLayout) failed.findViewById(R.id.srl)).isRefreshing());
        LessonListOfUserActivity history = open(LessonListOfUserActivity.class, intent);
        PageRecyclerView list = history.findViewById(R.id.rv);
        // The user's two past lessons fit on one page, so loadState is END, and row 1 opens lesson
        // 14.
        Waits.until("the past lessons", () -> list.getAdapter().getItemCount() == 2);
        assertEquals(PageRecyclerView.LoadState.END, list.loadState);
        rowView(list, 1).performClick();
        assertEquals(14, ((Lesson) nextStartedActivity(history, LessonDetailActivity.class)
                .getSerializableExtra("com.syvevan.talkie.EXTRA_LESSON")).id);
    }
}
