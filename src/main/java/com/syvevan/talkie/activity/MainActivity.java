package com.syvevan.talkie.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.gson.Gson;
import com.syvevan.talkie.R;
import com.syvevan.talkie.adapter.SectionedLessonAdapter;
import com.syvevan.talkie.app.ApiHost;
import com.syvevan.talkie.app.TalkieApplication;
import com.syvevan.talkie.data.AccountManager;
import com.syvevan.talkie.data.ImManager;
import com.syvevan.talkie.dialog.LoadingDialogFragment;
import com.syvevan.talkie.model.BaseResponse;
import com.syvevan.talkie.model.Lesson;
import com.syvevan.talkie.model.Notification;
import com.syvevan.talkie.model.Operation;
import com.syvevan.talkie.model.Topic;
import com.syvevan.talkie.model.User;
import com.syvevan.talkie.net.AppUtils;
import com.syvevan.talkie.net.DateUtils;
import com.syvevan.talkie.net.HttpClient;
import com.syvevan.talkie.widget.pageview.OnLastItemVisibleListener;
import com.syvevan.talkie.widget.pageview.PageRecyclerView;
import com.tencent.TIMCallBack;
import com.tencent.TIMLogLevel;
import com.tencent.TIMManager;
import com.tencent.TIMUser;
import com.umeng.message.PushAgent;
import com.umeng.message.common.inter.ITagManager;
import com.umeng.message.tag.TagManager;

import okhttp3.Callback;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {
    private String nextPage;

    private static class IndexResp extends BaseResponse {
        int notification_unread_count;
        Notification notification;
        String next;
        List<Lesson> my_appointments;
        List<Lesson> lessons;
    }

    private static class IndexAdResp extends BaseResponse {
        Topic topic;
        long start_time;
        long lesson_id;
        List<Operation> operation;
    }

    private static class VersionResp extends BaseResponse {
        int last_version;
        String detail;
        String download;
        int min_version;
    }
    private class NotificationCountResp extends BaseResponse {
        int coupon_unread_count;
        int evaluation_unread_count;
        int invite_unread_count;
        String invite_message;

        Notification last_notification;
    }

    private void showIndexAd(final IndexAdResp indexAdResp) {
        if (indexAdResp.topic != null) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_index_ad, null);
            ((TextView)view.findViewById(R.id.tvTopicTitle)).setText(indexAdResp.topic.getTitle());

            ImageView ivImage = (ImageView) view.findViewById(R.id.ivImage);
            Picasso.with(getActivity()).load(indexAdResp.topic.cover).placeholder(R.drawable.ic_default_image).error(R.drawable.ic_default_image).fit().centerCrop().into(ivImage);

            ((TextView)view.findViewById(R.id.tvTime)).setText(DateUtils.formatRelativeDate(indexAdResp.start_time) + "开始上课，来免费观看小伙伴与外教的精彩互动吧!");

            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setView(view).setCancelable(false)
                    .create();

            dialog.show();
            TextView bt = (TextView) view.findViewById(R.id.tvOperation_0);
            bt.setOnClickListener(new View.OnClickListener () {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            bt = (TextView) view.findViewById(R.id.tvOperation_1);
            bt.setOnClickListener(new View.OnClickListener () {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    Lesson lesson = new Lesson();
                    lesson.id = indexAdResp.lesson_id;
                    Intent intent = new Intent(getActivity(), LessonDetailActivity.class);
                    intent.putExtra("com.syvevan.talkie.EXTRA_LESSON", lesson);
                    startActivity(intent);

                }
            });

        }
    }

    private void applyNotificationCount(NotificationCountResp resp) {
        TalkieApplication.setCouponUnread(resp.coupon_unread_count);
        TalkieApplication.setEvaluationUnread(resp.evaluation_unread_count);
        TalkieApplication.setInviteUnread(resp.invite_unread_count);
        TalkieApplication.setInviteMessage(resp.invite_message);
        if (resp.last_notification != null) {
            Gson g = new Gson();
            String last_json = TalkieApplication.getLastNotification();
            if (last_json == null || last_json.equals("") || last_json.equals("null")) {
                TalkieApplication.setLastNotification(g.toJson(resp.last_notification));
            } else {
                Notification old = g.fromJson(last_json, Notification.class);
                if (old.getId() != resp.last_notification.getId() ||
                        old.getStatus() != 10) {
                    resp.last_notification.setStatus(11);
                    TalkieApplication.setLastNotification(g.toJson(resp.last_notification));
                }
            }
        }
    }

    private void loginIm(String identifier, String userSig) {
        TIMUser user = new TIMUser();
        user.setAccountType("6201");
        user.setAppIdAt3rd("1400011872");
        user.setIdentifier(identifier);

        TIMManager.getInstance().login(
                1400011872, //sdkAppId
                user, //用户帐号
                userSig, //用户sig
                new TIMCallBack() {
                    @Override
                    public void onError(int code, String desc){
                        Log.e(tag, "IMLogin fail ："+code+" msg "+desc);
                        Toast.makeText(getActivity(),"IMLogin fail ："+code+" msg "+desc,Toast.LENGTH_SHORT).show();

                        TalkieApplication.clearToken();
                    }

                    @Override
                    public void onSuccess() {
                        Log.i(tag, "keypath IMLogin succ !");
                        loginChatService();
                    }
                });
    }

    private void loadIndex(final boolean firstPage) {
        final LoadingDialogFragment loadingDialog = new LoadingDialogFragment();
        loadingDialog.show(getSupportFragmentManager(), "loading");

        ((SwipeRefreshLayout)findViewById(R.id.srl)).setRefreshing(true);

        String url = firstPage ? ApiHost.getBaseUrl() + "/index/" : ApiHost.getBaseUrl() + nextPage;
        Request.Builder builder = new Request.Builder().url(url);

        HttpClient.client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String json = response.body().string();

                    try {
                        final Gson g = new Gson();
                        final IndexResp r = g.fromJson(json, IndexResp.class);

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (r == null || r.status.error_code != 0) {
                                    Toast.makeText(getActivity(), r != null ? r.status.error_message : "获取数据时发生异常", Toast.LENGTH_LONG).show();
                                    if(r != null && r.status.error_code == 403){
                                        Toast.makeText(getActivity(), r.status.error_message, Toast.LENGTH_SHORT).show();
                                        TalkieApplication.clearToken();

                                    }
                                } else {
                                    if (firstPage) {
                                        ((SectionedLessonAdapter) ((RecyclerView) findViewById(R.id.rv)).getAdapter()).setLessonLists(r.my_appointments, r.lessons);
                                    } else {
                                        ((SectionedLessonAdapter) ((RecyclerView) findViewById(R.id.rv)).getAdapter()).addAvailableLessons(r.lessons);
                                    }

                                    if (TextUtils.isEmpty(r.next)) {
                                        ((PageRecyclerView) findViewById(R.id.rv)).loadState = PageRecyclerView.LoadState.END;
                                    } else {
                                        ((PageRecyclerView) findViewById(R.id.rv)).loadState = PageRecyclerView.LoadState.IDLE;
                                    }

                                    nextPage = r.next;
                                }
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();

                    } finally {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                                ((SwipeRefreshLayout)findViewById(R.id.srl)).setRefreshing(false);
                                requestStoragePermission(getActivity());

                                //设置sdk的日志级别，可以配置决定sdk日志数据的打印
                                TIMManager.getInstance().setLogLevel(TIMLogLevel.INFO);
                                Log.e(tag, "Log level :::::::::"+TIMManager.getInstance().getLogLevel());
                            }
                        });
                    }
                } else {
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        ((SwipeRefreshLayout) findViewById(R.id.srl)).setRefreshing(false);
                        ((PageRecyclerView) findViewById(R.id.rv)).loadState = TextUtils.isEmpty(nextPage)
                                ? PageRecyclerView.LoadState.END : PageRecyclerView.LoadState.IDLE;
                        Toast.makeText(getActivity(), getResources().getString(R.string.network_exception), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    private void syncImAndPushTags() {
        if (TalkieApplication.isLoggedIn()) {
            //init IM
            loginIm(AccountManager.getInstance().getIdentifier(), AccountManager.getInstance().getUserSig());
        } else {
            PushAgent.getInstance(getApplicationContext()).getTagManager().reset(new TagManager.TCallBack(){
                @Override
                public void onMessage(boolean isSuccess, ITagManager.Result result){
                    Log.e(tag, "unbind push tag:"+isSuccess +"   "+result);
                }
            });

            PushAgent.getInstance(getApplicationContext()).getTagManager().add(new TagManager.TCallBack() {
                @Override
                public void onMessage(boolean isSuccess, ITagManager.Result result){
                    Log.e(tag, "bind push tag: isSuccess:"+isSuccess +"   "+result);
                }
            },"-1");

        }

    }

    private void loginChatService(){
        ImManager.getInstance().login(
                1400011872,
                "6201",
                AccountManager.getInstance().getIdentifier(),
                AccountManager.getInstance().getUserSig());

        ImManager.getInstance().initListeners();
    }

    private void initUi() {
        bindTitleBarClicks();
        bindRefreshListener();
        setupRecyclerView();
    }

    private void bindTitleBarClicks() {
        findViewById(R.id.ivTitleBarLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(TalkieApplication.isLoggedIn()){
                    if(TalkieApplication.getUserType() == 1){
                        startActivity(new Intent(getActivity(), MeStudentActivity.class));
                    }else if(TalkieApplication.getUserType() != 2){
                        startActivity(new Intent(getActivity(), MeStudentActivity.class));
                    }

                }else{
                    startActivity(new Intent(getActivity(), SignUpActivity.class));
                }
            }
        });

        findViewById(R.id.ivTitleBarCenter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PageRecyclerView)findViewById(R.id.rv)).scrollToPosition(0);
            }
        });

        findViewById(R.id.ivTitleBarRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(TalkieApplication.isLoggedIn()){
                    startActivity(new Intent().setClass(getActivity(), NoteListActivity.class));
                } else {
                    startActivity(new Intent().setClass(getActivity(), SignUpActivity.class));
                }

            }
        });
    }

    private void bindRefreshListener() {
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl);
        assert swipeRefreshLayout != null;
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadIndex(true);
            }
        });
    }

    private void setupRecyclerView() {
        PageRecyclerView recyclerView = (PageRecyclerView) findViewById(R.id.rv);
        assert recyclerView != null;
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new SectionedLessonAdapter(getActivity(), getSupportFragmentManager()));
        ((SectionedLessonAdapter)recyclerView.getAdapter()).setOnLessonClickListener(new SectionedLessonAdapter.OnLessonClickListener() {
            @Override
            public void onLessonClick(Lesson lesson) {
                Intent intent = new Intent(getActivity(), LessonDetailActivity.class);
                intent.putExtra("com.syvevan.talkie.EXTRA_LESSON", lesson);
                startActivity(intent);
            }
        });
        recyclerView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                if (!TextUtils.isEmpty(nextPage)) {
                    loadIndex(false);
                }
            }
        });
    }

    private void loadRecommendAds() {
        final LoadingDialogFragment loadingDialog = new LoadingDialogFragment();
        loadingDialog.show(getSupportFragmentManager(), "loading");

        ((SwipeRefreshLayout)findViewById(R.id.srl)).setRefreshing(true);

        String url = ApiHost.getBaseUrl() + "/index/recommend/";
        Request.Builder builder = new Request.Builder().url(url);

        HttpClient.client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(!response.isSuccessful()) {
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                }else {
                    String json = response.body().string();

                    try {
                        final Gson g = new Gson();
                        final IndexAdResp r = g.fromJson(json, IndexAdResp.class);

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (r == null || r.status.error_code != 0) {
                                    Toast.makeText(getActivity(), r != null ? r.status.error_message : "获取数据时发生异常", Toast.LENGTH_LONG).show();
                                    if(r != null && r.status.error_code == 403){
                                        Toast.makeText(getActivity(), r.status.error_message, Toast.LENGTH_SHORT).show();
                                        TalkieApplication.clearToken();

                                    }
                                } else {
                                    showIndexAd(r);
                                }
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();

                    } finally {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                            }
                        });
                    }
                }
            }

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
        });
    }

    private void checkAppVersion() {
        String url = ApiHost.getBaseUrl() + "/common/version/";

        Log.e(tag, "check version url = "+url);

        Request.Builder builder = new Request.Builder().url(url);

        HttpClient.client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String json = response.body().string();

                    try {
                        final Gson g = new Gson();
                        final VersionResp r = g.fromJson(json, VersionResp.class);

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (r != null && r.status.error_code == 0) {
                                    int myVersion = AppUtils.getVersionCode(getActivity());
                                    if(myVersion < r.min_version){
                                        new AlertDialog.Builder(getActivity())
                                                .setMessage("您的版本过低，已无法使用现有功能，请点击下方\"更新\"按钮")
                                                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        AppUtils.enqueueDownload(getActivity(), r.download);
                                                        MainActivity.this.onBackPressed();
                                                    }
                                                })
                                                .setCancelable(false)
                                                .show();
                                    } else if(myVersion < r.last_version && myVersion >= r.min_version) {
                                        new AlertDialog.Builder(getActivity())
                                                .setMessage(r.detail)
                                                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.dismiss();

                                                        AppUtils.enqueueDownload(getActivity(), r.download);
                                                    }
                                                })
                                                .setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.dismiss();
                                                    }
                                                })
                                                .show();
                                    }

                                }
                            }
                        });
                    } catch (Exception e) {
                    }
                } else {
                    response.close();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
            }
        });
    }

    private static class MeResp extends BaseResponse {
        User user;
    }

    /** EvaluationListActivity shows the student passed as STUDENT: the signed-in one, from /users/me/. */
    private void openEvaluations() {
        HttpClient.client.newCall(new Request.Builder().url(ApiHost.getBaseUrl() + "/users/me/").build()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final MeResp resp = new Gson().fromJson(response.body().string(), MeResp.class);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (resp.status.error_code == 0) {
                                startActivity(new Intent(getActivity(), EvaluationListActivity.class)
                                        .putExtra("com.syvevan.talkie.extra.STUDENT", resp.user));
                            } else {
                                Toast.makeText(getActivity(), resp.status.error_message, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }
        });
    }

    private void refreshNotificationBanner() {
        final TextView tvNotification = (TextView) findViewById(R.id.tvNotification);
        Notification cachedNotification = null;
        String last_json = TalkieApplication.getLastNotification();
        if (last_json != null && last_json.length() > 0 && cachedNotification == null) {
            Gson g = new Gson();
            cachedNotification = g.fromJson(last_json, Notification.class);
        }

        int unreadEvaluationCount = TalkieApplication.getEvaluationUnread();
        int unreadInviteCount = TalkieApplication.getInviteUnread();
        int unreadCouponCount = TalkieApplication.getCouponUnread();
        String inviteMsg = TalkieApplication.getInviteMessage();
        if (unreadEvaluationCount > 0) {
            tvNotification.setVisibility(View.VISIBLE);
            tvNotification.setText("你有" + unreadEvaluationCount + "条外教点评");
            tvNotification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openEvaluations();
                }
            });
        } else if (cachedNotification != null && System.currentTimeMillis() < cachedNotification.getExpire_time()) {
            if (cachedNotification.getStatus() == 10) {
                tvNotification.setVisibility(View.GONE);
            } else {
                tvNotification.setVisibility(View.VISIBLE);
                tvNotification.setText(cachedNotification.getTitle());
                tvNotification.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent().setClass(getActivity(), NotificationListActivity.class));
                    }
                });
            }
        } else if (unreadInviteCount > 0 && inviteMsg != null && inviteMsg.length() > 1) {
            tvNotification.setVisibility(View.VISIBLE);
            tvNotification.setText(inviteMsg);
            tvNotification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent().setClass(getActivity(), InviteActivity.class));
                }
            });
        } else {
            tvNotification.setVisibility(View.GONE);
        }

        if (unreadEvaluationCount > 0 || unreadCouponCount > 0 || unreadInviteCount > 0) {
            findViewById(R.id.tvNotificationCount).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tvNotificationCount).setVisibility(View.GONE);
        }
    }

    private void loadNotificationCount() {
        String url = ApiHost.getBaseUrl() + "/common/messages/";

        Request.Builder builder = new Request.Builder().url(url);

        HttpClient.client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String json = response.body().string();

                    try {
                        final Gson g = new Gson();
                        final NotificationCountResp r = g.fromJson(json, NotificationCountResp.class);

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (r != null && r.status != null && r.status.error_code == 0) {
                                    applyNotificationCount(r);
                                }

                                // views may only be touched on the main thread
                                refreshNotificationBanner();
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();

                    } finally {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                Log.e(tag, " ");
                            }
                        });
                    }
                } else {
                    response.close();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });
    }

    void requestStoragePermission(Activity activity) {
        List<String> permissions = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int checkSelfPermission = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (permissions.size() != 0) {

                activity.requestPermissions(permissions.toArray
                        (new String[permissions.size()]), 0);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_main);

        syncImAndPushTags();

        initUi();
        loadIndex(true);
        loadRecommendAds();

        checkAppVersion();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        boolean need_refresh = intent.getBooleanExtra("need_refresh", false);
        if (need_refresh) {
            loadIndex(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResult) {
        switch (requestCode) {
            case 0:
                if (grantResult.length > 0
                        && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        loadNotificationCount();
        refreshNotificationBanner();
    }
}
