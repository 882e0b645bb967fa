/*
 * Covers the lists reached from the home and me screens: notes, notifications, evaluations and
 * invites. The PageRecyclerView lists load ten rows per page; pagesUntil waits for the first page,
 * scrolls to its last row to load the rest, and checks that loading reached END. Data is seeded
 * with postForm and server helpers, and HTTP failures with server.failNext.
 */
package com.syvevan.talkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.syvevan.talkie.activity.EvaluationListActivity;
import com.syvevan.talkie.activity.InviteActivity;
import com.syvevan.talkie.activity.InviteDetailActivity;
import com.syvevan.talkie.activity.MainActivity;
import com.syvevan.talkie.activity.MeStudentActivity;
import com.syvevan.talkie.activity.NoteListActivity;
import com.syvevan.talkie.activity.NotificationListActivity;
import com.syvevan.talkie.app.TalkieApplication;
import com.syvevan.talkie.model.User;
import com.syvevan.talkie.widget.pageview.PageRecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class NotesTest extends ServerTest {

    private static PageRecyclerView list(Activity activity) {
        // Every paged list in these screens has the id rv.
        return activity.findViewById(R.id.rv);
    }

    /**
     * first is the first page's size and must be at least 1, since row first - 1 is scrolled to.
     * Example: with first 10 and all 11, scrolling to row 9 loads one more row, giving 11, and
     * then the state must be END.
     */
    private static void pagesUntil(PageRecyclerView list, int first, int all) throws Exception {
        Waits.until("the first page", () -> list.getAdapter().getItemCount() == first);
        list.scrollToPosition(first - 1);
        Waits.until("the next page", () -> list.getAdapter().getItemCount() == all);
        assertEquals(PageRecyclerView.LoadState.END, list.loadState);
    }

    /** Ten more evaluations of the seeded student, who has two: a page and two more. */
    private void addEvaluations() {
        for (int i = 0; i < 10; i++) {
            server.addEvaluation("{\"lesson\":14,\"student\":4,\"detail\":\"Evaluation " + i
                    + "\",\"fluency\":5,\"pronunciation\":4,\"listening\":3}");
        }
    }

    @Test
    public void notesFromTitleBarPageExpandOneAtATimeAndPlaySample() throws Exception {
        signIn();
        // Eight notes plus one from hint 13, together with the account's existing notes, make
        // eleven: a page of ten and one more.
        for (int i = 0; i < 8; i++) {
            postForm("/notes/", "text_en", "Sentence " + i, "text_zh", "句子 " + i);
        }
        postForm("/notes/from_hint/", "id", "13");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.ivTitleBarRight).performClick();
        PageRecyclerView notes = list(follow(home, NoteListActivity.class));
        pagesUntil(notes, 10, 11);
        assertEquals("Where would you like to travel next?", text(rowView(notes, 10), R.id.tvTitle));

        // Newest notes come first, so row 0 is the hint note and row 1 is sentence 7, whose detail
        // shows its Chinese text and has no sample to play.
        rowView(notes, 1).findViewById(R.id.tvTitle).performClick();
        assertEquals(View.VISIBLE, rowView(notes, 1).findViewById(R.id.llDetail).getVisibility());
        assertEquals("句子 7", text(rowView(notes, 1), R.id.tvDetail));
        assertEquals(View.GONE, rowView(notes, 1).findViewById(R.id.tvSample).getVisibility());
        // Expanding row 0 must collapse row 1, so at most one note is expanded.
        rowView(notes, 0).findViewById(R.id.tvTitle).performClick();
        assertEquals(View.GONE, rowView(notes, 1).findViewById(R.id.llDetail).getVisibility());
        assertEquals(View.VISIBLE, rowView(notes, 0).findViewById(R.id.llDetail).getVisibility());

        String audio = "https://audio.talkie.example/hints/13.mp3";
        // The media info gives the sample a 1000 ms duration and a 500 ms preparation delay, so
        // the player is still preparing right after the click and only starts once that delay
        // passes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(1000, 500));
        MediaPlayer[] player = new MediaPlayer[1];
        // Captures the MediaPlayer the app creates, since the app does not expose it.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        rowView(notes, 0).findViewById(R.id.tvSample).performClick();
        assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(player[0]).getState());
        Waits.until("the sample playing", () -> shadowOf(player[0]).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(audio), shadowOf(player[0]).getDataSource());
    }

    @Test
    public void notificationsFromBannerListAndHideBannerOnReturn() throws Exception {
        JsonObject me = signIn();
        get("/users/" + me.get("id").getAsLong() + "/evaluations/?shift=student");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TextView banner = controller.get().findViewById(R.id.tvNotification);
        Waits.until("the banner", () -> "新课程上线".contentEquals(banner.getText()));

        banner.performClick();
        PageRecyclerView list = list(follow(controller.get(), NotificationListActivity.class));
        Waits.until("the notifications", () -> list.getAdapter().getItemCount() == 2);
        assertEquals("新课程上线", text(rowView(list, 0), R.id.tvTitle));
        assertEquals("系统维护通知", text(rowView(list, 1), R.id.tvTitle));

        // After returning from the notification list, the banner is hidden.
        controller.pause().resume();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void evaluationsFromBannerShowScoresPageAndClearUnread() throws Exception {
        signIn();
        addEvaluations();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView banner = home.findViewById(R.id.tvNotification);
        // The banner counts twelve evaluations: the two seeded ones plus the ten added.
        Waits.until("the banner", () -> "你有12条外教点评".contentEquals(banner.getText()));

        banner.performClick();
        EvaluationListActivity evaluations = follow(home, EvaluationListActivity.class);
        JsonObject me = get("/users/me/").getAsJsonObject("user");
        // The header scores come from the user record, so they are compared with /users/me/.
        assertEquals(me.get("fluency").getAsString(), text(evaluations, R.id.tvFluency));
        assertEquals(me.get("listening").getAsString(), text(evaluations, R.id.tvListening));
        PageRecyclerView list = list(evaluations);
        pagesUntil(list, 10, 12);
        // The newest evaluation comes first, and row 10 is one of the two seeded before.
        assertEquals("Evaluation 9", text(rowView(list, 0), R.id.tvDetail));
        assertEquals("Emma Clark", text(rowView(list, 0), R.id.tvUserName));
        assertEquals("You explained the recipe clearly. Work on the 'th' sound.", text(rowView(list, 10), R.id.tvDetail));
        // Opening the list clears the unread count both in the app and on the server.
        assertEquals(0, TalkieApplication.getEvaluationUnread());
        assertEquals(0, get("/common/messages/").get("evaluation_unread_count").getAsInt());
    }

    @Test
    public void notesAndEvaluationsStopLoadingOnHttpErrorAndLoadAgain() throws Exception {
        signIn();
        server.failNext("/notes", 500);
        NoteListActivity notes = Robolectric.buildActivity(NoteListActivity.class).setup().get();
        waitToast(notes.getString(R.string.network_exception));
        // Idling the main looper runs the pending fragment transaction, so the loading dialog must
        // be gone and the refresh spinner stopped after the failure.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notes.getSupportFragmentManager().findFragmentByTag("loading"));
        assertFalse(((SwipeRefreshLayout) notes.findViewById(R.id.srl)).isRefreshing());

        addEvaluations();
        // The User read from /users/me/ is passed as the STUDENT extra, which is how the list
        // knows whose evaluations to load.
        User me = new Gson().fromJson(get("/users/me/").get("user"), User.class);
        PageRecyclerView list = list(Robolectric.buildActivity(EvaluationListActivity.class,
                new Intent().putExtra("com.syvevan.talkie.extra.STUDENT", me)).setup().get());
        Waits.until("the first page", () -> list.getAdapter().getItemCount() == 10);
        // Only the second page request fails; the list must return to IDLE so paging can start
        // again.
        server.failNext("/users/" + me.id + "/evaluations", 500);
        list.scrollToPosition(9);
        Waits.until("the list idle again", () -> list.loadState == PageRecyclerView.LoadState.IDLE);
        // Moving back to row 0 first means pagesUntil's scroll to row 9 is a new scroll, which
        // asks for the second page again.
        rowView(list, 0);
        pagesUntil(list, 10, 12);
    }

    @Test
    public void inviteFromMeShowsCodeBonusInvitedShareAndDetail() throws Exception {
        // Signing up a new user with invitation code TK0004 gives the seeded student one invited
        // friend and the 10.0 bonus checked below.
        postForm("/requestsmscode/", "phone", "+8613900000001", "usage", "signup");
        postForm("/users/signup/", "phone", "+8613900000001", "password", "secret1",
                "code", server.smsCode("+8613900000001"), "invitation", "TK0004");
        signIn();
        // One unread invite, which opening InviteActivity must clear.
        TalkieApplication.setInviteUnread(1);
        MeStudentActivity me = Robolectric.buildActivity(MeStudentActivity.class).setup().get();
        me.findViewById(R.id.viewInvite).performClick();
        InviteActivity invite = follow(me, InviteActivity.class);
        TextView share = invite.findViewById(R.id.tvShare);
        Waits.until("the invite info", () -> "邀请好友".contentEquals(share.getText()));
        assertEquals("TK0004", text(invite, R.id.tvInviteCode));
        assertEquals("已获得奖学金 10.0 元", text(invite, R.id.tvInfo));
        assertEquals("学员0001", text(rowView((RecyclerView) invite.findViewById(R.id.rv), 0), R.id.tvName));
        assertEquals(0, TalkieApplication.getInviteUnread());

        // Tapping the code copies it to the clipboard and shows a copied toast.
        invite.findViewById(R.id.view_invite_code).performClick();
        ClipboardManager clipboard = (ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("TK0004", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());

        share.performClick();
        // Sharing starts a chooser that wraps an ACTION_SEND intent carrying the share text and
        // the invite link with the student's code.
        Intent chooser = shadowOf(invite).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("我在 Talkie 和外教练口语，快来一起吧！\nhttps://api.invites.example/app/invite/student?code=TK0004",
                send.getStringExtra(Intent.EXTRA_TEXT));

        // The detail screen explains the bonus for each friend who signs up.
        invite.findViewById(R.id.viewInviteDetail).performClick();
        InviteDetailActivity detail = follow(invite, InviteDetailActivity.class);
        assertEquals("每成功邀请一位好友注册，你将获得10元奖学金，可用于支付上麦费用。",
                text(detail, R.id.tv));
    }
}
