package com.syvevan.talkie.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.syvevan.talkie.activity.LiveActivity;
import com.tencent.TIMCallBack;
import com.tencent.av.AvRoom;

import java.util.ArrayList;

/**
 * Enters and leaves the lesson's live room for a LiveActivity and answers it through its
 * callbacks on the main looper. The module passed back is the account's id status (1 is the host).
 */
public class LiveRoomManager {

    private static final String TAG = LiveRoomManager.class.getSimpleName();

    private LiveActivity view;
    private boolean started = false;
    private boolean cameraBeforePause = false;

    public LiveRoomManager(Context context, LiveActivity view) {
        this.view = view;
    }

    /**
     * Enters the room once: the teacher's own room, or else the lesson's room kept in GlobalState.
     */
    public void startRoom() {
        if (started) {
            return;
        }
        started = true;
        final int module = AccountManager.getInstance().getIdStatus();
        int roomId = AccountManager.getInstance().isTeacherMode()
                ? AccountManager.getInstance().getRoomId() : GlobalState.getCount();
        ImManager.getInstance().enterRoom(roomId, new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                Log.e(TAG, "enter room fail: " + code + " " + desc);
                if (view != null) {
                    view.onEnterRoomComplete(module, false);
                }
            }

            @Override
            public void onSuccess() {
                if (view != null) {
                    view.onEnterRoomComplete(module, true);
                }
            }
        });
    }

    /**
     * Leaves the room and reports it: true when the user chose to leave, false when the host left.
     */
    public void exitRoom(boolean byUser) {
        final int module = AccountManager.getInstance().getIdStatus();
        final boolean wasIn = ImManager.getInstance().getRoom() != null;
        final ExitReason reason = byUser ? ExitReason.USER_EXIT : ExitReason.HOST_LEFT;
        ImManager.getInstance().leaveRoom();
        post(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    view.onRoomExit(module, wasIn, reason);
                }
            }
        });
    }

    public void closeRoom() {
        ImManager.getInstance().leaveRoom();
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
        ImManager.getInstance().leaveRoom();
    }

    public void destroy() {
        view = null;
    }

    /**
     * The stand-in room has no other devices to deliver commands to, so they are only logged.
     */
    public void sendCommand(int cmd, String param) {
        Log.i(TAG, "command " + cmd + " " + param + " in room " + ImManager.getInstance().getRoom());
    }

    public void sendCount(String count) {
        Log.i(TAG, "count " + count + " in room " + ImManager.getInstance().getRoom());
    }

    public void switchVideo() {
        AvRoom room = ImManager.getInstance().getRoom();
        if (room != null) {
            room.enableCamera(!room.isCameraOn());
        }
    }

    public void requestVideoData(ArrayList<String> ids) {
        showRemoteVideos(ids);
    }

    public void requestScreenData(ArrayList<String> ids) {
        showRemoteVideos(ids);
    }

    private void showRemoteVideos(final ArrayList<String> ids) {
        post(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    for (String id : ids) {
                        view.showVideoView(false, id);
                    }
                }
            }
        });
    }

    /**
     * Takes a VIP on or off mic: the camera follows.
     */
    public void startVipSession(boolean onMic, long auth, String role) {
        Log.i(TAG, "vip session " + onMic + " " + auth + " " + role);
        AvRoom room = ImManager.getInstance().getRoom();
        if (room != null) {
            room.enableCamera(onMic);
        }
    }

    public void pause() {
        AvRoom room = ImManager.getInstance().getRoom();
        if (room != null) {
            cameraBeforePause = room.isCameraOn();
            room.enableCamera(false);
        }
    }

    public void resume() {
        AvRoom room = ImManager.getInstance().getRoom();
        if (room != null && cameraBeforePause) {
            room.enableCamera(true);
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
