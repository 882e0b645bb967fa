/*
 * Covers the wallet, balance top-up, transaction list, coupon list and study plan screens against
 * the ServerTest server. Navigation clicks a view and takes the activity started next (open), rows
 * come from rowView, and asynchronous loads are awaited with Waits.until or waitToast. Payment
 * outcomes are steered with PayTask.setPaidForTest and server.payOrder. Failures come from
 * server.failNext, or from a bare HttpServer that answering points the app at through a system
 * property.
 */
package com.syvevan.talkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.syvevan.talkie.activity.BalanceActivity;
import com.syvevan.talkie.activity.CouponListActivity;
import com.syvevan.talkie.activity.MeStudentActivity;
import com.syvevan.talkie.activity.MyStudyPlanActivity;
import com.syvevan.talkie.activity.SignInActivity;
import com.syvevan.talkie.activity.StudyPlanActivity;
import com.syvevan.talkie.activity.StudyPlanResultActivity;
import com.syvevan.talkie.activity.TransactionListActivity;
import com.syvevan.talkie.activity.WalletActivity;
import com.syvevan.talkie.app.TalkieApplication;
import com.syvevan.talkie.net.DateUtils;
import com.syvevan.talkie.widget.pageview.PageRecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class MoneyTest extends ServerTest {

    /**
     * Toast shown when paying fails after the plan has already been created; both plan tests
     * expect it because payment is left unpaid there.
     */
    private static final String PLAN_UNPAID = "支付失败，以为您创建了学习计划，记得按时上课哦！";

    /**
     * Clicks the view, then follow checks that the next started activity is of this type and
     * returns it.
     */
    private static <T extends Activity> T open(Activity from, int id, Class<T> type) throws Exception {
        from.findViewById(id).performClick();
        return follow(from, type);
    }

    private static View row(Activity activity, int list, int position) throws Exception {
        return rowView(activity.findViewById(list), position);
    }

    /**
     * Creates an Alipay top-up order on the server titled as a 50 top-up and returns its order
     * string; it stays unpaid until passed to server.payOrder.
     */
    private String recharge() throws Exception {
        return postForm("/transactions/alipay", "title", "充值50元").get("order_str").getAsString();
    }

    /**
     * Uses the app's own network-exception string resource, so the expected toast matches whatever
     * text that resource holds.
     */
    private static String networkError() {
        return RuntimeEnvironment.getApplication().getString(R.string.network_exception);
    }

    /** A server that answers every request 200 with this body; the app is pointed at it. */
    private static HttpServer answering(String body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress for the base
        // URL.
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bare.createContext("/", ex -> {
            // The content length is the UTF-8 byte count, which differs from the character count
            // for non-ASCII bodies.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        bare.start();
        // Points the app's base URL property at this server's port.
        System.setProperty("talkie.api.base.url", "http://127.0.0.1:" + bare.getAddress().getPort());
        return bare;
    }

    @Test
    public void walletShowsBalanceCouponsAndBadgeAfterSignIn() throws Exception {
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        // With no one signed in, the wallet starts sign-in and finishes itself.
        nextStartedActivity(wallet, SignInActivity.class);
        assertTrue(wallet.isFinishing());

        signIn();
        // One unread coupon is what makes ic_coupon_unread visible on the wallet.
        TalkieApplication.setCouponUnread(1);
        MeStudentActivity me = Robolectric.buildActivity(MeStudentActivity.class).setup().get();
        final WalletActivity w = open(me, R.id.viewWallet, WalletActivity.class);
        Waits.until("the wallet", () -> "50.0 元".equals(text(w, R.id.tvBalance)));
        assertEquals("1 张", text(w, R.id.tvCoupon));
        assertEquals(View.VISIBLE, w.findViewById(R.id.ic_coupon_unread).getVisibility());
    }

    @Test
    public void balanceTopUpUnpaidRecordsNothingPaidRefreshesBalance() throws Exception {
        signIn();
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        final BalanceActivity b = open(wallet, R.id.viewBalance, BalanceActivity.class);
        // The balance line is the signal that the screen's data has arrived; the promotion texts
        // are checked only after it.
        Waits.until("the promotions", () -> "余额：50.0 元".equals(text(b, R.id.tvBalance)));
        assertEquals("充值享优惠", text(b, R.id.tvSlogan));
        assertEquals("余额可用于支付上麦费用，充值金额不可提现。", text(b, R.id.tvDescription));
        assertEquals("充值100元送10元", text(b, R.id.tvPromotionTitle_1));
        assertEquals("¥100", text(b, R.id.tvPromotionPrice_1));
        assertEquals(View.INVISIBLE, b.findViewById(R.id.viewPromotion_3).getVisibility());

        b.findViewById(R.id.viewPromotion_1).performClick();
        // PayTask is not marked paid, so this first purchase fails. The server still recorded the
        // order for 100.00, the balance stays 50, and that order is the one transaction record.
        waitToast("支付失败");
        final String unpaid = server.lastOrderStr();
        assertTrue(unpaid.contains("total_amount=100.00"));
        assertEquals(50, get("/common/wallet/").get("balance").getAsDouble(), 0);
        assertEquals(1, get("/transactions/").getAsJsonArray("transaction_records").size());

        // Makes the next Alipay payment report success; it is reset in finally so later tests
        // again see failures.
        PayTask.setPaidForTest(true);
        try {
            b.findViewById(R.id.viewPromotion_1).performClick();
            b.getSupportFragmentManager().executePendingTransactions();
            // Alipay's server notice (payOrder) comes before the app, not yet looped, hears back.
            for (int i = 0; i < 500 && unpaid.equals(server.lastOrderStr()); i++) {
                Thread.sleep(10);
            }
            // Paying the new order adds 100 plus the 10 bonus to the 50 balance, giving the 160.0
            // the screen must show.
            assertTrue(server.payOrder(server.lastOrderStr()));
            Waits.until("the new balance", () -> "余额：160.0 元".equals(text(b, R.id.tvBalance)));
            assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        } finally {
            PayTask.setPaidForTest(false);
        }
    }

    @Test
    public void transactionsShowPagedRecords() throws Exception {
        signIn();
        // Eleven paid top-ups plus the record the account already has make twelve rows: a first
        // page of ten and a second page of two.
        for (int i = 0; i < 11; i++) {
            server.payOrder(recharge());
        }
        // Taken from the server so the shown time can be checked with the same DateUtils
        // formatting the list uses.
        JsonObject newest = get("/transactions/").getAsJsonArray("transaction_records").get(0).getAsJsonObject();
        BalanceActivity balance = Robolectric.buildActivity(BalanceActivity.class).setup().get();
        final TransactionListActivity list = open(balance, R.id.tvTransaction, TransactionListActivity.class);
        final PageRecyclerView rv = list.findViewById(R.id.rv);
        Waits.until("the first page", () -> rv.getAdapter().getItemCount() == 10);
        // Bringing row 9, the last row of the first page, into view is what loads the second page.
        row(list, R.id.rv, 9);
        Waits.until("the second page", () -> rv.getAdapter().getItemCount() == 12);
        // END means the list has no more pages to ask for.
        assertEquals(PageRecyclerView.LoadState.END, rv.loadState);

        View first = row(list, R.id.rv, 0);
        assertEquals("充值50元", text(first, R.id.tvDetail));
        assertEquals("50.0", text(first, R.id.tvAmount));
        assertEquals(DateUtils.formatDisplayTime(Long.parseLong(newest.get("createTime").getAsString())),
                text(first, R.id.tvTime));
        // The oldest row is the earlier top-up, whose detail text differs from the ones made
        // above.
        assertEquals("充值", text(row(list, R.id.rv, 11), R.id.tvDetail));

        // An answer without a status says so and leaves the list ready to load again.
        HttpServer bare = answering("{}");
        try {
            TransactionListActivity broken = Robolectric.buildActivity(TransactionListActivity.class).setup().get();
            waitToast("无法解析返回的数据");
            assertEquals(PageRecyclerView.LoadState.IDLE, ((PageRecyclerView) broken.findViewById(R.id.rv)).loadState);
        } finally {
            // stop(0) shuts the server down without waiting for exchanges in progress.
            bare.stop(0);
        }
    }

    @Test
    public void couponsListedAndUnreadClearedThenWalletShownAgainOnReturn() throws Exception {
        signIn();
        // A coupon load the server fails says so.
        server.failNext("/coupons", 500);
        Robolectric.buildActivity(CouponListActivity.class).setup();
        waitToast(networkError());
        // Clears the toasts recorded so far, so the later network-error wait cannot be met by this
        // one.
        ShadowToast.reset();

        TalkieApplication.setCouponUnread(1);
        ActivityController<WalletActivity> controller = Robolectric.buildActivity(WalletActivity.class).setup();
        final WalletActivity wallet = controller.get();
        final CouponListActivity coupons = open(wallet, R.id.viewCoupon, CouponListActivity.class);
        final RecyclerView rv = coupons.findViewById(R.id.rv);
        Waits.until("the coupons", () -> rv.getAdapter().getItemCount() == 1);
        assertEquals("¥10 优惠券", text(row(coupons, R.id.rv, 0), R.id.tv));
        // Opening the coupon list clears the unread count.
        assertEquals(0, TalkieApplication.getCouponUnread());

        // Returning to the wallet reloads it, so the badge now reflects the cleared unread count.
        controller.pause().resume();
        Waits.until("the wallet again", () -> "50.0 元".equals(text(wallet, R.id.tvBalance)));
        assertEquals("1 张", text(wallet, R.id.tvCoupon));
        assertEquals(View.GONE, wallet.findViewById(R.id.ic_coupon_unread).getVisibility());

        // A return whose fetch fails keeps what was shown.
        server.failNext("/common/wallet", 500);
        controller.pause().resume();
        waitToast(networkError());
        assertEquals("50.0 元", text(wallet, R.id.tvBalance));
    }

    @Test
    public void questionnaireMapsChoicesAndOpensRecommendation() throws Exception {
        signIn();
        // Step 1 of the questionnaire; picking the third option opens step 2 with its title and
        // options.
        Intent step1 = new Intent().putExtra("step", 1).putExtra("question", "学习目标");
        StudyPlanActivity target = Robolectric.buildActivity(StudyPlanActivity.class, step1).setup().get();
        assertEquals("商务英语口语", text(target, R.id.text_study_plan_third_option));
        StudyPlanActivity level = open(target, R.id.rel_study_plan_third, StudyPlanActivity.class);
        assertEquals("学习计划(2/3)", text(level, R.id.textTitle));
        assertEquals("初级", text(level, R.id.text_study_plan_second_option));

        level.findViewById(R.id.rel_study_plan_second).performClick();
        // Choosing the second level option opens the result screen. Its data extra must equal the
        // server's recommendation for current=beginner and target=business, which ties those two
        // choices to those query values.
        Intent result = nextStartedActivity(level, StudyPlanResultActivity.class);
        assertEquals(get("/study_plans/recommend?current=beginner&target=business").toString(),
                result.getStringExtra("data"));
    }

    @Test
    public void resultSelectsOnePlanAndConfirmPostsAndPaysIt() throws Exception {
        signIn();
        // The result screen is fed the exam recommendation directly, without going through the
        // questionnaire.
        Intent intent = new Intent().putExtra("data", get("/study_plans/recommend?current=beginner&target=exam").toString());
        final StudyPlanResultActivity result = Robolectric.buildActivity(StudyPlanResultActivity.class, intent).setup().get();
        final int list = R.id.exp_list_study_plan;
        // The first plan starts expanded, and row 3 is an invisible placeholder.
        assertEquals(View.VISIBLE, row(result, list, 0).findViewById(R.id.linear_study_plan_result_child).getVisibility());
        assertEquals("长期学习计划", text(row(result, list, 2), R.id.text_study_plan_result_title));
        assertEquals(View.INVISIBLE, row(result, list, 3).getVisibility());

        // Opening plan 1 must collapse plan 0, so only one plan is expanded at a time.
        row(result, list, 1).findViewById(R.id.rel_item).performClick();
        Waits.until("one plan open", () -> row(result, list, 1).findViewById(R.id.linear_study_plan_result_child)
                .getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row(result, list, 0).findViewById(R.id.linear_study_plan_result_child).getVisibility());

        // Confirm creates the selected plan on the server and then tries to pay it. Payment fails,
        // so the plan is saved with the unpaid status.
        result.findViewById(R.id.text_study_plan_confirm).performClick();
        waitToast(PLAN_UNPAID);
        JsonObject mine = get("/study_plans");
        assertEquals("标准计划", mine.getAsJsonObject("study_plan").get("title").getAsString());
        assertEquals("待支付", mine.getAsJsonObject("study_plan").get("status").getAsString());

        // A placeholder row's holder, rebound to a plan as on recycling, shows that plan.
        RecyclerView rv = result.findViewById(list);
        RecyclerView.ViewHolder holder = rv.getChildViewHolder(row(result, list, 3));
        rv.getAdapter().bindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, holder.itemView.getVisibility());
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.text_study_plan_period_cost).getVisibility());
    }

    @Test
    public void myStudyPlanPromptsQuestionnaireThenShowsPlanWithPay() throws Exception {
        signIn();
        MeStudentActivity me = Robolectric.buildActivity(MeStudentActivity.class).setup().get();
        final MyStudyPlanActivity empty = open(me, R.id.viewPlan, MyStudyPlanActivity.class);
        // With no plan on the server, the screen shows the prompt to create one, which opens step
        // 1 of the questionnaire.
        Waits.until("the prompt", () -> empty.findViewById(R.id.linear_create_plan).getVisibility() == View.VISIBLE);
        StudyPlanActivity step1 = open(empty, R.id.linear_create_plan_when_empty, StudyPlanActivity.class);
        assertEquals("流利地用英语交流", text(step1, R.id.text_study_plan_first_option));

        // The first recommended plan's title is posted to create a plan for the account.
        String url = get("/study_plans/recommend?current=beginner&target=exam").getAsJsonArray("plans")
                .get(0).getAsJsonObject().get("title").getAsString();
        postForm("/study_plans", "title", url);
        // The server's plan gives the subtitle, the page URL the web view must load, and an order
        // string that must be non-empty so there is an order to pay.
        final JsonObject plan = get("/study_plans");
        // Opened again from the same MeStudentActivity, now that a plan exists.
        final MyStudyPlanActivity mine = open(me, R.id.viewPlan, MyStudyPlanActivity.class);
        Waits.until("the plan", () -> mine.findViewById(R.id.linear_my_study_plan).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, mine.findViewById(R.id.linear_create_plan).getVisibility());
        assertEquals(plan.get("title").getAsString(), text(mine, R.id.tx_my_plan_subtitle));
        assertEquals(plan.get("href").getAsString(),
                shadowOf((WebView) mine.findViewById(R.id.webview_my_plan)).getLastLoadedUrl());
        assertNotEquals("", plan.get("order_str").getAsString());
        // Paying from this screen fails too, with the same toast as on the result screen.
        mine.findViewById(R.id.tx_to_pay).performClick();
        waitToast(PLAN_UNPAID);
    }
}
