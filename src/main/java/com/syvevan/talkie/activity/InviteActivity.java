/*
 * Shows the logged-in user's invite code, the people they invited and the bonus they earned, and
 * lets them copy the code or share an invite message. onCreate checks login, builds the layout,
 * then fetches the current user from /users/me/. Only when that request succeeds does it show the
 * code and start a second request to /common/my_invite, whose answer fills the invited-user list,
 * the bonus line, the detail link and the share button. Both requests run their callbacks on
 * OkHttp worker threads and post every view change to the main looper. The user field is set by
 * the first request and read by the copy handler.
 */
package com.syvevan.talkie.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.syvevan.talkie.R;
import com.syvevan.talkie.adapter.UserAdapter;
import com.syvevan.talkie.app.ApiHost;
import com.syvevan.talkie.app.TalkieApplication;
import com.syvevan.talkie.dialog.LoadingDialogFragment;
import com.syvevan.talkie.model.BaseResponse;
import com.syvevan.talkie.model.User;
import com.syvevan.talkie.net.HttpClient;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.List;

public class InviteActivity extends BaseActivity {
    /**
     * Set only when /users/me/ answers with error_code 0; showInviteCode reads it, so it must not
     * run before that.
     */
    private User user;

    /**
     * Gson target for /users/me/; the inherited status is checked before user is read.
     */
    private static class MeResp extends BaseResponse {
        User user;
    }

    /**
     * Gson target for /common/my_invite; Gson maps JSON keys to these field names. Of these
     * fields, only total_bonus, invite_button, invite_detail, name_card_copy, name_card_display
     * and invited_users are read in this activity.
     */
    private static class InviteInfoResp extends BaseResponse {
        double total_bonus;
        String invite_title;
        String invite_button;
        String invite_detail;
        String invite_slogan;
        String invite_progress;
        String invite_slogan_second;
        String name_card_copy;
        String name_card_display;
        List<User> invited_users;
    }

    private static class InviteMessageResp extends BaseResponse {
        String info;
    }

    /**
     * Sends plain text made of copy, a newline and an invite URL whose code parameter is display,
     * through the system chooser so the user picks the target app.
     */
    private void shareInvite(String copy,String display) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, copy+"\n"+"https://api.invites.example/app/invite/student?code="+display);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "分享"));
    }

    private void initEmpty() {

    }

    /**
     * When no one is logged in it opens sign-up and finishes; finish only schedules closing, so
     * the rest of onCreate still runs after this returns.
     */
    private void checkLogin() {
        if (!TalkieApplication.isLoggedIn()) {
            Toast.makeText(getActivity(), "请先注册或登录", Toast.LENGTH_LONG).show();
            startActivity(new Intent(getActivity(), SignUpActivity.class));
            getActivity().finish();
        }
    }

    /**
     * The layout must be set first, because initTitleBar and initRecycler look up views in it.
     */
    private void initView() {
        setContentView(R.layout.view_invite);
        initTitleBar();
        initRecycler();
    }

    /**
     * Installs an empty UserAdapter; fetchInviteInfo later casts the adapter back to UserAdapter
     * to hand it the invited users, so the two must stay in step.
     */
    private void initRecycler() {
        RecyclerView rv = (RecyclerView) findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setAdapter(new UserAdapter());
    }

    private void initTitleBar() {
        findViewById(R.id.viewTitleBarLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
    }

    /**
     * Needs user to be set; the click handler copies the invitation code to the clipboard and uses
     * the code as both the clip label and its text.
     */
    private void showInviteCode() {
        ((TextView)findViewById(R.id.tvInviteCode)).setText(user.invitation_code);
        findViewById(R.id.view_invite_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText(user.invitation_code, user.invitation_code);
                clipboard.setPrimaryClip(clipData);
                Toast.makeText(getActivity(), "已复制", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The invite info request is chained from fetchMe's success, so only the user request starts
     * here.
     */
    private void loadData() {
        fetchMe();
    }

    /**
     * Each call shows its own loading dialog tagged loading and dismisses it on failure, on a
     * non-2xx reply, or once the body has been read.
     */
    private void fetchMe() {
        final LoadingDialogFragment loadingDialog = new LoadingDialogFragment();
        loadingDialog.show(getSupportFragmentManager(), "loading");
        Request.Builder builder = new Request.Builder()
                .url(ApiHost.getBaseUrl() + "/users/me/");
        // enqueue delivers these callbacks on a worker thread, hence the posts to the main looper
        // before views or toasts are touched.
        HttpClient.client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        Toast.makeText(getActivity(), getResources().getString(R.string.network_exception), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                loadingDialog.dismiss();
                // A non-2xx response is answered as a network failure.
                if (response.isSuccessful()) {
                    // string() reads the whole body and closes it, so this path needs no separate
                    // close.
                    final String body = response.body().string();
                    try {

                        final MeResp resp = new Gson().fromJson(body, MeResp.class);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // error_code 0 marks success; only then is user replaced and the
                                // second request started, so a failed /users/me/ leaves the rest
                                // of the screen unfilled.
                                if (resp.status.error_code == 0) {
                                    user = resp.user;
                                    showInviteCode();
                                    fetchInviteInfo();
                                } else {
                                    Toast.makeText(getActivity(), resp.status.error_message, Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                        // Runs outside the posted block, so the unread invite count is cleared
                        // whenever the body parses, whatever error_code the server returned.
                        TalkieApplication.setInviteUnread(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        loadingDialog.dismiss();
                    }
                } else {
                    response.close();
                    // A non-2xx reply goes through onFailure; for example, a 401 becomes an
                    // IOException with the message HTTP 401 and shows the network error toast.
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }
        });

    }

    /**
     * Runs only after fetchMe succeeds, and fills the detail link, the invited list, the bonus
     * text and the share button from one response.
     */
    private void fetchInviteInfo() {
        final LoadingDialogFragment loadingDialog = new LoadingDialogFragment();
        loadingDialog.show(getSupportFragmentManager(), "loading");
        Request.Builder builder = new Request.Builder()
                .url(ApiHost.getBaseUrl() + "/common/my_invite");
        HttpClient.client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        Toast.makeText(getActivity(), getResources().getString(R.string.network_exception), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                loadingDialog.dismiss();
                if (response.isSuccessful()) {
                    final String body = response.body().string();
                    try {
                        final InviteInfoResp resp = new Gson().fromJson(body, InviteInfoResp.class);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (resp.status.error_code == 0) {
                                    findViewById(R.id.viewInviteDetail).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Passes the detail text under EXTRA_DATA, the key
                                            // InviteDetailActivity reads it back with.
                                            startActivity(new Intent()
                                                    .setClass(getActivity(), InviteDetailActivity.class)
                                                    .putExtra("com.syvevan.talkie.EXTRA_DATA", resp.invite_detail));
                                        }
                                    });
                                    // The adapter is the one set in initRecycler. The bonus line
                                    // joins a double into the string, so a bonus of 10 shows as
                                    // 10.0.
                                    RecyclerView rv = (RecyclerView) findViewById(R.id.rv);
                                    ((UserAdapter)rv.getAdapter()).setUsers(resp.invited_users);

                                    ((TextView)findViewById(R.id.tvInfo)).setText("已获得奖学金 " + resp.total_bonus+" 元");
                                    TextView tvShare = (TextView) findViewById(R.id.tvShare);
                                    // The button label comes from the server rather than from
                                    // resources.
                                    tvShare.setText(resp.invite_button);
                                    tvShare.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // The listener captures resp, so each tap shares the
                                            // copy text and display code from this response.
                                            shareInvite(resp.name_card_copy,resp.name_card_display);
                                        }
                                    });
                                } else {
                                    Toast.makeText(getActivity(), resp.status.error_message, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        loadingDialog.dismiss();
                    }
                } else {
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }
        });
    }

    /**
     * Order matters: initView must set the layout and adapter before loadData's callbacks look up
     * views and cast the RecyclerView adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkLogin();
        initEmpty();
        initView();
        loadData();
    }
}
