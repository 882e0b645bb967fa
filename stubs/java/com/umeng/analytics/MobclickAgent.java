// Stand-in for the Umeng analytics SDK (the real one reports to Umeng's servers): keeps the
// signed-in profile and logs each event.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";
    private static String profileId;

    public static void onResume(Context context) {
        Log.d(TAG, "resume " + context.getClass().getSimpleName() + " profile " + profileId);
    }

    public static void onPause(Context context) {
        Log.d(TAG, "pause " + context.getClass().getSimpleName() + " profile " + profileId);
    }

    public static void onProfileSignIn(String id) {
        profileId = id;
        Log.d(TAG, "sign in " + id);
    }

    public static void onProfileSignOff() {
        Log.d(TAG, "sign off " + profileId);
        profileId = null;
    }
}
