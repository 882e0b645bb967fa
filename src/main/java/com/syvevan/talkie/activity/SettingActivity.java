package com.syvevan.talkie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.syvevan.talkie.R;
import com.syvevan.talkie.app.TalkieApplication;
import com.syvevan.talkie.data.AccountManager;
import com.syvevan.talkie.data.ImManager;
import com.syvevan.talkie.dialog.LoadingDialogFragment;
import com.tencent.TIMCallBack;
import com.tencent.TIMManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.common.inter.ITagManager;
import com.umeng.message.tag.TagManager;

/**
 * Settings of a signed-in user: change the phone number, about, and sign out.
 */
public class SettingActivity extends BaseActivity {

    private void initViews() {
        setContentView(R.layout.view_setting);
        initTitleBar();
        findViewById(R.id.viewPhone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), PhoneEditActivity.class));
            }
        });
        findViewById(R.id.viewAbout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AboutActivity.class));
            }
        });
        findViewById(R.id.tvSignOut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signOut();
            }
        });
    }

    private void initTitleBar() {
        findViewById(R.id.viewTitleBarLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    /**
     * Signs out as AboutActivity does: the token is cleared first, then IM, the local account,
     * push bindings and the analytics profile, and MainActivity is brought back.
     */
    private void signOut() {
        final LoadingDialogFragment dialog = new LoadingDialogFragment();
        dialog.show(getSupportFragmentManager(), "loading");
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
                AccountManager.getInstance().logout(getApplicationContext());
                ImManager.getInstance().release();
                unbindPush();
                MobclickAgent.onProfileSignOff();
                dialog.dismiss();
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("need_refresh", true);
                startActivity(intent);
            }
        });
    }

    /**
     * Removes the user-id alias and the user-type tag, and adds the tag "-1" of signed-out devices.
     */
    private void unbindPush() {
        PushAgent.getInstance(getApplicationContext()).removeAlias(TalkieApplication.getLoginUserId() + "", "NONE", new UTrack.ICallBack() {
            @Override
            public void onMessage(boolean isSuccess, String message) {
                Log.e(tag, "unbind push alias:" + isSuccess + "   " + message);
            }
        });
        PushAgent.getInstance(getApplicationContext()).getTagManager().reset(new TagManager.TCallBack() {
            @Override
            public void onMessage(boolean isSuccess, ITagManager.Result result) {
                Log.e(tag, "unbind push tag:" + isSuccess + "   " + result);
            }
        });
        PushAgent.getInstance(getApplicationContext()).getTagManager().add(new TagManager.TCallBack() {
            @Override
            public void onMessage(boolean isSuccess, ITagManager.Result result) {
                Log.e(tag, "push tag -1:" + isSuccess + "   " + result);
            }
        }, "-1");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }
}
