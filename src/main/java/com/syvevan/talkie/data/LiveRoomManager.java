/*
 * Bridges a LiveActivity to the room held by ImManager. startRoom enters once, the exit methods
 * leave and report, and the send, request and camera methods act on the current AvRoom, doing
 * nothing when there is none. As the room's listener it turns member events into view callbacks
 * and Intent broadcasts with an "ids" string list extra. Every view call checks view, which
 * destroy nulls, so answers arriving after the screen is gone are dropped.
 */
package com.syvevan.talkie.data;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.syvevan.talkie.activity.LiveActivity;
import com.tencent.TIMCallBack;
import com.tencent.av.AvRoom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Enters and leaves the lesson's live room for a LiveActivity and answers it through its
 * callbacks on the main looper. The idStatus passed back is the account's (1 is the host).
 * What the room's other members do comes back as LiveActivity's member callbacks and as the
 * broadcasts its receiver listens for; commands and counts go to the other members as custom
 * messages in JSON.
 */
public class LiveRoomManager implements AvRoom.EventListener {

    private static final String TAG = LiveRoomManager.class.getSimpleName();
    /**
     * All broadcast actions share this prefix, and receivers must match these exact strings.
     */
    private static final String ACTION = "com.tencent.qcloud.suixinbo.ACTION_";
    public static final String ACTION_SURFACE_CREATED = ACTION + "SURFACE_CREATED";
    public static final String ACTION_CAMERA_OPEN_IN_LIVE = ACTION + "CAMERA_OPEN_IN_LIVE";
    public static final String ACTION_CAMERA_CLOSE_IN_LIVE = ACTION + "CAMERA_CLOSE_IN_LIVE";
    public static final String ACTION_SCREEN_SHARE_IN_LIVE = ACTION + "SCREEN_SHARE_IN_LIVE";
    public static final String ACTION_SWITCH_VIDEO = ACTION + "SWITCH_VIDEO";
    public static final String ACTION_HOST_LEAVE = ACTION + "HOST_LEAVE";

    private final Context context;
    private LiveActivity view;
    /**
     * Never reset, so a second startRoom, even after exitRoom, does not enter again.
     */
    private boolean started = false;
    /**
     * Set by pause from the room's camera state and read by resume; stays false if pause ran with
     * no room.
     */
    private boolean cameraBeforePause = false;
    /**
     * Kept from startRoom so closeRoom closes the same room; 0 until startRoom runs.
     */
    private int roomId;

    public LiveRoomManager(Context context, LiveActivity view) {
        this.context = context;
        this.view = view;
    }

    /**
     * Enters the room once: the teacher's own room, or else the lesson's room kept in GlobalState.
     * Once in, the view learns who is there and whose camera is on already.
     */
    public void startRoom() {
        if (started) {
            return;
        }
        started = true;
        // Read before entering, so both answers report the status as it was at start.
        final int idStatus = AccountManager.getInstance().getIdStatus();
        // Teacher mode uses the room id saved in the account: a teacher with roomId 42 enters room
        // 42 whatever GlobalState holds.
        roomId = AccountManager.getInstance().isTeacherMode()
                ? AccountManager.getInstance().getRoomId() : GlobalState.getRoomId();
        ImManager.getInstance().enterRoom(roomId, this, new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                Log.e(TAG, "enter room fail: " + code + " " + desc);
                if (view != null) {
                    view.onEnterRoomComplete(idStatus, false);
                }
            }

            @Override
            public void onSuccess() {
                // Fetched again because the room may have been left while entering; then nothing
                // is reported.
                AvRoom room = ImManager.getInstance().getRoom();
                if (view == null || room == null) {
                    return;
                }
                view.onEnterRoomComplete(idStatus, true);
                view.onRoomStateSync(true, room.getMemberIds());
                // Members already on camera get onAlreadyInLive plus the same camera-open
                // broadcast later arrivals cause, so receivers need not tell the two apart.
                ArrayList<String> live = new ArrayList<>(room.getVideoIds(AvRoom.VIDEO_CAMERA));
                if (!live.isEmpty()) {
                    view.onAlreadyInLive(live.toArray(new String[0]));
                    broadcast(ACTION_CAMERA_OPEN_IN_LIVE, live);
                }
            }
        });
    }

    /**
     * Leaves the room and reports it: true when the user chose to leave, false when the host left.
     */
    public void exitRoom(boolean byUser) {
        final int idStatus = AccountManager.getInstance().getIdStatus();
        // Taken before leaving, since leaveRoom clears the room; false means there was no room to
        // leave.
        final boolean wasIn = ImManager.getInstance().getRoom() != null;
        final ExitReason reason = byUser ? ExitReason.USER_EXIT : ExitReason.HOST_LEFT;
        ImManager.getInstance().leaveRoom();
        // Reported through the main looper, so onRoomExit runs after this method returns, even
        // when called on the main thread.
        post(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    view.onRoomExit(idStatus, wasIn, reason);
                }
            }
        });
    }

    /**
     * Closes the room for every member in it; they hear of it as the host leaving.
     */
    public void closeRoom() {
        ImManager.getInstance().leaveRoom();
        // Uses the roomId saved by startRoom, which is 0 if startRoom never ran.
        AvRoom.close(roomId);
        post(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    view.onRoomClosed();
                }
            }
        });
    }

    /**
     * Leaves without answering, for an activity that is going away.
     */
    public void leaveRoom() {
        // Unlike exitRoom and closeRoom, nothing is posted to the view.
        ImManager.getInstance().leaveRoom();
    }

    public void destroy() {
        // The room is not left here; leaveRoom or exitRoom does that.
        view = null;
    }

    public void sendCommand(int cmd, String param) {
        // Sent as JSON, e.g. cmd 3 with param "x" becomes {"cmd":3,"param":"x"}, keys in HashMap
        // order; Gson leaves a null param out by default.
        Map<String, Object> message = new HashMap<>();
        message.put("cmd", cmd);
        message.put("param", param);
        send(message);
    }

    public void sendCount(String count) {
        Map<String, Object> message = new HashMap<>();
        message.put("count", count);
        send(message);
    }

    private void send(Map<String, Object> message) {
        AvRoom room = ImManager.getInstance().getRoom();
        if (room != null) {
            // A new Gson per message; with no room the message is dropped without notice.
            room.sendCustom(new Gson().toJson(message));
        }
    }

    /**
     * Opens the local camera and makes it the video shown.
     */
    public void switchVideo() {
        AvRoom room = ImManager.getInstance().getRoom();
        if (room != null) {
            room.enableCamera(true);
            // The extra carries this user's own id, so receivers switch to the local video.
            context.sendBroadcast(new Intent(ACTION_SWITCH_VIDEO)
                    .putExtra("identifier", AccountManager.getInstance().getId()));
        }
    }

    public void requestVideoData(ArrayList<String> ids) {
        requestVideo(ids, AvRoom.VIDEO_CAMERA);
    }

    public void requestScreenData(ArrayList<String> ids) {
        requestVideo(ids, AvRoom.VIDEO_SCREEN);
    }

    private void requestVideo(final ArrayList<String> ids, int videoType) {
        AvRoom room = ImManager.getInstance().getRoom();
        if (room == null) {
            return;
        }
        // On success every requested id gets showVideoView(false, id); failures are only logged.
        room.requestVideo(ids, videoType, new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                Log.e(TAG, "request video fail: " + code + " " + desc);
            }

            @Override
            public void onSuccess() {
                if (view != null) {
                    for (String id : ids) {
                        view.showVideoView(false, id);
                    }
                }
            }
        });
    }

    /**
     * Takes a VIP on or off mic: the microphone and the camera follow.
     */
    public void startVipSession(boolean onMic, long auth, String role) {
        // auth and role are only logged; onMic alone sets both mic and camera.
        Log.i(TAG, "vip session " + onMic + " " + auth + " " + role);
        AvRoom room = ImManager.getInstance().getRoom();
        if (room != null) {
            room.enableMic(onMic);
            room.enableCamera(onMic);
        }
    }

    public void pause() {
        AvRoom room = ImManager.getInstance().getRoom();
        if (room != null) {
            // Saved on every pause: a second pause in a row stores false, because the first
            // already turned the camera off.
            cameraBeforePause = room.isCameraOn();
            room.enableCamera(false);
        }
    }

    public void resume() {
        AvRoom room = ImManager.getInstance().getRoom();
        // The flag is not cleared, so a second resume turns the camera on again.
        if (room != null && cameraBeforePause) {
            room.enableCamera(true);
        }
    }

    /**
     * Members entering and leaving go to the view's member callbacks, a member turning a camera
     * off counts as leaving for a while, and videos going on and off go out as broadcasts.
     */
    @Override
    public void onEndpointsUpdated(int event, List<String> ids) {
        if (view == null) {
            return;
        }
        // Copied because the broadcast extra needs an ArrayList.
        ArrayList<String> list = new ArrayList<>(ids);
        switch (event) {
            case AvRoom.EVENT_ENTER:
                for (String id : ids) {
                    // The id fills both arguments, since no member names are known here.
                    view.onMemberJoined(id, id);
                }
                break;
            case AvRoom.EVENT_EXIT:
                for (String id : ids) {
                    view.onMemberQuit(id, id);
                }
                // Leaving members are also reported as quitting the live, all in one array.
                view.onMemberQuitLive(ids.toArray(new String[0]));
                break;
            case AvRoom.EVENT_CAMERA_ON:
                broadcast(ACTION_CAMERA_OPEN_IN_LIVE, list);
                break;
            case AvRoom.EVENT_SCREEN_ON:
                broadcast(ACTION_SCREEN_SHARE_IN_LIVE, list);
                break;
            case AvRoom.EVENT_CAMERA_OFF:
                for (String id : ids) {
                    // This user's own camera going off is not reported as a temporary leave, but
                    // the id is still in the broadcast.
                    if (!id.equals(AccountManager.getInstance().getId())) {
                        view.onMemberLeaveTemporarily(id, id);
                    }
                }
                broadcast(ACTION_CAMERA_CLOSE_IN_LIVE, list);
                break;
            case AvRoom.EVENT_SCREEN_OFF:
                // Screen-off reuses the camera-close action, so receivers cannot tell the two
                // apart by action.
                broadcast(ACTION_CAMERA_CLOSE_IN_LIVE, list);
                break;
        }
    }

    @Override
    public void onTextMessage(String from, String text) {
        if (view != null) {
            view.showMessageBar(text, from);
        }
    }

    /**
     * The view has no use for the other members' commands and counts.
     */
    @Override
    public void onCustomMessage(String from, String data) {
        Log.i(TAG, "custom message from " + from + ": " + data);
    }

    @Override
    public void onRoomClosed() {
        // Sent even after destroy, since it does not go through the view.
        context.sendBroadcast(new Intent(ACTION_HOST_LEAVE));
    }

    private void broadcast(String action, ArrayList<String> ids) {
        context.sendBroadcast(new Intent(action).putStringArrayListExtra("ids", ids));
    }

    private static void post(Runnable r) {
        // A new Handler per post; the main looper runs posts in the order they arrive.
        new Handler(Looper.getMainLooper()).post(r);
    }
}
