/*
 * Builds the student's "me" screen from locally stored state and one profile request. onCreate
 * first copies the unread counts and the last saved notification out of TalkieApplication, checks
 * the login, then inflates the layout, wires each entry to the activity it opens and sets the four
 * unread badges. Unless the activity is already finishing, it then fetches /users/me/ with OkHttp.
 * The callback runs off the main thread, so results are posted to the main looper, where a success
 * stores currentUser and fills the header. onResume repeats the local read and badge update, so
 * the badges follow TalkieApplication each time the screen comes back.
 */
package com.syvevan.talkie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.gson.Gson;
import com.syvevan.talkie.R;
import com.syvevan.talkie.app.ApiHost;
import com.syvevan.talkie.app.TalkieApplication;
import com.syvevan.talkie.dialog.LoadingDialogFragment;
import com.syvevan.talkie.model.BaseResponse;
import com.syvevan.talkie.model.Notification;
import com.syvevan.talkie.model.User;
import com.syvevan.talkie.net.HttpClient;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.IOException;

public class MeStudentActivity extends BaseActivity {

    /**
     * Null until fetchProfile gets error_code 0, so the evaluation and class-history intents carry
     * whatever this holds when clicked, which is null before that.
     */
    private User currentUser;
    /**
     * Parsed from the JSON that TalkieApplication keeps, and null when nothing usable is stored;
     * read only by updateUnreadBadges.
     */
    private Notification notification;
    /**
     * Copied from TalkieApplication by loadLocalState; any value above zero makes the matching
     * badge visible.
     */
    private int inviteUnreadCount, walletUnreadCount, evaluationUnreadCount;

    /**
     * If the user is not logged in, this shows a toast, opens SignUpActivity and asks this
     * activity to finish. It does not return early from onCreate, so initViews still runs after
     * finish() is requested; loadData does not.
     */
    private void checkSignedIn() {
        if (!TalkieApplication.isLoggedIn()) {
            Toast.makeText(getActivity(), getResources().getString(R.string.sign_in_first),
                    Toast.LENGTH_LONG).show();
            startActivity(new Intent(getActivity(), SignUpActivity.class));
            getActivity().finish();
        }
    }

    /**
     * Must run after loadLocalState, because it ends by drawing the badges from the fields that
     * call fills.
     */
    private void initViews() {
        setContentView(R.layout.view_me_student);
        bindTitleBarListeners();
        findViewById(R.id.viewUserHeader).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ProfileEditActivity.class));
            }
        });
        findViewById(R.id.viewEvaluation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent listIntent = new Intent(getActivity(), EvaluationListActivity.class);
                // The user is sent under this extra key, the same object that class history sends
                // under its own key.
                listIntent.putExtra("com.syvevan.talkie.extra.STUDENT", currentUser);
                startActivity(listIntent);
            }
        });
        findViewById(R.id.viewClassHistory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LessonListOfUserActivity.class);
                intent.putExtra("com.syvevan.talkie.extra.USER", currentUser);
                startActivity(intent);
            }
        });
        findViewById(R.id.viewNotification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), NotificationListActivity.class));
            }
        });
        findViewById(R.id.viewPlan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MyStudyPlanActivity.class);
                startActivity(intent);

            }
        });
        findViewById(R.id.viewWallet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), WalletActivity.class));
            }
        });
        findViewById(R.id.viewInvite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent().setClass(getActivity(), InviteActivity.class));
            }
        });
        findViewById(R.id.viewSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SettingActivity.class));
            }
        });

        // The layout exists only from setContentView above, so the badges can be set here and not
        // earlier.
        updateUnreadBadges();
    }

    /**
     * Each count maps to one badge: a wallet count of 0 gives GONE and a count of 2 gives VISIBLE,
     * and the same goes for invite and evaluation.
     */
    private void updateUnreadBadges() {
        if (inviteUnreadCount > 0)
            findViewById(R.id.ic_invite_unread).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.ic_invite_unread).setVisibility(View.GONE);
        if (walletUnreadCount > 0)
            findViewById(R.id.ic_wallet_unread).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.ic_wallet_unread).setVisibility(View.GONE);
        if (evaluationUnreadCount > 0)
            findViewById(R.id.ic_evaluation_unread).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.ic_evaluation_unread).setVisibility(View.GONE);
        // The notification badge needs all three conditions: a stored notification, the current
        // time before its expire_time, and status 11. Any other case hides it.
        if (notification != null && System.currentTimeMillis() < notification.getExpire_time() && notification.getStatus() == 11)
            findViewById(R.id.ic_notification_unread).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.ic_notification_unread).setVisibility(View.GONE);
    }


    private void loadLocalState() {
        inviteUnreadCount = TalkieApplication.getInviteUnread();
        // The wallet badge is driven by the coupon unread count.
        walletUnreadCount = TalkieApplication.getCouponUnread();
        evaluationUnreadCount = TalkieApplication.getEvaluationUnread();
        String notificationJson = TalkieApplication.getLastNotification();
        // A stored string of zero or one character counts as no notification, so the field becomes
        // null and the notification badge is hidden.
        if (notificationJson != null && notificationJson.length() > 1)
            notification = new Gson().fromJson(notificationJson, Notification.class);
        else
            notification = null;
    }

    /**
     * Both the title-bar edit text and the user header open ProfileEditActivity.
     */
    private void bindTitleBarListeners() {
        findViewById(R.id.viewTitleBarLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        findViewById(R.id.tvProfileEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ProfileEditActivity.class));
            }
        });
    }

    private void loadData() {
        fetchProfile();
    }

    /**
     * Shows a loading dialog and sends an asynchronous GET to the base URL plus /users/me/; both
     * callbacks run on an OkHttp worker thread.
     */
    private void fetchProfile() {
        final LoadingDialogFragment loading = new LoadingDialogFragment();
        loading.show(getSupportFragmentManager(), "loading");

        Request.Builder request
                = new Request.Builder().url(ApiHost.getBaseUrl() + "/users/me/");

        HttpClient.client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // Toasts and dialog changes need the main thread, so the failure handling is
                // posted to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loading.dismiss();
                        Toast.makeText(getActivity(),
                                getResources().getString(R.string.network_exception),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                loading.dismiss();
                if (response.isSuccessful()) {
                    // The body is read once into a string before Gson parses it, and the finally
                    // block dismisses the dialog whether parsing worked or not.
                    String body = response.body().string();
                    try {
                        final MeResp resp = new Gson().fromJson(body, MeResp.class);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // error_code 0 stores the user and binds it; any other code shows
                                // the server's error_message as a long toast.
                                if (resp.status.error_code == 0) {
                                    currentUser = resp.user;
                                    bindUserInfo();
                                } else {
                                    Toast.makeText(getActivity(),
                                            resp.status.error_message,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } catch (Exception e) {
                        // A parse failure is only logged, with no toast to the user.
                        e.printStackTrace();
                    } finally {
                        loading.dismiss();
                    }
                } else {
                    // A non-2xx reply is closed and passed to onFailure, so for example a 500
                    // shows the same network toast as a lost connection.
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }
        });
    }

    /**
     * Needs currentUser to be non-null; it is called only after a successful fetch. Picasso shows
     * the default avatar while loading and on error, and fit() scales the image to the view.
     * Adding "" turns each score into a String, so setText shows it as text rather than taking an
     * int overload that would treat it as a resource id.
     */
    private void bindUserInfo() {
        ImageView ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
        Picasso.with(getActivity()).load(currentUser.avatar).placeholder(R.drawable.ic_default_avatar)
                .error(R.drawable.ic_default_avatar).fit().into(ivAvatar);
        ((TextView) findViewById(R.id.tvUserName)).setText(currentUser.name);
        ((TextView) findViewById(R.id.tvFluency)).setText(currentUser.fluency + "");
        ((TextView) findViewById(R.id.tvPronunciation)).setText(currentUser.pronunciation + "");
        ((TextView) findViewById(R.id.tvListening)).setText(currentUser.listening + "");

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: local state before initViews for the badges, the login check before the
        // fetch, and isFinishing() lets a not-signed-in start skip the network call.
        loadLocalState();
        checkSignedIn();
        initViews();
        if (!isFinishing()) loadData();
    }

    /**
     * Gson fills user from the "user" key, and BaseResponse supplies status.
     */
    private static class MeResp extends BaseResponse {
        User user;

    }

    private static class MenuAdResp extends BaseResponse {
        String menu_ad;
    }

    @Override
    protected void onResume() {
        // Also runs right after onCreate, so on first start the badges are set twice from the same
        // stored values.
        super.onResume();
        loadLocalState();
        updateUnreadBadges();
    }

}
