/*
 * Sets up the process once in onCreate and offers static accessors over stored preferences for
 * login, unread counts, the last notification, language and open count. The order in onCreate
 * matters. instance must be set before setLocale can run, and PreferenceHelper must be initialised
 * before incrementOpenTimes and ensureDefaultLanguage touch preferences. Login state is just the
 * stored token: saveLogin writes it along with the user id and type, isLoggedIn tests it for
 * emptiness, and clearToken blanks it while leaving id and type in place. The saved language is
 * reapplied after every configuration change.
 */
package com.syvevan.talkie.app;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.gson.Gson;
import com.squareup.leakcanary.LeakCanary;
import com.syvevan.talkie.data.SdkInitializer;
import com.syvevan.talkie.model.Notification;
import com.syvevan.talkie.net.PreferenceHelper;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

import java.util.Locale;

public class TalkieApplication extends Application {

    /**
     * Read by ApiHost.getBaseUrl to choose between the debug and the HTTPS host.
     */
    public static boolean debugMode = false;

    /**
     * Set at the start of onCreate. setLocale reads resources through it, so setLocale cannot work
     * before then or after onTerminate.
     */
    public static TalkieApplication instance;

    private void installLeakCanary() {
        // LeakCanary runs its analysis in a separate process; installing there is skipped.
        if (!LeakCanary.isInAnalyzerProcess(this)) {
            LeakCanary.install(this);
        }
    }

    private void placeholder() {
    }

    private void initPreferences() {
        PreferenceHelper.init(this.getApplicationContext());
    }

    private void initPush() {
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.register(new IUmengRegisterCallback() {

            @Override
            public void onSuccess(String deviceToken) {
                Log.e("Umeng Register:","Umeng push device token:" + deviceToken);
            }

            @Override
            public void onFailure(String errCode, String errDesc) {
                Log.e("Umeng Register fail:",errCode + "    " + errDesc);
            }
        });
        mPushAgent.setDebugMode(true);
    }

    private void ensureDefaultLanguage() {
        // TextUtils.isEmpty covers both null and empty. A first start therefore saves zh through
        // setLocale, and later starts skip this.
        if (TextUtils.isEmpty(getLanguage())) {
            setLocale(Locale.CHINESE);
        }
    }

    public static void saveLogin(String token, long userId, int userType) {
        PreferenceHelper.getInstance().putString("token", token);
        // The id is stored as decimal text, so 42 becomes "42", and getLoginUserId parses it back.
        PreferenceHelper.getInstance().putString("user_id", userId + "");
        PreferenceHelper.getInstance().putInt("user_type", userType);
    }

    public static String getToken() {
        return PreferenceHelper.getInstance().getString("token");
    }

    public static String getLastNotification() {
        return PreferenceHelper.getInstance().getString("last_notification");
    }

    public static void updateLastNotificationStatus() {
        String lastNotification = PreferenceHelper.getInstance().getString("last_notification");
        // Null values and strings of five characters or fewer are skipped without parsing.
        if (lastNotification != null && lastNotification.length() > 5) {
            Gson jsonConverter = new Gson();
            Notification notification = jsonConverter.fromJson(lastNotification, Notification.class);
            // Only a status of 11 is rewritten to 10 and saved back. Any other status leaves the
            // stored JSON untouched.
            if (notification.getStatus() == 11) {
                notification.setStatus(10);
                setLastNotification(jsonConverter.toJson(notification));
            }
        }
    }

    public static void setLastNotification(String lastNotification) {
        PreferenceHelper.getInstance().putString("last_notification", lastNotification);
    }

    public static boolean isLoggedIn() {
        String token = PreferenceHelper.getInstance().getString("token");
        // Null and empty both count as logged out.
        return !TextUtils.isEmpty(token);
    }

    public static void clearToken() {
        // Writes an empty token instead of removing the key; user_id and user_type stay stored.
        PreferenceHelper.getInstance().putString("token", "");
    }

    // Not getUserId: that would clash with the hidden ContextWrapper.getUserId() of android-all.
    public static long getLoginUserId() {
        String userId = PreferenceHelper.getInstance().getString("user_id");
        // Text that is not a decimal long makes this throw NumberFormatException.
        return Long.parseLong(userId);
    }

    public static int getUserType() {
        return PreferenceHelper.getInstance().getInt("user_type");
    }

    public static void markLessonHintNotified() {
        PreferenceHelper.getInstance().putBoolean("lesson_hint_notified", true);
    }

    public static Boolean getLessonHintNotified() {
        return PreferenceHelper.getInstance().getBoolean("lesson_hint_notified");
    }

    public static void setEvaluationUnread(int count) {
        PreferenceHelper.getInstance().putInt("evaluation_unread_count", count);
    }

    public static int getEvaluationUnread() {
        return PreferenceHelper.getInstance().getInt("evaluation_unread_count");
    }

    public static void setInviteUnread(int count) {
        PreferenceHelper.getInstance().putInt("invite_unread_count", count);
    }

    public static int getInviteUnread() {
        return PreferenceHelper.getInstance().getInt("invite_unread_count");
    }

    public static void setCouponUnread(int count) {
        PreferenceHelper.getInstance().putInt("coupon_unread_count", count);
    }

    public static int getCouponUnread() {
        return PreferenceHelper.getInstance().getInt("coupon_unread_count");
    }

    public static void setInviteMessage(String message) {
        PreferenceHelper.getInstance().putString("invite_message", message);
    }

    public static String getInviteMessage() {
        return PreferenceHelper.getInstance().getString("invite_message");
    }

    public static void setLocale(Locale locale) {
        // Changes only the resources reached through instance.
        Resources resources = instance.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, dm);
        // Locale.equals compares language, country and variant, so only plain zh or en locales are
        // saved. For example, zh_CN is applied but not stored.
        if (locale.equals(Locale.CHINESE)) {
            PreferenceHelper.getInstance().putString("language", "zh");
        } else if (locale.equals(Locale.ENGLISH)) {
            PreferenceHelper.getInstance().putString("language", "en");
        }
    }

    public static String getLanguage() {
        return PreferenceHelper.getInstance().getString("language");
    }

    public static Locale getLocale() {
        // Any stored value other than zh or en falls back to Chinese.
        switch (getLanguage()) {
            case "zh":
                return Locale.CHINESE;
            case "en":
                return Locale.ENGLISH;
        }
        return Locale.CHINESE;
    }

    public static int getOpenTimes() {
        return PreferenceHelper.getInstance().getInt("open_times");
    }

    private static void setOpenTimes(int openTimes) {
        PreferenceHelper.getInstance().putInt("open_times", openTimes);
    }

    /**
     * Read, add one, write back. onCreate calls this once per process start.
     */
    public static void incrementOpenTimes() {
        int openTimes = getOpenTimes();
        openTimes++;
        setOpenTimes(openTimes);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change can bring back the system locale, so the saved one is applied
        // again.
        setLocale(getLocale());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first because later steps use it through setLocale.
        instance = this;

        installLeakCanary();
        // incrementOpenTimes and ensureDefaultLanguage below depend on preferences being ready
        // from here.
        initPreferences();
        placeholder();
        SdkInitializer.init(getApplicationContext());
        initPush();
        incrementOpenTimes();
        ensureDefaultLanguage();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        instance = null;
    }

}
