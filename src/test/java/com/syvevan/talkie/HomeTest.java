/*
 * Drives the home screen against the server that ServerTest provides: paging and refreshing the
 * lesson list, booking from a row, the dialogs and banner shown on start, and where the title bar
 * leads. Tests set server and app state first (sign-in, bookings, failNext, version, stored
 * notifications) and only then build MainActivity, since the screen requests its data while
 * starting. The helpers read from the field home, so startHome or a direct assignment to home must
 * come before them. Replies from the network are awaited with Waits.until, while clicks that only
 * start activities are checked straight away.
 */
package com.syvevan.talkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.syvevan.talkie.activity.InviteActivity;
import com.syvevan.talkie.activity.LessonDetailActivity;
import com.syvevan.talkie.activity.MainActivity;
import com.syvevan.talkie.activity.MeStudentActivity;
import com.syvevan.talkie.activity.NoteListActivity;
import com.syvevan.talkie.activity.NotificationListActivity;
import com.syvevan.talkie.activity.SignInActivity;
import com.syvevan.talkie.activity.SignUpActivity;
import com.syvevan.talkie.adapter.SectionedLessonAdapter;
import com.syvevan.talkie.app.TalkieApplication;
import com.syvevan.talkie.dialog.LoadingDialogFragment;
import com.syvevan.talkie.model.Lesson;
import com.syvevan.talkie.widget.pageview.PageRecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class HomeTest extends ServerTest {

    /**
     * Latest home screen; some tests rebuild it and assign this field directly, and every helper
     * reads through it.
     */
    private MainActivity home;

    private MainActivity startHome() {
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        return home;
    }

    private PageRecyclerView list() {
        return home.findViewById(R.id.rv);
    }

    /**
     * The cast holds because the home list is backed by a SectionedLessonAdapter, whose getItem at
     * a row is then cast to Lesson by row.
     */
    private SectionedLessonAdapter adapter() {
        return (SectionedLessonAdapter) list().getAdapter();
    }

    private Lesson row(int position) {
        return (Lesson) adapter().getItem(position);
    }

    @Test
    public void homeListShowsBookedThenAvailablePagesRefreshesAndOpensLesson() throws Exception {
        signIn();
        post("/lessons/5/apply?type=2");
        startHome();
        // One booked lesson sits ahead of the available ones, so the first page has 11 rows where
        // an account without bookings sees 10; row 0 is the booked lesson 5 with rel_status 1 and
        // row 1 an unbooked lesson.
        Waits.until("the first page", () -> adapter().getItemCount() == 11);
        assertEquals(5, row(0).id);
        assertEquals(1, row(0).rel_status);
        assertEquals(0, row(1).rel_status);

        // Scrolling to the last row asks for the next page; it adds two rows, 11 to 13, and is the
        // last page, so loadState becomes END.
        list().scrollToPosition(10);
        Waits.until("the second page", () -> adapter().getItemCount() == 13);
        assertEquals(PageRecyclerView.LoadState.END, list().loadState);

        post("/lessons/6/apply?type=2");
        refresh();
        // The refresh replaces the list instead of appending to it: two booked rows plus the first
        // page of 10 give 12, with the newly booked lesson 6 second.
        Waits.until("the reloaded list", () -> adapter().getItemCount() == 12 && row(1).id == 6);

        // Clears intents started earlier in the test so the next one read is the one the row click
        // starts.
        shadowOf(home).clearNextStartedActivities();
        rowView(list(), 0).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(LessonDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(5, ((Lesson) intent.getSerializableExtra("com.syvevan.talkie.EXTRA_LESSON")).id);
    }

    /**
     * Calls the listener a pull gesture would call. SwipeRefreshLayout keeps it in the private
     * field mListener, so reflection with setAccessible is needed, and getDeclaredField throws
     * NoSuchFieldException if that field is renamed.
     */
    private void refresh() throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(home.findViewById(R.id.srl))).onRefresh();
    }

    /**
     * True while any LoadingDialogFragment is still attached to the home screen's fragment
     * manager.
     */
    private boolean loading() {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LoadingDialogFragment) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void failedReloadAndBookingCloseTheLoadingDialog() throws Exception {
        signIn();
        startHome();
        // Waiting for the loading dialog to go as well means a dialog seen later cannot be left
        // over from the first load.
        Waits.until("the first page", () -> adapter().getItemCount() == 10 && !loading());
        final SwipeRefreshLayout srl = home.findViewById(R.id.srl);
        server.failNext("/index", 500);
        // Row 9 is the last of the first page, so this sends the next-page request, which gets the
        // failed /index reply.
        list().scrollToPosition(9);
        Waits.until("the failed next page", () -> !srl.isRefreshing() && !loading());
        assertEquals("网络异常，请稍后重试", ShadowToast.getTextOfLatestToast());
        // The load state goes back to IDLE, not END or a stuck loading state, so a later scroll
        // can ask for the page again.
        assertEquals(PageRecyclerView.LoadState.IDLE, list().loadState);

        final TextView book = rowView(list(), 1).findViewById(R.id.ivLive);
        // Clearing the toast lets the wait below see only the toast from the failed booking.
        ShadowToast.reset();
        server.failNext("/lessons/", 500);
        book.performClick();
        Waits.until("the failed booking", () -> ShadowToast.getLatestToast() != null && !loading());
        assertEquals("网络异常，请稍后重试", ShadowToast.getTextOfLatestToast());
        // A failed booking leaves the row's rel_status at 0.
        assertEquals(0, row(1).rel_status);
    }

    @Test
    public void reboundRowWithoutTopicAndUnlistedStatusShowsNoBadge() throws Exception {
        startHome();
        Waits.until("the first page", () -> adapter().getItemCount() == 10);
        final TextView book = rowView(list(), 1).findViewById(R.id.ivLive);
        assertEquals("预约", book.getText().toString());
        // Changing the model and notifying with the "status" payload rebinds the same row view
        // held in book, so the label is checked on that view rather than a new one.
        row(1).status = 4;
        row(1).topic = null;
        adapter().notifyItemChanged(1, "status");
        Waits.until("the rebound row", () -> !"预约".equals(book.getText().toString()));
        assertEquals("", book.getText().toString());
        // With status 4 and no topic the label is emptied and its click listener removed, not just
        // left as it was.
        assertFalse(book.hasOnClickListeners());
    }

    /**
     * ShadowDialog.getShownDialogs also keeps dialogs that were shown and later closed, so only
     * those still showing are counted.
     */
    private static int openDialogs() {
        int open = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                open++;
            }
        }
        return open;
    }

    @Test
    public void homeShowsRecommendationVersionPromptAndNotificationBanner() throws Exception {
        signIn();
        server.setVersion(2, 1);
        // Expected values come from the server before the screen starts, so the assertions match
        // whatever it returns for the recommendation and the version.
        final long recommended = get("/index/recommend/").get("lesson_id").getAsLong();
        final String versionDetail = get("/common/version/").get("detail").getAsString();
        startHome();

        final TextView banner = home.findViewById(R.id.tvNotification);
        Waits.until("the banner", () -> banner.getVisibility() == View.VISIBLE);
        assertEquals("你有2条外教点评", banner.getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.tvNotificationCount).getVisibility());

        // Two dialogs open on start here: the recommendation and the version prompt.
        Waits.until("both dialogs", () -> openDialogs() == 2);
        AlertDialog version = null;
        Dialog recommendation = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) {
                continue;
            }
            // The recommendation dialog is told apart by holding tvOperation_1; any other showing
            // dialog is taken as the version AlertDialog.
            if (dialog.findViewById(R.id.tvOperation_1) != null) {
                recommendation = dialog;
            } else {
                version = (AlertDialog) dialog;
            }
        }
        assertNotNull(version);
        assertEquals(versionDetail, ((TextView) version.findViewById(android.R.id.message)).getText().toString());
        assertEquals("更新", version.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // The recommendation's operation opens the lesson detail for the lesson id fetched from
        // the server above.
        recommendation.findViewById(R.id.tvOperation_1).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(LessonDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(recommended, ((Lesson) intent.getSerializableExtra("com.syvevan.talkie.EXTRA_LESSON")).id);
    }

    @Test
    public void versionBelowMinimumAsksForUpdateWithoutCancel() throws Exception {
        // With these version numbers the forced-update prompt shows; the recommendation dialog
        // still opens too, hence the wait for two dialogs.
        server.setVersion(3, 2);
        startHome();
        Waits.until("the update dialog", () -> openDialogs() == 2);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.tvOperation_1) == null) {
                AlertDialog update = (AlertDialog) dialog;
                assertEquals("您的版本过低，已无法使用现有功能，请点击下方\"更新\"按钮",
                        ((TextView) update.findViewById(android.R.id.message)).getText().toString());
                // The negative button is hidden, so the prompt offers only the update.
                assertEquals(View.GONE, update.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
                return;
            }
        }
        // Reached only if no showing dialog lacked tvOperation_1.
        throw new AssertionError("no update dialog");
    }

    @Test
    public void bannerShowsUnreadNotificationHidesReadOneThenShowsInvite() throws Exception {
        // expire_time is a minute in the future, so the stored notification is still current and
        // takes the banner ahead of the unread invite.
        TalkieApplication.setLastNotification("{\"id\":7,\"title\":\"新课程\",\"status\":11,\"expire_time\":"
                + (System.currentTimeMillis() + 60000) + "}");
        TalkieApplication.setInviteUnread(1);
        TalkieApplication.setInviteMessage("好友已加入");
        startHome();
        TextView banner = home.findViewById(R.id.tvNotification);
        assertEquals("新课程", banner.getText().toString());
        banner.performClick();
        assertEquals(NotificationListActivity.class.getName(), startedActivity(home));

        // A read but unexpired notification hides the banner on a new home screen altogether, even
        // though an invite is still unread.
        TalkieApplication.updateLastNotificationStatus();
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, home.findViewById(R.id.tvNotification).getVisibility());

        // An expire_time of 1 millisecond after the epoch is long past, so the notification no
        // longer counts and the invite message takes the banner.
        TalkieApplication.setLastNotification("{\"id\":7,\"title\":\"新课程\",\"status\":11,\"expire_time\":1}");
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        banner = home.findViewById(R.id.tvNotification);
        assertEquals("好友已加入", banner.getText().toString());
        banner.performClick();
        assertEquals(InviteActivity.class.getName(), startedActivity(home));
    }

    @Test
    public void titleBarOpensSignUpWhenSignedOutAndOwnScreensWhenSignedIn() throws Exception {
        startHome();
        // Signed out, both title-bar buttons lead to sign-up.
        home.findViewById(R.id.ivTitleBarLeft).performClick();
        assertEquals(SignUpActivity.class.getName(), startedActivity(home));
        home.findViewById(R.id.ivTitleBarRight).performClick();
        assertEquals(SignUpActivity.class.getName(), startedActivity(home));

        // The same screen is used after signing in, so the title bar checks sign-in state when
        // clicked, not when built.
        signIn();
        home.findViewById(R.id.ivTitleBarLeft).performClick();
        assertEquals(MeStudentActivity.class.getName(), startedActivity(home));
        home.findViewById(R.id.ivTitleBarRight).performClick();
        assertEquals(NoteListActivity.class.getName(), startedActivity(home));
    }

    @Test
    public void bookingFromRowShowsServerRefusalThenBooks() throws Exception {
        startHome();
        Waits.until("the first page", () -> adapter().getItemCount() == 10);
        final TextView book = rowView(list(), 1).findViewById(R.id.ivLive);
        final long lessonId = row(1).id;
        assertEquals("预约", book.getText().toString());

        // Signed out, the server refuses the booking; the screen toasts the refusal and opens
        // sign-in.
        book.performClick();
        Waits.until("the refusal", () -> ShadowToast.getLatestToast() != null);
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(SignInActivity.class.getName(), startedActivity(home));

        signIn();
        // The same row view is clicked again after signing in; success sets rel_status to 1,
        // relabels the row, and the server then lists the lesson first in my_appointments.
        book.performClick();
        Waits.until("the booked row", () -> row(1).rel_status == 1);
        assertEquals("已预约", text(rowView(list(), 1), R.id.ivLive));
        assertEquals(lessonId, get("/index/").getAsJsonArray("my_appointments").get(0)
                .getAsJsonObject().get("id").getAsLong());
    }
}
