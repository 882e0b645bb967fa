/*
 * Runs the live lesson screen. It builds the two-page lesson UI, then starts the room through
 * LiveController and LiveRoomManager. A broadcast receiver tracks which members have a camera or
 * screen share open, and the video requests and host-left overlay follow from that. The lesson's
 * join, leave and dismiss calls, VIP list and notes go to REST endpoints through HttpClient, and
 * each network callback posts back to the main looper before it touches views. AccountManager's
 * identity status (1 or any other value) picks which views exist and which calls run. The
 * GlobalState counters, openCameraIds, currentId, inLive and screenSharing are shared between the
 * receiver, the room callbacks and the lifecycle methods. onCreate sets everything up and
 * onDestroy tears it down in a fixed order.
 */
package com.syvevan.talkie.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.syvevan.talkie.R;
import com.syvevan.talkie.adapter.TopicHintAdapter;
import com.syvevan.talkie.app.ApiHost;
import com.syvevan.talkie.app.TalkieApplication;
import com.syvevan.talkie.data.AccountManager;
import com.syvevan.talkie.data.ExitReason;
import com.syvevan.talkie.data.GlobalState;
import com.syvevan.talkie.data.ImManager;
import com.syvevan.talkie.data.LiveController;
import com.syvevan.talkie.data.LiveRoomManager;
import com.syvevan.talkie.dialog.LoadingDialogFragment;
import com.syvevan.talkie.model.BaseResponse;
import com.syvevan.talkie.model.Lesson;
import com.syvevan.talkie.model.TopicHint;
import com.syvevan.talkie.model.User;
import com.syvevan.talkie.net.AppUtils;
import com.syvevan.talkie.net.HttpClient;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens for clicks only on the three invite views. initViews registers them, and only for
 * identity status 1.
 */
public class LiveActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = LiveActivity.class.getSimpleName();
    private static boolean IS_TEST_ENV = false;
    private static boolean sVideoEnabled = true;
    private static int MAX_INTRODUCE_LENGTH = 0;
    /**
     * Static, so it outlives this activity. The end-live confirm button and a failed join read it
     * to decide whether closeRoom follows exitRoom. The only writer here is resetStopFlag, which
     * clears it.
     */
    private static boolean sShouldCloseRoom = false;
    /**
     * Built only for identity status 1 by initDetailDialog, so it stays null for every other
     * status.
     */
    private Dialog detailDialog;
    private TextView detailTimeView, detailAdmiresView, detailMembersView;
    private final Timer uiTimer = new Timer();
    private ArrayList<Object> pendingObjects = new ArrayList<>();
    private TimerTask timerTask = null;
    private final int initialMode = 0;
    private TextView timeView;
    /**
     * Read by updateTimeDisplay and split into hours, minutes and seconds.
     */
    private long elapsedSeconds = 0;
    private Timer refreshTimer;
    private TextView inviteView1, inviteView2, inviteView3;
    private View videoLayer;
    private int pendingCount = 0;
    private View controlUi;
    private Dialog endLiveDialog;
    private long lastTimestamp = 0;
    private Timer countdownTimer;
    private int addCount = 0;
    private boolean pendingInit = false;
    private boolean hostJoined = false;
    private boolean pendingLeave = false;
    private LinearLayout hostLeaveLayout;
    private boolean firstShow = true;
    /**
     * Set true in onEnterRoomComplete and false at the end of onRoomExit. It decides whether back
     * opens the end-live dialog and whether the host-left overlay shows.
     */
    private boolean inLive = false;
    private boolean unusedFlagM = false;
    private boolean showingControls = false;
    private boolean hostPresent = false;
    /**
     * One-shot marker set by the screen-share broadcast. The next remote showVideoView or the next
     * VIP in applyVipPermissions uses it as video type 2 and clears it. A camera-open broadcast
     * also clears it.
     */
    private boolean screenSharing = false;
    /**
     * Ids that currently have a camera or screen share open, with no duplicates. The open and
     * share broadcasts add to it, and the close broadcast removes from it.
     */
    private ArrayList<String> openCameraIds = new ArrayList<>();
    /**
     * statsTask shows formatted QoS text only while this is true. Otherwise it blanks the view.
     */
    private boolean qosEnabled;
    OrientationTracker orientationTracker;
    private FrameLayout hintView;
    private boolean unusedFlagV = false;
    /**
     * The member id whose video is being viewed. onCreate starts it at the host id,
     * ACTION_SWITCH_VIDEO replaces it, and resetCurrentId puts the host id back.
     */
    private String currentId;
    /**
     * Runs on the main thread. What 2 cancels the invite view tagged with msg.obj and then sends
     * room command 2057 for that id. What 1 redraws the elapsed time. onEnterRoomComplete also
     * uses it for a delayed post.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    // String concatenation turns any obj into text, so a null obj becomes the four
                    // letters null rather than throwing.
                    String id = "" + msg.obj;
                    cancelInviteView(id);
                    liveRoomManager.sendCommand(2057, id);
                    break;
                case 1:
                    updateTimeDisplay();
                    break;
            }
            // Returning false lets the Handler's own handleMessage run after this callback, as the
            // Handler.Callback contract says.
            return false;
        }
    });
    /**
     * Each intent carries one action and the branches test distinct strings, so at most one branch
     * runs per broadcast.
     */
    private BroadcastReceiver liveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.tencent.qcloud.suixinbo.ACTION_SURFACE_CREATED")) {
                // Only identity status 1 switches video when the render surface is created.
                if (AccountManager.getInstance().getIdStatus() == 1) {
                    liveRoomManager.switchVideo();
                }
            }
            // Each id is added and the overlay is refreshed. If the local id appears, its view is
            // shown and the method returns before any remote request. For example, ids [a, me, b]
            // records a and me, skips b, and requests no data.
            if (action.equals("com.tencent.qcloud.suixinbo.ACTION_CAMERA_OPEN_IN_LIVE")) {
                screenSharing = false;
                ArrayList<String> ids = intent.getStringArrayListExtra("ids");
                for (String id : ids) {
                    if (!openCameraIds.contains(id)) {
                        openCameraIds.add(id);
                    }
                    updateHostLeaveVisibility();
                    if (id.equals(AccountManager.getInstance().getId())) {
                        showVideoView(true, id);
                        return;
                    }
                }
                Log.d(TAG, "ACTION_VIEWER_SHOW：" + AccountManager.getInstance().getId() + " ／ somebody open camera,need req data ／ STATUS.SUCCEED ／" + " ids " + ids.toString());
                // Raises the requested video count by the number of ids just requested. For
                // example, a count of 2 with 3 new ids becomes 5. onDestroy resets it to 0.
                int count = GlobalState.getRequestedVideoCount();
                // The request goes out before the counter is stored, so the count reflects ids
                // already asked for.
                liveRoomManager.requestVideoData(ids);
                GlobalState.setRequestedVideoCount(count + ids.size());
            }
            // Removing an id that isn't in the list does nothing. The overlay is refreshed once,
            // after all removals.
            if (action.equals("com.tencent.qcloud.suixinbo.ACTION_CAMERA_CLOSE_IN_LIVE")) {
                ArrayList<String> ids = intent.getStringArrayListExtra("ids");
                for (String id : ids) {
                    openCameraIds.remove(id);
                }
                updateHostLeaveVisibility();
            }
            // Same flow as camera open, except screen data is requested. screenSharing is raised
            // so the next remote view or VIP permission uses video type 2.
            if (action.equals("com.tencent.qcloud.suixinbo.ACTION_SCREEN_SHARE_IN_LIVE")) {
                ArrayList<String> ids = intent.getStringArrayListExtra("ids");
                for (String id : ids) {
                    if (!openCameraIds.contains(id)) {
                        openCameraIds.add(id);
                    }
                    updateHostLeaveVisibility();
                    if (id.equals(AccountManager.getInstance().getId())) {
                        showVideoView(true, id);
                        return;
                    }
                }
                Log.d(TAG, "ACTION_VIEWER_SHOW  ／ " + AccountManager.getInstance().getId() + " somebody open camera,need req data" + " ／ STATUS.SUCCEED ／" + " ids " + ids.toString());
                int count = GlobalState.getRequestedVideoCount();
                liveRoomManager.requestScreenData(ids);
                screenSharing = true;
                GlobalState.setRequestedVideoCount(count + ids.size());
            }
            if (action.equals("com.tencent.qcloud.suixinbo.ACTION_SWITCH_VIDEO")) {
                // The switched-to id becomes the viewed id. The overlay refresh that follows
                // compares it with the host id.
                currentId = intent.getStringExtra("identifier");
                Log.v(TAG, "switch video enter with id:" + currentId);
                updateHostLeaveVisibility();
                if (AccountManager.getInstance().getIdStatus() == 1) {
                    if (currentId.equals(AccountManager.getInstance().getId())) {
                    }
                } else if (!currentId.equals(AccountManager.getInstance().getId())
                        && currentId.equals(GlobalState.getHostId())) {
                }
            }
            // Handled the same way as the host id showing up in onMemberQuitLive.
            if (action.equals("com.tencent.qcloud.suixinbo.ACTION_HOST_LEAVE")) {
                onHostLeave();
            }
        }
    };
    private TextView qosInfoView;
    /**
     * True while the message bar sits on screen. showMessageBar and its delayed hide read and
     * clear it.
     */
    private boolean messageShown = false;
    /**
     * Created on the first non-empty VIP response. After that, each non-empty response replaces
     * its contents completely.
     */
    private List<User> vipUsers;
    private Lesson lesson;
    /**
     * Lowered by cancelInviteView for each visible invite view it hides, and set back to 0 in
     * onDestroy.
     */
    private int inviteCount = 0;
    Timer statsTimer = new Timer();
    /**
     * Timer tasks run on the timer's own thread, so the task moves to the UI thread with
     * runOnUiThread before touching qosInfoView.
     */
    TimerTask statsTask = new TimerTask() {
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (qosEnabled) {
                        if (qosInfoView != null) {
                            String info = ImManager.getInstance().getQosInfo();
                            // The raw multi-line QoS dump is reshaped by formatQosInfo. An empty
                            // result leaves the previous text in place instead of blanking it.
                            info = formatQosInfo(info);
                            if (!TextUtils.isEmpty(info)) {
                                qosInfoView.setText(info);
                            }
                        }
                    } else {
                        qosInfoView.setText("");
                    }
                }
            });
        }
    };

    private String stashA = "", stashB = "", stashC = "";
    private LiveController liveController;
    private LiveRoomManager liveRoomManager;
    /**
     * Cleared only by a successful onRoomStateSync. A failed sync leaves it as it was.
     */
    private boolean pendingSync = false;

    /**
     * Two pages. Arriving on page 1 removes the one-time slide hint overlay if it is still
     * attached and visible.
     */
    private void initViewPager() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.vp);
        viewPager.setAdapter(new LiveContentPagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 1) {
                    if (hintView != null) {
                        Log.e(TAG, "hintView = " + hintView.isShown());
                        // isShown is false once the overlay is detached, so later visits to page 1
                        // don't try to remove it again.
                        if (hintView.isShown()) {
                            ((ViewGroup) hintView.getParent()).removeView(hintView);
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Called only for identity status 1. The dialog can't be dismissed by back or an outside tap,
     * so its cancel button is the only way out, and that button also finishes the activity.
     */
    private void initDetailDialog() {
        detailDialog = new Dialog(LiveActivity.this);
        detailDialog.setContentView(R.layout.dialog_live_detail);
        detailTimeView = (TextView) detailDialog.findViewById(R.id.tv_time);
        detailAdmiresView = (TextView) detailDialog.findViewById(R.id.tv_admires);
        detailMembersView = (TextView) detailDialog.findViewById(R.id.tv_members);
        detailDialog.setCancelable(false);
        TextView cancelView = (TextView) detailDialog.findViewById(R.id.btn_cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detailDialog.dismiss();
                finish();
            }
        });
    }

    /**
     * The confirm button leaves the room with exitRoom(true) and calls closeRoom only when
     * sShouldCloseRoom is set. The cancel button cancels the dialog without leaving.
     */
    private void initEndLiveDialog() {
        endLiveDialog = new Dialog(LiveActivity.this);
        endLiveDialog.setContentView(R.layout.dialog_end_live);
        TextView sureView = (TextView) endLiveDialog.findViewById(R.id.btn_sure);
        sureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (liveRoomManager != null) {
                    liveRoomManager.exitRoom(true);
                    if (sShouldCloseRoom) {
                        liveRoomManager.closeRoom();
                    }
                }
                endLiveDialog.dismiss();
            }
        });
        final TextView cancelView = (TextView) endLiveDialog.findViewById(R.id.btn_cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endLiveDialog.cancel();
            }
        });
    }

    /**
     * The isShowing check stops repeated back presses from calling show on a dialog that is
     * already up.
     */
    private void showEndLiveDialog() {
        if (AccountManager.getInstance().getIdStatus() == 1) {
            if (!endLiveDialog.isShowing()) {
                endLiveDialog.show();
            }
        } else {
            if (!endLiveDialog.isShowing()) {
                endLiveDialog.show();
            }
        }
    }

    /**
     * Shows a toast, then leaves the room with exitRoom(false) and ends the live. The end-live
     * confirm button uses exitRoom(true) instead.
     */
    private void onHostLeave() {
        Toast.makeText(this, "Host leave Live ", Toast.LENGTH_SHORT).show();
        liveRoomManager.exitRoom(false);
        liveController.endLive();
    }

    /**
     * Serves a fixed two pages: the content layout at 0 and the topic-hint list at 1.
     * POSITION_NONE tells ViewPager to rebuild its pages whenever the data set is reported
     * changed.
     */
    private class LiveContentPagerAdapter extends PagerAdapter {

        View contentView;
        View rightView;

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Both layouts are inflated again on every instantiateItem call, and the topic list is
            // rebuilt, even though only one of them is returned.
            contentView = LayoutInflater.from(getActivity()).inflate(R.layout.view_live_content, container, false);
            rightView = LayoutInflater.from(getActivity()).inflate(R.layout.view_live_right, container, false);

            setupTopicList();

            View view = contentView;
            switch (position) {
                case 0:
                    view = contentView;
                    break;
                case 1:
                    view = rightView;
                    break;
            }

            // ViewGroup.addView throws if the child already has a parent, so any earlier parent is
            // detached first.
            ViewParent parent = view.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(view);
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        private void setupTopicList() {
            // Reads the outer lesson field, so lesson must be loaded before the pager is set up,
            // as onCreate does.
            RecyclerView rv = (RecyclerView) rightView.findViewById(R.id.rv);
            rv.setLayoutManager(new LinearLayoutManager(getActivity()));
            rv.setAdapter(new TopicHintAdapter());
            // The list is filled only when the lesson has a topic and the topic has hints.
            // Otherwise the adapter stays empty.
            if (lesson.topic != null && lesson.topic.topic_hints != null) {
                ((TopicHintAdapter) rv.getAdapter()).setHints(lesson.topic.topic_hints);
            }
            ((TopicHintAdapter) rv.getAdapter()).setEditable(false);
            ((TopicHintAdapter) rv.getAdapter()).setOnHintActionListener(new TopicHintAdapter.OnHintActionListener() {
                @Override
                public void onRemove(TopicHint hint) {
                }

                @Override
                public void onPlay(TopicHint hint) {
                }

                @Override
                public void onAddNote(TopicHint hint) {
                    addNoteFromHint(hint.id);
                }
            });
        }
    }

    /**
     * Slides the message bar left by one full screen width in 10 ms so it starts off screen.
     * showMessageBar later brings it back to translation 0.
     */
    private void hideMessageBar() {
        final View viewMessage = findViewById(R.id.viewMessage);
        final int screenWidth = AppUtils.getScreenWidth(getActivity());
        viewMessage.animate().translationX(0 - screenWidth).setDuration(10).start();
    }

    /**
     * Both identity branches set the same value, so the host id becomes the viewed id whatever the
     * status.
     */
    private void resetCurrentId() {
        if (AccountManager.getInstance().getIdStatus() == 1) {
            currentId = GlobalState.getHostId();
        } else {
            currentId = GlobalState.getHostId();
        }
    }

    /**
     * Marks the leave as pending. The IM room is left right away only while hostJoined is false.
     */
    private void requestLeaveHost() {
        pendingLeave = true;
        if (!hostJoined) {
            ImManager.getInstance().leaveRoom();
        }
    }

    /**
     * POSTs a fixed JSON body to /lessons/{id}/join. OkHttp calls back on a background thread, so
     * each toast or room action is posted to the main looper. A non-zero error_code shows the
     * server message and leaves the room, closing it too when sShouldCloseRoom is set. Runs after
     * a successful room entry and on every onResume.
     */
    private void joinLesson() {
        Log.e(TAG, "join :" + ApiHost.getBaseUrl() + "/lessons/" + lesson.id + "/join");
        Request request = new Request.Builder().url(ApiHost.getBaseUrl() + "/lessons/" + lesson.id + "/join")
                .post(RequestBody.create(HttpClient.MEDIA_TYPE_JSON, "{\"error_code\":\"0\",\"error_message\":\"\"}")).build();
        HttpClient.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), getText(R.string.network_exception), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // string() reads the whole body into memory. It has to run before the body is
                    // closed in finally.
                    String resp = response.body().string();
                    Log.e(TAG, "join resp:" + resp);
                    try {
                        // A body that Gson can't parse is only logged, with no toast and no exit.
                        final BaseResponse r = new Gson().fromJson(resp, BaseResponse.class);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (r.status.error_code != 0) {
                                    Toast.makeText(getActivity(), r.status.error_message, Toast.LENGTH_LONG).show();
                                    liveRoomManager.exitRoom(true);
                                    if (sShouldCloseRoom) {
                                        liveRoomManager.closeRoom();
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The body is closed in finally whether the parse succeeded or threw.
                        response.body().close();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                } else {
                    // A non-2xx status is closed and then routed into onFailure, so the user sees
                    // the same network toast. For example, a 500 becomes IOException "HTTP 500".
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }
        });
    }

    /**
     * Same request and response handling as joinLesson, against /lessons/{id}/dismiss. A non-zero
     * error_code only shows the server message; the room isn't left. onRoomExit calls it for
     * identity status 1.
     */
    private void dismissLesson() {
        Log.e(TAG, "dismiss :" + ApiHost.getBaseUrl() + "/lessons/" + lesson.id + "/dismiss");
        Request request = new Request.Builder().url(ApiHost.getBaseUrl() + "/lessons/" + lesson.id + "/dismiss")
                .post(RequestBody.create(HttpClient.MEDIA_TYPE_JSON, "{\"error_code\":\"0\",\"error_message\":\"\"}")).build();
        HttpClient.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), getText(R.string.network_exception), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String resp = response.body().string();
                    Log.e(TAG, "dismiss resp:" + resp);
                    try {
                        final BaseResponse r = new Gson().fromJson(resp, BaseResponse.class);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (r.status.error_code != 0) {
                                    Toast.makeText(getActivity(), r.status.error_message, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        response.body().close();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                } else {
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }
        });
    }

    /**
     * Same request shape as dismissLesson, against /lessons/{id}/leave. It is called from
     * onRoomExit for statuses other than 1 and from onPause, onStop and onDestroy, so closing the
     * screen can send it more than once.
     */
    private void leaveLesson() {
        Log.e(TAG, "leave :" + ApiHost.getBaseUrl() + "/lessons/" + lesson.id + "/leave");
        Request request = new Request.Builder().url(ApiHost.getBaseUrl() + "/lessons/" + lesson.id + "/leave")
                .post(RequestBody.create(HttpClient.MEDIA_TYPE_JSON, "{\"error_code\":\"0\",\"error_message\":\"\"}")).build();
        HttpClient.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), getText(R.string.network_exception), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String resp = response.body().string();
                    Log.e(TAG, "leave resp:" + resp);
                    try {
                        final BaseResponse r = new Gson().fromJson(resp, BaseResponse.class);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (r.status.error_code != 0) {
                                    Toast.makeText(getActivity(), r.status.error_message, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        response.body().close();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                } else {
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }
        });
    }

    /**
     * Sends each VIP's is_allow_watch flag to ImManager: for the screen share (video type 2) while
     * one is pending, which uses it up, else for the camera (video type 1).
     */
    private void applyVipPermissions() {
        // Does nothing when vipUsers is empty. fetchVipList calls this only after filling the list
        // with at least one user.
        for (User user : vipUsers) {
            Log.e(TAG, "user = " + user.name);
            if (screenSharing) {
                ImManager.getInstance().setMemberPermission(user.im_user_id, 2, user.is_allow_watch);
                screenSharing = false;
            } else {
                ImManager.getInstance().revokeMemberPermission(user.im_user_id, 1, user.is_allow_watch);
            }
        }
    }

    // Asks for a VIP list refresh right away and then every 10 seconds, until onDestroy
    // interrupts it.
    public class PeriodicPoller implements Runnable {
        @Override
        public void run() {
            // The worker only sleeps and sends messages. fetchVipList itself runs on the main
            // thread through pollHandler.
            pollHandler.sendEmptyMessage(0);
            while (true) {
                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {
                    return;
                }
                pollHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * The direct fetch plus the poller's immediate message give two fetches at start. After that,
     * one follows every 10 seconds, for example at 0 s, 0 s, 10 s, 20 s.
     */
    private void startPolling() {

        fetchVipList();

        // onDestroy calls poller.interrupt with no null check, so this has to run during onCreate.
        poller = new Thread(new PeriodicPoller());
        poller.start();
    }

    private Thread poller;

    /**
     * Adds the vips list to the common status fields so Gson can fill both from one response.
     */
    private static class LessonVipResp extends BaseResponse {
        List<User> vips;
    }

    /**
     * GETs /lessons/{id}/vip. Failures and HTTP errors are only logged. On error_code 0 with at
     * least one VIP, vipUsers is replaced and permissions are applied again. A null or empty list
     * leaves the previous VIPs and permissions as they were.
     */
    private void fetchVipList() {
        String url = ApiHost.getBaseUrl() + "/lessons/" + lesson.id + "/vip";
        Log.e(TAG, url);
        Request.Builder builder = new Request.Builder().url(url);
        HttpClient.client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String respStr = response.body().string();
                    try {
                        final LessonVipResp result = new Gson().fromJson(respStr, LessonVipResp.class);
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (result.status.error_code == 0) {
                                    if (result.vips != null && result.vips.size() > 0) {
                                        if (vipUsers == null) {
                                            vipUsers = new ArrayList<User>();
                                        }
                                        vipUsers.clear();
                                        vipUsers.addAll(result.vips);
                                        applyVipPermissions();
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Closes the response in every outcome of the parse, since the body was
                        // already read as a string.
                        response.close();
                    }
                } else {
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }
        });
    }

    /**
     * The loading dialog is dismissed on network failure or an HTTP error, and also after any 2xx
     * response, whether or not it parsed.
     */
    private void addNoteFromHint(long hintId) {
        final LoadingDialogFragment dialog = new LoadingDialogFragment();
        dialog.show(getSupportFragmentManager(), "loading");
        Map<String, Object> p = new HashMap<>();
        // Gson serialises the map into a JSON object with a single id field holding the hint id.
        p.put("id", hintId);
        Request.Builder builder = new Request.Builder().url(ApiHost.getBaseUrl() + "/notes/from_hint/");
        builder.post(RequestBody.create(HttpClient.MEDIA_TYPE_JSON, new Gson().toJson(p)));
        HttpClient.client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), getResources().getString(R.string.network_exception), Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String respStr = response.body().string();
                    try {
                        final BaseResponse result = new Gson().fromJson(respStr, BaseResponse.class);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (result.status.error_code == 0) {
                                    Toast.makeText(getActivity(), "添加成功", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getActivity(), result.status.error_message, Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        response.body().close();
                        // This dismiss is posted after the result toast's post, so on a parsed
                        // response the toast is queued first and then the loading dialog closes.
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        });
                    }
                } else {
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }
        });
    }


    /**
     * Splits the dump on newlines and skips lines under 2 characters. It also drops any line whose
     * key (the text before the first colon) is 25 characters long, the length of
     * mainVideoSendSmallViewQua. Keys ending in BigViewQua or BigViewQos are renamed. Each kept
     * key goes on its own line, then a colon, a newline and two tabs, then the remaining pieces
     * joined without their colons, then a blank line. For example, fps:15:30 becomes fps:, then
     * 1530 on the next line.
     */
    private String formatQosInfo(String info) {
        String result = "";
        if (info.length() == 0) {
            result = "";
            return result;
        }
        String lines[] = info.split("\\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].length() >= 2) {
                String parts[] = lines[i].split(":");
                if (parts[0].length() != "mainVideoSendSmallViewQua".length()) {
                    if (parts[0].endsWith("BigViewQua")) {
                        parts[0] = "mainVideoSendViewQua";
                    }
                    if (parts[0].endsWith("BigViewQos")) {
                        parts[0] = "mainVideoSendViewQos";
                    }
                    String str = result + parts[0] + ":\n\t\t";
                    for (int j = 1; j < parts.length; j++) {
                        str += parts[j];
                    }
                    result = str + "\n\n";
                }
            }
        }
        return result;
    }

    /**
     * Same loading-dialog and response handling as addNoteFromHint, but it POSTs {"text_en":
     * sentence} to /notes/. The message bar's note icon calls it with the shown text.
     */
    private void addNote(String sentence) {
        final LoadingDialogFragment dialog = new LoadingDialogFragment();
        dialog.show(getSupportFragmentManager(), "loading");
        Map<String, Object> p = new HashMap<>();
        p.put("text_en", sentence);
        Request.Builder builder = new Request.Builder().url(ApiHost.getBaseUrl() + "/notes/");
        builder.post(RequestBody.create(HttpClient.MEDIA_TYPE_JSON, new Gson().toJson(p)));
        HttpClient.client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), getResources().getString(R.string.network_exception), Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String respStr = response.body().string();
                    try {
                        final BaseResponse result = new Gson().fromJson(respStr, BaseResponse.class);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (result.status.error_code == 0) {
                                    Toast.makeText(getActivity(), "添加成功", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getActivity(), result.status.error_message, Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        response.body().close();
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        });
                    }
                } else {
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }
        });
    }

    /**
     * Created without a Looper while the activity is being constructed on the main thread, so it
     * binds to the main looper. Message 0 triggers a VIP fetch, and onDestroy removes any queued 0
     * messages.
     */
    private Handler pollHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                fetchVipList();
            }
        }
    };

    // BEGIN: TTS
    private TextToSpeech tts = null;

    /**
     * Initialisation finishes asynchronously. On success the language is set to US English, and
     * any result other than language or language-and-country available shows a toast. A failed
     * initialisation does nothing.
     */
    private void initTts() {
        tts = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    int result = tts.setLanguage(Locale.US);
                    if (result != TextToSpeech.LANG_COUNTRY_AVAILABLE && result != TextToSpeech.LANG_AVAILABLE) {
                        Toast.makeText(getActivity(), "TTS暂时不支持这种语言的朗读！", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }
    // END: TTS

    private MediaPlayer player = new MediaPlayer();

    /**
     * Zero-pads each part and drops the hours when they are zero. For example, 3725 s is 1 h 2 min
     * 5 s and shows 01:02:05, while 125 s shows 02:05. timeText is always updated, but only
     * identity status 1 writes it to timeView.
     */
    private void updateTimeDisplay() {
        long hour = elapsedSeconds / 3600;
        long minute = (elapsedSeconds % 3600) / 60;
        long second = (elapsedSeconds % 3600) % 60;
        String hourString = (hour < 10 ? "0" + hour : "" + hour);
        String minuteString = (minute < 10 ? "0" + minute : "" + minute);
        String secondString = (second < 10 ? "0" + second : "" + second);
        if (hourString.equals("00")) {
            timeText = minuteString + ":" + secondString;
        } else {
            timeText = hourString + ":" + minuteString + ":" + secondString;
        }
        if (1 == AccountManager.getInstance().getIdStatus()) {
            if (timeView != null) {
                Log.i(TAG, " refresh time ");
                timeView.setText(timeText);
            }
        }
    }

    private String timeText;

    /**
     * Registered once in onCreate and unregistered in onDestroy. The two calls must stay paired,
     * because unregistering a receiver that isn't registered throws.
     */
    private void registerLiveReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tencent.qcloud.suixinbo.ACTION_SURFACE_CREATED");
        filter.addAction("com.tencent.qcloud.suixinbo.ACTION_HOST_ENTER");
        filter.addAction("com.tencent.qcloud.suixinbo.ACTION_HOST_LEAVE");
        filter.addAction("com.tencent.qcloud.suixinbo.ACTION_CAMERA_OPEN_IN_LIVE");
        filter.addAction("com.tencent.qcloud.suixinbo.ACTION_CAMERA_CLOSE_IN_LIVE");
        filter.addAction("com.tencent.qcloud.suixinbo.ACTION_SWITCH_VIDEO");
        filter.addAction("com.tencent.qcloud.suixinbo.ACTION_SCREEN_SHARE_IN_LIVE");
        registerReceiver(liveReceiver, filter);
    }

    private void unregisterLiveReceiver() {
        unregisterReceiver(liveReceiver);
    }

    /**
     * Only applies to identity statuses other than 1. The overlay shows when not in the live, or
     * when the viewed id is GlobalState's host id and that id has no open camera. hostLeaveLayout
     * must already be set by initViews.
     */
    private void updateHostLeaveVisibility() {
        if (AccountManager.getInstance().getIdStatus() != 1) {
            // Needs a non-null host id from GlobalState. For example, with inLive true and
            // currentId equal to the host id, the overlay shows until the host id appears in
            // openCameraIds.
            if (!inLive || (GlobalState.getHostId().equals(currentId) && !openCameraIds.contains(currentId))) {
                hostLeaveLayout.setVisibility(View.VISIBLE);
            } else {
                hostLeaveLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * hostLeaveLayout and the end-live dialog are set up first, because the receiver and the back
     * button use them. The invite views and the detail dialog exist only for identity status 1,
     * which is why cancelInviteView checks them for null.
     */
    private void initViews() {
        hostLeaveLayout = (LinearLayout) findViewById(R.id.ll_host_leave);
        initEndLiveDialog();
        Log.e(TAG, "MySelfInfo IdStatus= " + AccountManager.getInstance().getIdStatus());
        if (AccountManager.getInstance().getIdStatus() == 1) {
            inviteView1 = (TextView) findViewById(R.id.invite_view1);
            inviteView2 = (TextView) findViewById(R.id.invite_view2);
            inviteView3 = (TextView) findViewById(R.id.invite_view3);
            inviteView1.setOnClickListener(this);
            inviteView2.setOnClickListener(this);
            inviteView3.setOnClickListener(this);
            initDetailDialog();
        }
        videoLayer = findViewById(R.id.av_video_layer_ui);
        controlUi = findViewById(R.id.control_ui);
        showSlideHint();
        initViewPager();

        hideMessageBar();
    }

    /**
     * Shown only while the application-level flag is unset. The flag is set before the overlay is
     * built, so later calls return at once. The overlay is black at alpha 200 of 255, with the
     * hint image centred over the full content, and the pager removes it when page 1 is reached.
     */
    private void showSlideHint() {
        if (TalkieApplication.getLessonHintNotified()) {
            return;
        }
        TalkieApplication.markLessonHintNotified();
        ImageView img = new ImageView(this);
        img.setImageResource(R.drawable.ic_slide_hint);
        hintView = new FrameLayout(this);
        hintView.setBackgroundColor(Color.BLACK);
        hintView.getBackground().setAlpha(200);
        final FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        hintView.addView(img, imageParams);

        final FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        addContentView(hintView, hintParams);
    }

    /**
     * The video layer is bound, the live is marked as in progress and the room is started whether
     * or not the entry succeeded. Only on success are the member count sent with the room id,
     * command 1 sent by statuses other than 1, and the lesson joined. A vip-type intent also
     * starts the VIP session one second later through messageHandler.
     */
    public void onEnterRoomComplete(int idStatus, boolean succ) {
        liveController.bindView(videoLayer);
        inLive = true;
        showingControls = true;
        updateHostLeaveVisibility();
        liveRoomManager.startRoom();
        if (succ) {
            liveRoomManager.sendCount("" + GlobalState.getRoomId());
            if (idStatus == 1) {
                Log.i(TAG, "createlive enterRoomComplete isSucc" + succ);
            } else {
                liveRoomManager.sendCommand(1, "");
            }

            joinLesson();

            if (TextUtils.equals(getIntent().getStringExtra("type"), "vip")) {
                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        liveRoomManager.startVipSession(true, -1l, "vip");
                    }
                }, 1 * 1000);
            }
        }
        hostPresent = false;
    }

    /**
     * Status 1 gets an end-of-lesson dialog whose close button finishes the activity. Every other
     * status finishes at once, first asking to leave the host when it is in the live with the host
     * present. The REST call follows: dismissLesson for status 1, and leaveLesson for every other
     * status, 100 included.
     */
    public void onRoomExit(int idStatus, boolean succ, ExitReason exitReason) {
        if (AccountManager.getInstance().getIdStatus() == 1) {
            if (getBaseContext() != null) {
                new AlertDialog.Builder(getActivity()).setTitle("课程结束").setPositiveButton("写评价", new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getActivity().finish();
                    }
                }).show();
            }
        } else {
            if (inLive) {
                if (hostPresent) {
                    requestLeaveHost();
                }
            } else {
                hostPresent = false;
            }
            finish();
        }
        if (AccountManager.getInstance().getIdStatus() == 1) {
            dismissLesson();
        } else if (AccountManager.getInstance().getIdStatus() == 100) {
            leaveLesson();
        } else {
            leaveLesson();
        }
        inLive = false;
    }

    /**
     * Only for status 1, and only while the viewed id differs from the host id. If the given id is
     * the one being viewed, the view goes back to the host id. currentId must not be null.
     */
    public void resetIfCurrent(String id) {
        if (AccountManager.getInstance().getIdStatus() == 1 && !currentId.equals(GlobalState.getHostId())) {
            if (currentId.equals(id)) {
                resetCurrentId();
            }
        }
    }

    /**
     * Each join adds one to both the local addCount and the shared audience count, for example 4
     * becomes 5. onDestroy resets both.
     */
    public void onMemberJoined(String nickname, String id) {
        addCount++;
        GlobalState.setAudienceCount(GlobalState.getAudienceCount() + 1);
    }

    /**
     * isLocal true means the local user. The camera is opened once per activity, and only for status 1.
     * For remote ids, a pending screen share is used once as video type 2. Otherwise type 1 is
     * used.
     */
    public void showVideoView(boolean isLocal, String id) {
        Log.i(TAG, "showVideoView " + id);
        if (isLocal) {
            Log.i(TAG, "showVideoView host :" + AccountManager.getInstance().getId());
            // The local member is registered with the IM layer before its own video is requested.
            ImManager.getInstance().addLocalMember(AccountManager.getInstance().getId());
            ImManager.getInstance().setRemoteVideo(true, AccountManager.getInstance().getId());
            // firstShow becomes false after the first local show, even when the status isn't 1, so
            // the camera is never opened by a later call.
            if (firstShow) {
                if (AccountManager.getInstance().getIdStatus() == 1) {
                    liveController.openCamera();
                }
                firstShow = false;
            }
        } else if (screenSharing) {
            ImManager.getInstance().setRemoteVideo(true, id, 2);
            screenSharing = false;
        } else {
            ImManager.getInstance().setRemoteVideo(true, id, 1);
        }
    }

    /**
     * Only the success flag is used here. On failure pendingSync keeps its current value.
     */
    public void onRoomStateSync(boolean isOk, List<String> ids) {
        if (isOk) {
            pendingSync = false;
        }
    }

    public void onIdsUpdated(String[] ids) {
    }

    /**
     * Each invite view whose tag equals the id and that is still visible is hidden, has its tag
     * cleared and lowers inviteCount by one. A matching view that is already invisible is left
     * alone and not counted.
     */
    public void cancelInviteView(String id) {
        if (inviteView1 != null && inviteView1.getTag() != null) {
            if (inviteView1.getTag().equals(id)) {
                if (inviteView1.getVisibility() == View.VISIBLE) {
                    inviteView1.setVisibility(View.INVISIBLE);
                    inviteView1.setTag("");
                    inviteCount--;
                }
            }
        }
        if (inviteView2 != null && inviteView2.getTag() != null) {
            if (inviteView2.getTag().equals(id)) {
                if (inviteView2.getVisibility() == View.VISIBLE) {
                    inviteView2.setVisibility(View.INVISIBLE);
                    inviteView2.setTag("");
                    inviteCount--;
                }
            } else {
                Log.i(TAG, "cancelInviteView inviteView2 is null");
            }
        } else {
            Log.i(TAG, "cancelInviteView inviteView2 is null");
        }
        if (inviteView3 != null && inviteView3.getTag() != null) {
            if (inviteView3.getTag().equals(id)) {
                if (inviteView3.getVisibility() == View.VISIBLE) {
                    inviteView3.setVisibility(View.INVISIBLE);
                    inviteView3.setTag("");
                    inviteCount--;
                }
            } else {
                Log.i(TAG, "cancelInviteView inviteView3 is null");
            }
        } else {
            Log.i(TAG, "cancelInviteView inviteView3 is null");
        }
    }

    public void onMemberQuit(String id, String nickname) {
        Log.e(TAG, "memberQuit:" + id);
        // The audience count never goes below 1 here. For example, 1 stays 1 and 3 becomes 2.
        if (GlobalState.getAudienceCount() > 1) {
            GlobalState.setAudienceCount(GlobalState.getAudienceCount() - 1);
        }
        // The member is removed from the IM layer even when the audience count was left unchanged.
        ImManager.getInstance().removeMember(id);
    }

    public void onMemberQuitLive(String[] ids) {
        // A null array is ignored. Each id is checked against the host id, so a repeated host id
        // would call onHostLeave again.
        if (ids != null) {
            for (String id : ids) {
                Log.i(TAG, "memberQuiteLive id " + id);
                // Only statuses 0 and 100 treat the host id quitting as the host leaving. Status
                // 1 ignores it.
                if (GlobalState.getHostId().equals(id)) {
                    if (AccountManager.getInstance().getIdStatus() == 0) {
                        onHostLeave();
                    } else if (AccountManager.getInstance().getIdStatus() == 100) {
                        onHostLeave();
                    }
                }
            }
        }
    }

    public void onMemberLeaveTemporarily(String userId, String userName) {
        Toast.makeText(getActivity(), "成员暂时离开", Toast.LENGTH_SHORT).show();
    }

    /**
     * For ids already in the room on entry, the local id is registered and shown like a local
     * view, and every other id gets camera video (type 1). Unlike showVideoView, this neither
     * opens the camera nor uses up screenSharing.
     */
    public void onAlreadyInLive(String[] ids) {
        Log.e(TAG, "alreadyInLive");
        for (String id : ids) {
            Log.e(TAG, "id: = " + id);
            if (id.equals(AccountManager.getInstance().getId())) {
                Log.e(TAG, "if (id.equals(MySelfInfo.getInstance().getId())) {");
                ImManager.getInstance().addLocalMember(AccountManager.getInstance().getId());
                ImManager.getInstance().setRemoteVideo(true, AccountManager.getInstance().getId());
            } else {
                ImManager.getInstance().setRemoteVideo(true, id, 1);
            }
        }
    }

    public void onMemberEvent(String nickname, String name) {
    }

    /**
     * Empty text is ignored. If a bar is already up, its slide-out starts and is immediately
     * overtaken by the slide-in. The note icon is rebound each time so it saves the text now
     * shown. A delayed task hides the bar after 7000 ms if messageShown is still true then.
     */
    public void showMessageBar(final String text, String userId) {
        if (!TextUtils.isEmpty(text)) {
            final View viewMessage = findViewById(R.id.viewMessage);
            TextView tvMessage = (TextView) findViewById(R.id.tvMessage);
            ImageView ivNote = (ImageView) findViewById(R.id.ivNote);
            final int screenWidth = AppUtils.getScreenWidth(getActivity());
            if (messageShown) {
                messageShown = false;
                viewMessage.animate().translationX(0 - screenWidth).setDuration(400).start();
            }
            tvMessage.setText(text);
            ivNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addNote(text);
                }
            });
            messageShown = true;
            viewMessage.animate().translationX(0).setDuration(400).start();
            new Handler(getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (messageShown) {
                        View viewMessage = findViewById(R.id.viewMessage);
                        messageShown = false;
                        viewMessage.animate().translationX(0 - screenWidth).setDuration(400).start();
                    }
                }
            }, 7000l);
        }
    }

    /**
     * Ends the live through the controller. The activity itself is not finished here.
     */
    public void onRoomClosed() {
        liveController.endLive();
    }

    public void onRoomReady() {
    }

    public void onSessionIdle() {
    }

    /**
     * Clears the static flag, which affects every later end-live confirm and failed join in this
     * process.
     */
    public void resetStopFlag() {
        sShouldCloseRoom = false;
    }

    /**
     * During a live, back only opens the end-live confirm dialog, and leaving then goes through
     * the room exit. Outside a live it finishes at once.
     */
    @Override
    public void onBackPressed() {
        if (inLive) {
            showingControls = false;
            showEndLiveDialog();
        } else {
            finish();
        }
    }

    /**
     * Only reached for identity status 1. The tapped invite view is hidden, its tag is sent as
     * text with room command 2050, and the tag is cleared.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.invite_view1:
                inviteView1.setVisibility(View.INVISIBLE);
                liveRoomManager.sendCommand(2050, "" + inviteView1.getTag());
                inviteView1.setTag("");
                break;
            case R.id.invite_view2:
                inviteView2.setVisibility(View.INVISIBLE);
                liveRoomManager.sendCommand(2050, "" + inviteView2.getTag());
                inviteView2.setTag("");
                break;
            case R.id.invite_view3:
                inviteView3.setVisibility(View.INVISIBLE);
                liveRoomManager.sendCommand(2050, "" + inviteView3.getTag());
                inviteView3.setTag("");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_live);
        // The permission prompt is asynchronous, so setup continues without waiting for the user's
        // answer.
        requestMissingPermissions();
        // The lesson must be present, because the pager adapter and every REST call read its
        // fields.
        lesson = (Lesson) getIntent().getSerializableExtra("com.syvevan.talkie.extra.LESSON");
        Log.e(TAG, "type :" + getIntent().getStringExtra("type"));
        // Both managers are created before initViews, because the end-live dialog's buttons and
        // the receiver call into liveRoomManager.
        liveController = new LiveController(this, this);
        liveRoomManager = new LiveRoomManager(this, this);
        initViews();
        registerLiveReceiver();
        // The host id becomes the viewed id before the receiver's first broadcast can refresh the
        // overlay against it.
        currentId = GlobalState.getHostId();
        liveController.init();
        orientationTracker = new OrientationTracker();
        orientationTracker.enable();
        liveRoomManager.startRoom();
        initTts();
        startPolling();
    }

    /**
     * Timers and the VIP poller stop and the room is left before the receiver is unregistered and
     * the managers are torn down. Audience count, rank and requested video count go back to 0 so
     * the next live starts from zero.
     */
    @Override
    protected void onDestroy() {
        disableOrientation();
        addCount = 0;
        super.onDestroy();
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        uiTimer.cancel();
        // Ends the polling thread's sleep loop, and removing queued 0 messages below stops a fetch
        // that was already posted.
        poller.interrupt();
        pollHandler.removeMessages(0);
        liveRoomManager.leaveRoom();
        inviteCount = 0;
        pendingCount = 0;
        GlobalState.setAudienceCount(0);
        GlobalState.setRank(0);
        GlobalState.setRequestedVideoCount(0);
        unregisterLiveReceiver();
        liveRoomManager.destroy();
        liveController.release();
        // The IM layer is released and then logged out after the room and controller are torn
        // down.
        ImManager.getInstance().release();
        ImManager.getInstance().logout();
        if (tts != null) {
            tts.shutdown();
        }
        if (player != null) {
            player.release();
        }
        // Sends a final leave call after teardown, alongside the ones sent from onPause and
        // onStop.
        leaveLesson();
    }

    /**
     * Speaker, room and video are paused only while the IM layer has a room. The lesson leave call
     * is sent either way.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (ImManager.getInstance().getRoom() != null) {
            ImManager.getInstance().getRoom().getAudioCtrl().enableSpeaker(false);
            liveRoomManager.pause();
            ImManager.getInstance().pauseVideo();
        }
        leaveLesson();
    }

    /**
     * Reverses onPause: the speaker comes back on, the room and video resume, and the lesson is
     * joined again, so each pause and resume reports a leave then a join.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ImManager.getInstance().getRoom().getAudioCtrl().enableSpeaker(true);
        liveRoomManager.resume();
        ImManager.getInstance().resumeVideo();
        joinLesson();
    }

    @Override
    protected void onStop() {
        super.onStop();
        leaveLesson();
    }

    /**
     * Turns sensor angles into rotations of 0, 90, 180 or 270, each within a 10 degree window
     * either side. Angles between the windows set nothing.
     */
    class OrientationTracker extends OrientationEventListener {

        int lastAngle;

        protected OrientationTracker() {
            super(LiveActivity.this);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // An unknown reading (-1) is stored, and the next known reading clamps it to 0.
            if (orientation == ORIENTATION_UNKNOWN) {
                lastAngle = orientation;
                return;
            }
            if (lastAngle < 0) {
                lastAngle = 0;
            }
            int realOrientation = lastAngle;
            // lastAngle changes only on unknown readings, so known readings are compared with 0 or
            // their earlier value. For example, 15 is within 20 of 0 and ignored, 355 passes and
            // sets 0, 95 sets 90, and 45 passes but matches no window.
            if (orientation - realOrientation < 20 && orientation - realOrientation > -20) {
                return;
            }
            if (ImManager.getInstance() == null) {
                return;
            }
            if (orientation > 350 || orientation < 10) {
                ImManager.getInstance().setRotation(0);
            } else if (orientation > 80 && orientation < 100) {
                ImManager.getInstance().setRotation(90);
            } else if (orientation > 170 && orientation < 190) {
                ImManager.getInstance().setRotation(180);
            } else if (orientation > 260 && orientation < 280) {
                ImManager.getInstance().setRotation(270);
            }
        }
    }

    /**
     * Does nothing when the tracker was never created.
     */
    void disableOrientation() {
        if (orientationTracker != null) {
            orientationTracker.disable();
        }
    }

    /**
     * On API 23 and above, every permission from the four listed that isn't granted yet is
     * requested in one prompt with request code 0. Below API 23 nothing is requested, because
     * permissions are granted at install time there.
     */
    void requestMissingPermissions() {
        List<String> permissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }
            if (checkSelfPermission(Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WAKE_LOCK);
            }
            if (checkSelfPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
            }
            if (permissions.size() != 0) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), 0);
            }
        }

    }
}
