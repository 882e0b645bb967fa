/*
 * Finishing a sign-in runs as a chain of asynchronous callbacks. loginIm logs in to the IM
 * service, then saves the token and ids to preferences and AccountManager, starts the IM SDK from
 * those saved values, binds the push alias and tag, and only then opens MainActivity. Sign-out
 * runs the other way: blank the token, log out of IM, release the IM manager, reset the push alias
 * and tags, and reopen MainActivity. Each stage shows its own LoadingDialogFragment and dismisses
 * it on the paths shown. Each created instance also registers a receiver that closes it on the
 * exit broadcast.
 */
package com.syvevan.talkie.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.syvevan.talkie.app.TalkieApplication;
import com.syvevan.talkie.data.AccountManager;
import com.syvevan.talkie.data.ImManager;
import com.syvevan.talkie.dialog.LoadingDialogFragment;
import com.tencent.TIMCallBack;
import com.tencent.TIMManager;
import com.tencent.TIMUser;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.common.inter.ITagManager;
import com.umeng.message.tag.TagManager;

/**
 * Base for app screens. It closes on the "bd_sxb_exit" broadcast and reports pause and resume to
 * analytics. It also holds the steps that end a sign-in or sign-up (loginIm) and a sign-out
 * (logout), which several screens share.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Uses the runtime class, so a subclass such as WalletActivity logs under its own name rather
     * than BaseActivity.
     */
    public final String tag = this.getClass().getSimpleName();

    /**
     * Lets anonymous listeners and callbacks reach the activity without writing the outer-class
     * this.
     */
    public AppCompatActivity getActivity() {
        return this;
    }

    /**
     * Acts only when the stored token is empty. It then blanks the token and opens SignUpActivity
     * on top, leaving this screen in the back stack.
     */
    public void requireLogin() {
        if (!TalkieApplication.isLoggedIn()) {
            TalkieApplication.clearToken();
            startActivity(new Intent(this.getActivity(), SignUpActivity.class));
        }
    }

    /**
     * bind push by userId then start main activity
     * @param userId userId
     * @param userType userType
     */
    private void bindPushAndSignIn(final long userId, final int userType){
        // This dialog is separate from the one loginIm showed and already dismissed. It stays up
        // until the push tag step ends.
        final LoadingDialogFragment loading = new LoadingDialogFragment();
        loading.show(getSupportFragmentManager(),"loading");
        // The alias is the user id as decimal text with type NONE, so id 42 binds alias "42".
        // unbindPush removes the same pair, so the two must stay in step.
        PushAgent.getInstance(getApplicationContext()).addAlias(userId+"", "NONE", new UTrack.ICallBack() {
            @Override
            public void onMessage(boolean isSuccess,String message) {
                // Callbacks can arrive off the main thread, which is why the failure branches post
                // their dismiss to the main looper.
                if(isSuccess){
                    // The tag reset is fired, and the add below is issued straight after without
                    // waiting for this callback. Its result is only logged.
                    PushAgent.getInstance(getApplicationContext()).getTagManager().reset(new TagManager.TCallBack() {
                        @Override
                        public void onMessage(boolean b, ITagManager.Result result) {
                            Log.e(tag,"unbind push tag:"+b+"   "+result);
                        }
                    });
                    // Adds the user type as tag text, so type 2 gives tag "2". Only success here
                    // opens the main screen.
                    PushAgent.getInstance(getApplicationContext()).getTagManager().add(new TagManager.TCallBack() {
                        @Override
                        public void onMessage(boolean b, ITagManager.Result result) {
                            // Analytics sign-in and the jump to MainActivity happen only when both
                            // alias and tag binding succeeded. On failure the user stays on this
                            // screen, already saved as logged in by loginIm.
                            if(b){
                                loading.dismiss();
                                MobclickAgent.onProfileSignIn(userId + "");
                                goToMain();
                            }else{
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        loading.dismiss();
                                        Log.e(tag,"sign in fail: can not bind push tag");
                                    }
                                });
                            }
                        }
                    },userType+"");
                }else{
                    // A failed alias just closes the dialog with no message, and the tag step is
                    // skipped.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            loading.dismiss();
                        }
                    });
                }
            }
        });
    }

    /**
     * start main activity
     */
    private void goToMain(){
        Intent intent = new Intent(getActivity(), MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and drops the activities above
        // it; need_refresh makes it reload its list for the new login. This screen is then finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("need_refresh", true);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * login to IM service
     * @param token token
     * @param userId userId
     * @param userType user type
     */
    public void loginIm(final String token,final long userId,final int userType,final String identifier,final String userSig) {
        // Nothing is stored before the IM login succeeds, so on error the user remains logged out
        // and can retry.
        final LoadingDialogFragment loading = new LoadingDialogFragment();
        loading.show(getSupportFragmentManager(),"loading");
        TIMUser user = new TIMUser();
        // The account type and app id here are the same values passed to login below and to
        // ImManager.init in initImSdk; change them all together.
        user.setAccountType("6201");
        user.setAppIdAt3rd("1400011872");
        user.setIdentifier(identifier);
        TIMManager.getInstance().login(1400011872,
                user,userSig,new TIMCallBack() {
                    @Override
                    public void onError(int code, String desc) {
                        // The failure code and description are shown to the user as well as
                        // logged.
                        Log.e(tag, "IMLogin fail \uff1a" + code + " msg " + desc);
                        Toast.makeText(getActivity(),"IMLogin fail \uff1a" + code + " msg " + desc, Toast.LENGTH_SHORT).show();
                        loading.dismiss();
                    }
                    @Override
                    public void onSuccess() {
                        Log.i(tag,"keypath IMLogin succ !");
                        loading.dismiss();
                        TalkieApplication.saveLogin(token,userId,userType);
                        AccountManager.getInstance().setIdentifier(identifier);
                        AccountManager.getInstance().setUserSig(userSig);
                        AccountManager.getInstance().save(getApplicationContext());
                        initImSdk();
                        bindPushAndSignIn(userId, userType);
                    }
                });
    }

    /**
     * initialize IM SDK
     */
    private void initImSdk(){
        // Takes identifier and signature from AccountManager, not from loginIm's parameters, so it
        // depends on the setters having run first. start follows init.
        ImManager.getInstance().init(1400011872,
                "6201",AccountManager.getInstance().getIdentifier(),AccountManager.getInstance().getUserSig());
        ImManager.getInstance().start();
    }

    /**
     * The token is blanked before the IM logout is attempted, so isLoggedIn is already false even
     * if the logout fails and only the toast reports it.
     */
    protected void logout() {
        final LoadingDialogFragment dialog = new LoadingDialogFragment();
        dialog.show(getSupportFragmentManager(),"loading");

        TalkieApplication.clearToken();
        TIMManager.getInstance().logout(new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                Log.e(tag, "IMLogout fail ：" + code + " msg " + desc);
                Toast.makeText(getActivity(), "退出失败", Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }

            @Override
            public void onSuccess() {
                Log.i(tag, "IMLogout succ !");
                // Clears the saved IM account, releases the IM manager, then drops push bindings.
                // unbindPush still reads the user id saved by saveLogin, which clearToken does not
                // touch.
                AccountManager.getInstance().logout(getApplicationContext());
                clearUserData();
                unbindPush();
                MobclickAgent.onProfileSignOff();
                dialog.dismiss();
                // Unlike goToMain, this does not finish the current screen. CLEAR_TOP removes it
                // when it sits above an existing MainActivity.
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

    private void unbindPush() {
        // Rebuilds the alias exactly as bindPushAndSignIn made it, from the stored decimal user
        // id.
        String alias = TalkieApplication.getLoginUserId() + "";
        //解綁定別名
        //别名相关接口里的callbck是异步回调，如果在回调中做ui操作需要在主线程操作，如runOnUiThread 或 new handler
        PushAgent.getInstance(getApplicationContext()).removeAlias(alias, "NONE", new UTrack.ICallBack() {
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
                // Success is silent; only a failed add shows a toast.
                if (!isSuccess) {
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

    /**
     * Public so subclasses can free the IM manager themselves. logout calls it after the account
     * is cleared.
     */
    public void clearUserData() {
        ImManager.getInstance().release();
    }

    /**
     * Created in onCreate and unregistered in onDestroy; stays null if onCreate never ran.
     */
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every instance registers its own receiver, so one exit broadcast finishes each screen of
        // this type still alive at that moment.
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

        registerReceiver(receiver, filter);

        // Runs on every screen creation, not once per process.
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.onAppStart();
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that was not
        // registered. The catch keeps onDestroy reaching super.onDestroy in that case.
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
        // Each pause matches the resume reported below, giving analytics the start and end of each
        // visit to the screen.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
