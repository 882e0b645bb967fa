package com.syvevan.talkie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.syvevan.talkie.R;
import com.syvevan.talkie.app.TalkieApplication;
import com.syvevan.talkie.data.AccountManager;
import com.syvevan.talkie.data.ImManager;
import com.syvevan.talkie.dialog.LoadingDialogFragment;
import com.syvevan.talkie.net.AppUtils;
import com.tencent.TIMCallBack;
import com.tencent.TIMManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.common.inter.ITagManager;
import com.umeng.message.tag.TagManager;

/**
 * Shows the app version; ten taps on the tv view flip the debug mode and log the user out.
 */
public class AboutActivity extends BaseActivity {

    private void showVersion() {
        String version = AppUtils.getVersionName(this);
        TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
        tvVersion.setText(version);
    }

    /**
     * Counts taps on the tv view; reset after every tenth tap.
     */
    private int clickCount;
    private void initView() {
        setContentView(R.layout.view_about);

        setupTitleBar();
        setupDebugToggle();
    }

    private void setupDebugToggle() {
        findViewById(R.id.tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCount ++;
                // Trips on the tenth tap, since the counter is incremented first.
                if (clickCount > 9) {
                    clickCount = 0;
                    // Both branches flip the flag and then log out, so the session is dropped
                    // under the new mode.
                    if (TalkieApplication.debugMode) {
                        TalkieApplication.debugMode = false;
                        logout2();
                    } else {
                        TalkieApplication.debugMode = true;
                        logout2();
                    }
                }
            }
        });
    }

    private void setupTitleBar() {
        findViewById(R.id.viewTitleBarLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    private void logout2() {
        final LoadingDialogFragment dialog = new LoadingDialogFragment();
        dialog.show(getSupportFragmentManager(),"loading");

        // The token is cleared before the IM logout, so it stays cleared even when that logout
        // fails.
        TalkieApplication.clearToken();
        TIMManager.getInstance().logout(new TIMCallBack() {
            @Override
            public void onError(int i, String s) {
                Log.e(tag, "IMLogout fail ：" + i + " msg " + s);
                Toast.makeText(getActivity(), "退出失败", Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }

            @Override
            public void onSuccess() {
                Log.i(tag, "IMLogout succ !");
                // Local account, IM data, push bindings and analytics profile are all cleared
                // before MainActivity is brought back.
                AccountManager.getInstance().logout(getApplicationContext());
                clearUserData();
                unbindPush();
                MobclickAgent.onProfileSignOff();
                dialog.dismiss();
                Intent intent = new Intent(getActivity(), MainActivity.class);
                //将主栈其他Activity清掉
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                //解决activity重复问题
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("need_refresh", true);
                startActivity(intent);
            }
        });
    }


    /**
     * Removes the user-id alias and resets push tags, then adds the tag "-1". The three calls are
     * issued one after another without waiting for earlier callbacks.
     */
    private void unbindPush() {
        String alias = TalkieApplication.getLoginUserId() + "";
        //解綁定別名
        //别名相关接口里的callbck是异步回调，如果在回调中做ui操作需要在主线程操作，如runOnUiThread 或 new handler
        PushAgent.getInstance(getApplicationContext()).removeAlias(alias + "", "NONE", new UTrack.ICallBack() {
            @Override
            public void onMessage(boolean isSuccess, String message) {
                Log.e(tag, "unbind push alias:" + isSuccess + "   " + message);
            }
        });
        //解绑定tag
        PushAgent.getInstance(getApplicationContext()).getTagManager().reset(new TagManager.TCallBack() {
            @Override
            public void onMessage(boolean isSuccess, ITagManager.Result result) {
                Log.e(tag, "unbind push tag:" + isSuccess + "   " + result);
            }
        });

        //添加tag "-1"，失败时提示
        PushAgent.getInstance(getApplicationContext()).getTagManager().add(new TagManager.TCallBack() {
            @Override
            public void onMessage(boolean isSuccess, ITagManager.Result result) {
                if (!isSuccess) {
                    // Posted to the main looper because the toast needs the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "登录失败：无法绑定推送Tag", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }, "-1");
    }


    public void clearUserData() {
        ImManager.getInstance().release();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        showVersion();
    }

}
