/*
 * Robolectric tests of the account screens against the server that ServerTest provides. They cover
 * sign-up and sign-in, profile and phone editing, the Me, Settings and About screens, push alias
 * and tag binding, and network error handling. Each test drives views by clicking and typing,
 * waits for background requests with Waits.until, and checks the UI together with the server's
 * record of the user, the saved account preferences and push state. Reflection reads and resets
 * PushAgent and TagManager internals so push bindings can be asserted per test.
 */
package com.syvevan.talkie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.syvevan.talkie.activity.AboutActivity;
import com.syvevan.talkie.activity.CountryListActivity;
import com.syvevan.talkie.activity.EvaluationListActivity;
import com.syvevan.talkie.activity.Input1Activity;
import com.syvevan.talkie.activity.Input2Activity;
import com.syvevan.talkie.activity.InviteActivity;
import com.syvevan.talkie.activity.LessonListOfUserActivity;
import com.syvevan.talkie.activity.MainActivity;
import com.syvevan.talkie.activity.MeStudentActivity;
import com.syvevan.talkie.activity.MyStudyPlanActivity;
import com.syvevan.talkie.activity.NotificationListActivity;
import com.syvevan.talkie.activity.PhoneEditActivity;
import com.syvevan.talkie.activity.ProfileEditActivity;
import com.syvevan.talkie.activity.SettingActivity;
import com.syvevan.talkie.activity.SignInActivity;
import com.syvevan.talkie.activity.SignUpActivity;
import com.syvevan.talkie.activity.WalletActivity;
import com.syvevan.talkie.adapter.SectionedLessonAdapter;
import com.syvevan.talkie.app.TalkieApplication;
import com.syvevan.talkie.data.AccountManager;
import com.syvevan.talkie.model.Lesson;
import com.syvevan.talkie.model.User;
import com.syvevan.talkie.net.HttpClient;
import com.syvevan.talkie.widget.pageview.PageRecyclerView;
import com.umeng.message.PushAgent;
import com.umeng.message.tag.TagManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import okhttp3.Request;
import okhttp3.Response;
import stubserver.TalkieServer;

public class AccountTest extends ServerTest {

    /**
     * Extra key the text editors read their starting text from and return the edited text under.
     */
    private static final String CONTENT = "com.syvevan.talkie.extra.CONTENT";

    @Before
    public void freshPushAgent() throws Exception {
        // Clears PushAgent's static instance field before every test, so an agent holding an
        // earlier test's aliases and tags is not reused.
        Field instance = PushAgent.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * setText fires the field's text watchers, so button enabling reacts just as it does to
     * typing.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Hands the result of the screen follow() started back to its caller. */
    private static void answer(Activity caller, Activity callee) {
        // Robolectric does not deliver a finished screen's result by itself. Passing the callee's
        // launch intent lets the caller's shadow match it to the request code it started with.
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(),
                shadowOf(callee).getResultIntent());
    }

    private String mine(String field) throws Exception {
        // Reads from the server rather than the app, so assertions show what was really stored. A
        // missing or JSON-null field reads as null; anything else reads as its string form.
        JsonElement value = get("/users/me/").getAsJsonObject("user").get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static Map<String, ?> savedAccount() {
        // The "account" preferences file that login fills; an empty map means no login is kept.
        return RuntimeEnvironment.getApplication().getSharedPreferences("account", 0).getAll();
    }

    @SuppressWarnings("unchecked")
    private static Set<String> pushAliases() throws Exception {
        Field aliases = PushAgent.class.getDeclaredField("aliases");
        aliases.setAccessible(true);
        // Aliases are kept per alias type. Only type "NONE" is read, and an absent entry reads as
        // an empty set.
        Set<String> set = ((Map<String, Set<String>>) aliases.get(PushAgent.getInstance(null))).get("NONE");
        return set == null ? Collections.<String>emptySet() : set;
    }

    @SuppressWarnings("unchecked")
    private static Set<String> pushTags() throws Exception {
        Field tags = TagManager.class.getDeclaredField("tags");
        tags.setAccessible(true);
        return (Set<String>) tags.get(PushAgent.getInstance(null).getTagManager());
    }

    /** How many lessons the home list shows as the user's bookings. */
    private static int bookedOnHome(MainActivity home) {
        // Items mix Lesson rows with other entries; a Lesson with rel_status 1 counts as booked.
        SectionedLessonAdapter lessons = (SectionedLessonAdapter) ((PageRecyclerView) home.findViewById(R.id.rv)).getAdapter();
        int booked = 0;
        for (int i = 0; i < lessons.getItemCount(); i++) {
            if (lessons.getItem(i) instanceof Lesson && ((Lesson) lessons.getItem(i)).rel_status == 1) booked++;
        }
        return booked;
    }

    /** Waits for the network error toast with the screen's loading dialog gone. */
    private static void waitNetworkError(FragmentActivity screen) throws Exception {
        // Both conditions are needed, because the toast can appear before the loading dialog
        // fragment is removed.
        Waits.until("the network error", () -> "网络异常，请稍后重试".equals(ShadowToast.getTextOfLatestToast())
                && screen.getSupportFragmentManager().findFragmentByTag("loading") == null);
        // Resetting lets the next wait look for a fresh toast instead of matching this one.
        ShadowToast.reset();
    }

    /** Taps the avatar, picks an image in the gallery and answers the crop intent the screen then starts. */
    private static Intent pickForCrop(Activity edit) {
        edit.findViewById(R.id.viewPortrait).performClick();
        // getNextStartedActivity also removes the intent it returns, so the crop intent read next
        // is the one started in reply to the pick result.
        Intent pick = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick result carries a media content uri as the chosen image.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/images/1")));
        Intent crop = shadowOf(edit).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        return crop;
    }

    /** Writes the cropped image where the crop intent asks for it. */
    private static void writeCrop(Intent crop, byte[] image) throws Exception {
        // Writing the bytes to the crop intent's output Uri does the crop app's part.
        Files.write(new File(((Uri) crop.getParcelableExtra("output")).getPath()).toPath(), image);
    }

    @Test
    public void signUpWithPickedRegionAndSmsCodeSavesLoginBindsPushAndOpensHome() throws Exception {
        final SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        signUp.findViewById(R.id.tvPhoneRegionCode).performClick();
        // The region click starts the country list, which the test then drives directly.
        final CountryListActivity picker = follow(signUp, CountryListActivity.class);
        final PageRecyclerView countries = picker.findViewById(R.id.rv);
        Waits.until("the countries", () -> countries.getAdapter().getItemCount() > 0);
        // Row 1 must be the +852 region, as the assertion after the result is handed back shows.
        rowView(countries, 1).performClick();
        answer(signUp, picker);
        assertEquals("+852", text(signUp, R.id.tvPhoneRegionCode));

        type(signUp, R.id.etPhone, "61234567");
        final TextView sms = signUp.findViewById(R.id.tvSmsCodeRequest);
        sms.performClick();
        // A disabled button means the countdown has begun.
        Waits.until("the countdown", () -> !sms.isEnabled());
        assertTrue(sms.getText().toString().endsWith("seconds remaining"));
        type(signUp, R.id.etPassword, "secret1");
        // The server files the code under the full number, region code followed by the local
        // number.
        type(signUp, R.id.etSmsCode, server.smsCode("+85261234567"));
        signUp.findViewById(R.id.tvConfirm).performClick();
        nextStartedActivity(signUp, MainActivity.class);

        // Server record, stored login id, saved IM identifier and push alias must all name the
        // same new user, and tag "1" must be bound.
        assertEquals("+85261234567", mine("phone"));
        assertEquals(mine("id"), TalkieApplication.getLoginUserId() + "");
        assertEquals(mine("im_user_id"), savedAccount().get("identifier"));
        assertEquals(Collections.singleton(mine("id")), pushAliases());
        assertTrue(pushTags().contains("1"));
        // A fresh home screen's left title button leads to the Me screen once logged in; signed
        // out, it leads to sign-up.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.ivTitleBarLeft).performClick();
        assertEquals(MeStudentActivity.class.getName(), startedActivity(home));
    }

    @Test
    public void signUpButtonsEnableOnlyWithTheirFields() {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        View sms = signUp.findViewById(R.id.tvSmsCodeRequest);
        View confirm = signUp.findViewById(R.id.tvConfirm);
        // The SMS button needs only the phone, while confirm also needs password and code; the
        // steps below clear one field at a time.
        assertFalse(sms.isEnabled() || confirm.isEnabled());
        type(signUp, R.id.etPassword, "secret1");
        type(signUp, R.id.etSmsCode, "123456");
        assertFalse(sms.isEnabled() || confirm.isEnabled());
        // A phone of only 3 digits enables both buttons, so no length rule is applied.
        type(signUp, R.id.etPhone, "139");
        assertTrue(sms.isEnabled() && confirm.isEnabled());
        type(signUp, R.id.etSmsCode, "");
        assertTrue(sms.isEnabled());
        assertFalse(confirm.isEnabled());
        type(signUp, R.id.etSmsCode, "1");
        type(signUp, R.id.etPassword, "");
        assertFalse(confirm.isEnabled());
        type(signUp, R.id.etPassword, "secret1");
        type(signUp, R.id.etPhone, "");
        assertFalse(sms.isEnabled() || confirm.isEnabled());
    }

    @Test
    public void wrongSmsCodeOrPasswordShowsServerMessageAndSavesNothing() throws Exception {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(signUp, R.id.etPhone, "13900001111");
        signUp.findViewById(R.id.tvSmsCodeRequest).performClick();
        // With no region chosen, the number is filed under +86.
        Waits.until("the code", () -> server.smsCode("+8613900001111") != null);
        type(signUp, R.id.etPassword, "secret1");
        // Dropping the first character leaves a code one digit short, which can't match.
        type(signUp, R.id.etSmsCode, server.smsCode("+8613900001111").substring(1));
        signUp.findViewById(R.id.tvConfirm).performClick();
        waitToast("验证码错误");

        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        type(signIn, R.id.etPhone, "13800000000");
        type(signIn, R.id.etPassword, "wrong-password");
        signIn.findViewById(R.id.tvConfirm).performClick();
        waitToast("手机号或密码错误");
        // Neither failure logs in, saves an account or leaves either screen.
        assertFalse(TalkieApplication.isLoggedIn());
        assertTrue(savedAccount().isEmpty());
        assertNull(startedActivity(signUp));
        assertNull(startedActivity(signIn));
    }

    @Test
    public void signInFromSignUpLinkSavesLoginBindsPushAndRefreshesHome() throws Exception {
        signIn();
        // Books lesson 2 as this user through the API, then drops the token so home first loads
        // signed out.
        post("/lessons/2/apply?type=2");
        TalkieApplication.clearToken();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // The signed-out first page holds 10 rows, none of them booked.
        Waits.until("the signed-out list", () -> home.get().findViewById(R.id.rv) != null
                && ((PageRecyclerView) home.get().findViewById(R.id.rv)).getAdapter().getItemCount() == 10);
        assertEquals(0, bookedOnHome(home.get()));
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        signUp.findViewById(R.id.tvSignIn).performClick();
        SignInActivity signIn = follow(signUp, SignInActivity.class);
        type(signIn, R.id.etPhone, "13800000000");
        type(signIn, R.id.etPassword, PASSWORD);
        signIn.findViewById(R.id.tvConfirm).performClick();
        // newIntent hands the intent that sign-in started to the running home, which must then
        // reload as the signed-in user and show the booking.
        home.newIntent(nextStartedActivity(signIn, MainActivity.class));
        Waits.until("the booked lesson on home", () -> bookedOnHome(home.get()) == 1);
        // The phone 13800000000 belongs to user 4, whose IM identifier is talkie_4.
        assertEquals(4, TalkieApplication.getLoginUserId());
        assertEquals("小明", mine("name"));
        assertEquals("talkie_4", savedAccount().get("identifier"));
        assertEquals(Collections.singleton("4"), pushAliases());
        assertTrue(pushTags().contains("1"));
    }

    @Test
    public void countryPickerPagesAllCountriesAndProfileStoresPickedName() throws Exception {
        signIn();
        final ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
        edit.findViewById(R.id.viewHomeTown).performClick();
        CountryListActivity picker = follow(edit, CountryListActivity.class);
        assertTrue(picker.getIntent().getBooleanExtra("is_all", false));
        final PageRecyclerView countries = picker.findViewById(R.id.rv);
        // The first page is at least 10 rows.
        Waits.until("the first page", () -> countries.getAdapter().getItemCount() >= 10);
        // Bringing position 9, the last row of the first page, into view fires onScrolled and
        // requests the next page.
        countries.scrollToPosition(9);
        // Twelve countries in all: the second page adds 2 and, being the last, leaves the list at
        // END.
        Waits.until("the second page", () -> countries.getAdapter().getItemCount() == 12
                && countries.loadState == PageRecyclerView.LoadState.END);
        rowView(countries, 11).performClick();
        answer(edit, picker);
        // The profile stores the picked row's country name, shown on screen and saved on the
        // server as home_country.
        Waits.until("the home country", () -> "New Zealand".equals(text(edit, R.id.tvLocationHome)));
        assertEquals("New Zealand", mine("home_country"));
    }

    @Test
    public void meShowsProfileScoresBadgesAndOpensEachRow() throws Exception {
        signIn();
        // Unread counts are set before the screen is built: invite and evaluation badges are lit,
        // wallet stays off.
        TalkieApplication.setInviteUnread(1);
        TalkieApplication.setEvaluationUnread(2);
        final MeStudentActivity me = Robolectric.buildActivity(MeStudentActivity.class).setup().get();
        Waits.until("the profile", () -> "小明".equals(text(me, R.id.tvUserName)));
        assertEquals(mine("fluency"), text(me, R.id.tvFluency));
        assertEquals(mine("pronunciation"), text(me, R.id.tvPronunciation));
        assertEquals(mine("listening"), text(me, R.id.tvListening));
        assertEquals(View.VISIBLE, me.findViewById(R.id.ic_invite_unread).getVisibility());
        assertEquals(View.GONE, me.findViewById(R.id.ic_wallet_unread).getVisibility());
        assertEquals(View.VISIBLE, me.findViewById(R.id.ic_evaluation_unread).getVisibility());

        int[] rows = {R.id.viewWallet, R.id.viewInvite, R.id.viewNotification, R.id.viewClassHistory,
                R.id.viewPlan, R.id.viewSetting, R.id.tvProfileEdit, R.id.viewEvaluation};
        Class<?>[] screens = {WalletActivity.class, InviteActivity.class, NotificationListActivity.class,
                LessonListOfUserActivity.class, MyStudyPlanActivity.class, SettingActivity.class,
                ProfileEditActivity.class, EvaluationListActivity.class};
        Intent intent = null;
        // Each click's intent is removed as it is read, so the rows are checked in order, and the
        // last intent is the evaluation list.
        for (int i = 0; i < rows.length; i++) {
            me.findViewById(rows[i]).performClick();
            intent = shadowOf(me).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
        }
        // Only the evaluation list intent's extra is checked; it carries the signed-in user, id 4.
        assertEquals(4, ((User) intent.getSerializableExtra("com.syvevan.talkie.extra.STUDENT")).id);
    }

    @Test
    public void notificationBadgeLightsOnlyForUnreadNotificationBeforeItExpires() throws Exception {
        signIn();
        long later = System.currentTimeMillis() + 60000;
        // Status 11 with an expiry a minute ahead lights the badge, while an expiry of 1, long
        // past, or status 10 leaves it gone.
        String[] stored = {"{\"id\":7,\"status\":11,\"expire_time\":" + later + "}",
                "{\"id\":7,\"status\":11,\"expire_time\":1}", "{\"id\":7,\"status\":10,\"expire_time\":" + later + "}"};
        int[] badge = {View.VISIBLE, View.GONE, View.GONE};
        for (int i = 0; i < stored.length; i++) {
            TalkieApplication.setLastNotification(stored[i]);
            // Each case stores its notification first and then builds a new screen.
            MeStudentActivity me = Robolectric.buildActivity(MeStudentActivity.class).setup().get();
            assertEquals(stored[i], badge[i], me.findViewById(R.id.ic_notification_unread).getVisibility());
        }
    }

    @Test
    public void profileEditPostsNameGenderBioAndUploadedAvatar() throws Exception {
        signIn();
        // Registers a handler for the gallery pick intent, so the package manager reports an app
        // able to resolve ACTION_PICK.
        Intent gallery = new Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        ResolveInfo galleryApp = new ResolveInfo();
        galleryApp.activityInfo = new ActivityInfo();
        galleryApp.activityInfo.packageName = "gallery";
        galleryApp.activityInfo.name = "gallery.Pick";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(gallery, galleryApp);
        ActivityController<ProfileEditActivity> screen = Robolectric.buildActivity(ProfileEditActivity.class).setup();
        final ProfileEditActivity edit = screen.get();
        Waits.until("the profile", () -> "小明".equals(text(edit, R.id.tvName)));
        // An upload host that did not issue the token refuses it: the avatar stays, later edits still save.
        TalkieServer otherHost = new TalkieServer(0);
        otherHost.start();
        // Uploads go to the second server through this system property, which is pointed back at
        // the main server after the error.
        System.setProperty("talkie.upload.host", "127.0.0.1:" + otherHost.getPort());
        Intent refused = pickForCrop(edit);
        writeCrop(refused, "refused avatar".getBytes("UTF-8"));
        // The result intent is empty, because the screen reads the image from the output file and
        // not from the result.
        shadowOf(edit).receiveResult(refused, Activity.RESULT_OK, new Intent());
        waitNetworkError(edit);
        otherHost.stop();
        System.setProperty("talkie.upload.host", "127.0.0.1:" + server.getPort());

        edit.findViewById(R.id.viewName).performClick();
        Input1Activity input = follow(edit, Input1Activity.class);
        assertEquals("小明", text(input, R.id.et));
        type(input, R.id.et, "小红");
        input.findViewById(R.id.tvTitleBarRight).performClick();
        answer(edit, input);
        Waits.until("the new name", () -> "小红".equals(text(edit, R.id.tvName)));

        edit.findViewById(R.id.viewGender).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Waits.until("the gender", () -> "女".equals(text(edit, R.id.tvGender)));
        assertEquals("2", mine("gender"));

        ShadowToast.reset();
        edit.findViewById(R.id.viewBio).performClick();
        AlertDialog bio = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) bio.findViewById(R.id.custom)).getChildAt(0)).setText("I like travel.");
        bio.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Waits.until("the bio", () -> "I like travel.".equals(mine("detail")));
        // Waits for both the success toast and the removal of the loading dialog, so the next pick
        // does not race the reload.
        Waits.until("the reload", () -> edit.getString(R.string.update_succeeded).equals(ShadowToast.getTextOfLatestToast())
                && edit.getSupportFragmentManager().findFragmentByTag("loading") == null);

        // The system may recreate the screen while the crop app runs.
        Intent crop = pickForCrop(edit);
        // Recreating between starting the crop and receiving its result checks that the pending
        // crop survives; the result goes to the new instance from screen.get().
        screen.recreate();
        byte[] image = "cropped avatar".getBytes("UTF-8");
        writeCrop(crop, image);
        shadowOf(screen.get()).receiveResult(crop, Activity.RESULT_OK, new Intent());
        Waits.until("the avatar", () -> mine("avatar") != null);
        // Uploaded avatars live under /files/avatar/ followed by the user id, here 4.
        assertTrue(mine("avatar").startsWith(server.getBaseUrl() + "/files/avatar/4/"));
        // Fetching with the app's client also sends the token, and shows the stored bytes equal
        // the cropped image.
        try (Response file = HttpClient.client.newCall(new Request.Builder().url(mine("avatar")).build()).execute()) {
            assertArrayEquals(image, file.body().bytes());
        }
    }

    @Test
    public void phoneChangeFromSettingsMarksEmptyFieldsThenUpdatesPhone() throws Exception {
        signIn();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.viewPhone).performClick();
        PhoneEditActivity edit = follow(settings, PhoneEditActivity.class);
        EditText phone = edit.findViewById(R.id.etPhone);
        EditText code = edit.findViewById(R.id.etSmsCode);
        edit.findViewById(R.id.tvConfirm).performClick();
        // Empty fields are flagged one at a time: first only the phone, then the code once the
        // phone is filled.
        assertEquals("不能为空", phone.getError().toString());
        assertNull(code.getError());
        phone.setText("13900002222");
        edit.findViewById(R.id.tvConfirm).performClick();
        assertEquals("不能为空", code.getError().toString());

        edit.findViewById(R.id.tvSmsCodeRequest).performClick();
        Waits.until("the code", () -> server.smsCode("+8613900002222") != null);
        code.setText(server.smsCode("+8613900002222"));
        edit.findViewById(R.id.tvConfirm).performClick();
        nextStartedActivity(edit, MainActivity.class);
        // Error code 0 when signing in with the new phone and the same password shows the change
        // reached the account.
        assertEquals(0, postForm("/users/signin/", "phone", "+8613900002222", "password", PASSWORD)
                .getAsJsonObject("status").get("error_code").getAsInt());
    }

    @Test
    public void httpErrorsAndUnreadableAnswersDismissLoadingAndShowNetworkError() throws Exception {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(signUp, R.id.etPhone, "13900001111");
        type(signUp, R.id.etPassword, "secret1");
        type(signUp, R.id.etSmsCode, "123456");
        // The next call to this path answers 500, so each click below meets exactly one failure.
        server.failNext("/requestsmscode", 500);
        signUp.findViewById(R.id.tvSmsCodeRequest).performClick();
        waitNetworkError(signUp);
        server.failNext("/users/signup", 500);
        signUp.findViewById(R.id.tvConfirm).performClick();
        waitNetworkError(signUp);
        // A 200 answer that is an HTML page, not JSON: the stand-in's topic page.
        System.setProperty("talkie.api.base.url", server.getBaseUrl() + "/topics/1/detail?path=");
        signUp.findViewById(R.id.tvConfirm).performClick();
        waitNetworkError(signUp);
        System.setProperty("talkie.api.base.url", server.getBaseUrl());

        signIn();
        PhoneEditActivity phone = Robolectric.buildActivity(PhoneEditActivity.class).setup().get();
        type(phone, R.id.etPhone, "13900002222");
        type(phone, R.id.etSmsCode, "123456");
        server.failNext("/requestsmscode", 500);
        phone.findViewById(R.id.tvSmsCodeRequest).performClick();
        waitNetworkError(phone);
        server.failNext("/users/phone", 500);
        phone.findViewById(R.id.tvConfirm).performClick();
        waitNetworkError(phone);

        server.failNext("/users/me", 500);
        // The profile screen's first load fails, so the error appears without any click.
        waitNetworkError(Robolectric.buildActivity(ProfileEditActivity.class).setup().get());

        CountryListActivity picker = Robolectric.buildActivity(CountryListActivity.class,
                new Intent().putExtra("is_all", true)).setup().get();
        PageRecyclerView countries = picker.findViewById(R.id.rv);
        Waits.until("the first page", () -> countries.getAdapter().getItemCount() == 10);
        server.failNext("/countries", 500);
        countries.scrollToPosition(9);
        waitNetworkError(picker);
        // After a failed next page, the refresh spinner stops and loadState is back at IDLE, so
        // scrolling again can retry.
        assertFalse(((SwipeRefreshLayout) picker.findViewById(R.id.srl)).isRefreshing());
        assertEquals(PageRecyclerView.LoadState.IDLE, countries.loadState);
    }

    @Test
    public void settingsOpensAboutAndSignsOutEverywhere() throws Exception {
        signIn();
        post("/lessons/2/apply?type=2");
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        Waits.until("the booked lesson on home", () -> bookedOnHome(home.get()) == 1);
        // Binds an alias and a tag directly, so sign-out has push bindings to remove.
        PushAgent.getInstance(null).addAlias("4", "NONE", (ok, message) -> { });
        PushAgent.getInstance(null).getTagManager().add((ok, result) -> { }, "1");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.viewAbout).performClick();
        assertEquals(AboutActivity.class.getName(), startedActivity(settings));
        settings.findViewById(R.id.tvSignOut).performClick();
        home.newIntent(nextStartedActivity(settings, MainActivity.class));
        Waits.until("home without the booking", () -> bookedOnHome(home.get()) == 0);
        assertFalse(TalkieApplication.isLoggedIn());
        assertNull(AccountManager.getInstance().getIdentifier());
        assertTrue(savedAccount().isEmpty());
        assertTrue(pushAliases().isEmpty());
        // After sign-out, the only tag left is "-1".
        assertEquals(Collections.singleton("-1"), pushTags());
        home.get().findViewById(R.id.ivTitleBarLeft).performClick();
        // Signed out, the left title button opens sign-up instead of the Me screen.
        assertEquals(SignUpActivity.class.getName(), startedActivity(home.get()));
    }

    @Test
    public void aboutShowsVersionAndTenthTapFlipsDebugModeAndSignsOut() throws Exception {
        signIn();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("1.0", text(about, R.id.tvVersion));
        // debugMode is static and outlives the test, so the finally block puts it back.
        boolean debug = TalkieApplication.debugMode;
        try {
            // Nine taps change nothing; the tenth flips debug mode, signs out and reopens home.
            for (int i = 0; i < 9; i++) {
                about.findViewById(R.id.tv).performClick();
            }
            assertEquals(debug, TalkieApplication.debugMode);
            assertTrue(TalkieApplication.isLoggedIn());
            about.findViewById(R.id.tv).performClick();
            assertEquals(!debug, TalkieApplication.debugMode);
            nextStartedActivity(about, MainActivity.class);
            assertFalse(TalkieApplication.isLoggedIn());
            assertTrue(savedAccount().isEmpty());
        } finally {
            TalkieApplication.debugMode = debug;
        }
    }

    @Test
    public void textEditorsTakeTitleAndTextFromExtrasAndReturnTheEdit() {
        for (Class<? extends Activity> editor : Arrays.asList(Input1Activity.class, Input2Activity.class)) {
            Activity plain = Robolectric.buildActivity(editor).setup().get();
            // Without extras, both editors fall back to the title 编辑 and empty text.
            assertEquals("编辑", text(plain, R.id.tvTitleBarCenter));
            assertEquals("", text(plain, R.id.et));
            Intent extras = new Intent(RuntimeEnvironment.getApplication(), editor)
                    .putExtra("com.syvevan.talkie.extra.TITLE", "昵称").putExtra(CONTENT, "小明");
            Activity input = Robolectric.buildActivity(editor, extras).setup().get();
            assertEquals("昵称", text(input, R.id.tvTitleBarCenter));
            assertEquals("小明", text(input, R.id.et));
            type(input, R.id.et, "小红");
            input.findViewById(R.id.tvTitleBarRight).performClick();
            // Confirm returns RESULT_OK with the edit under CONTENT, then finishes the editor.
            assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
            assertEquals("小红", shadowOf(input).getResultIntent().getStringExtra(CONTENT));
            assertTrue(input.isFinishing());
        }
    }
}
