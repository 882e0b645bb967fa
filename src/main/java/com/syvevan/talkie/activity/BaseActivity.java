package com.syvevan.talkie.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.syvevan.talkie.app.TalkieApplication;
import com.syvevan.talkie.data.AccountManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

/**
 * Base for app screens. It closes on the "bd_sxb_exit" broadcast and reports pause and resume to
 * analytics.
 */
public class BaseActivity extends AppCompatActivity {

    public final String tag = this.getClass().getSimpleName();

    public AppCompatActivity getActivity() {
        return this;
    }

    /**
     * The token is cleared and sign-up opened only when no non-empty token is stored.
     */
    public void requireLogin() {
        if (!TalkieApplication.isLoggedIn()) {
            TalkieApplication.clearToken();
            startActivity(new Intent(this.getActivity(), SignUpActivity.class));
        }
    }

    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("bd_sxb_exit")) {
                    Log.d("BaseActivity", "LogConstants.ACTION_HOST_KICK +"
                            + AccountManager
                            .getInstance()
                            .getId() + " on force off line");
                    finish();
                }
            }
        };
        IntentFilter filter = new IntentFilter();

        filter.addAction("bd_sxb_exit");

        // Each instance registers here and unregisters in onDestroy, so one broadcast finishes
        // every live screen.
        registerReceiver(receiver, filter);

        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.onAppStart();
    }

    @Override
    protected void onDestroy() {
        // Exceptions from unregistering are caught so super.onDestroy always runs.
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
