package com.syvevan.talkie.data;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.TIMCallBack;
import com.tencent.av.AvRoom;

import java.util.HashMap;
import java.util.Map;

/**
 * The live video session of the signed-in user: its login, the room it is in and the members'
 * videos shown there, by id and video type (1 camera, 2 screen).
 */
public class ImManager {

    private static ImManager instance;

    private int sdkAppId;
    private String accountType;
    private String identifier;
    private String userSig;
    private boolean loggedIn;
    private AvRoom room;
    private final Map<String, Integer> videos = new HashMap<>();
    private boolean videoPaused;
    private int rotation;

    public static synchronized ImManager getInstance() {
        if (instance == null) {
            instance = new ImManager();
        }
        return instance;
    }

    public void init(int sdkAppId, String accountType, String identifier, String userSig) {
        this.sdkAppId = sdkAppId;
        this.accountType = accountType;
        this.identifier = identifier;
        this.userSig = userSig;
    }

    /**
     * Logs in with what init was given, or else with the account saved at sign-in.
     */
    public void start() {
        if (TextUtils.isEmpty(identifier)) {
            identifier = AccountManager.getInstance().getIdentifier();
            userSig = AccountManager.getInstance().getUserSig();
        }
        loggedIn = !TextUtils.isEmpty(identifier) && !TextUtils.isEmpty(userSig);
    }

    public void login(int sdkAppId, String accountType, String identifier, String userSig) {
        init(sdkAppId, accountType, identifier, userSig);
        start();
    }

    /**
     * The stand-in server never forces a user offline, so there is nothing to listen for.
     */
    public void initListeners() {
    }

    /**
     * Ends the session. The login details are kept, so the next room logs in again.
     */
    public void logout() {
        leaveRoom();
        loggedIn = false;
    }

    public void release() {
        leaveRoom();
    }

    /**
     * Enters the room at once and answers on the main looper; it fails when no one is logged in.
     */
    public void enterRoom(int roomId, final TIMCallBack callBack) {
        if (!loggedIn) {
            start();
        }
        final boolean ok = loggedIn;
        if (ok) {
            room = new AvRoom(roomId);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    callBack.onSuccess();
                } else {
                    callBack.onError(-1, "not logged in");
                }
            }
        });
    }

    public void leaveRoom() {
        room = null;
        videos.clear();
    }

    public AvRoom getRoom() {
        return room;
    }

    public String getQosInfo() {
        if (room == null) {
            return "";
        }
        return "app:" + sdkAppId + "/" + accountType + "\nroom:" + room.getRoomId() + "\nvideos:" + videos.size()
                + "\nrotation:" + rotation + "\npaused:" + videoPaused;
    }

    public void addLocalMember(String id) {
        videos.put(id, 1);
    }

    public void setRemoteVideo(boolean show, String id) {
        setRemoteVideo(show, id, 1);
    }

    public void setRemoteVideo(boolean show, String id, int videoType) {
        if (show) {
            videos.put(id, videoType);
        } else {
            videos.remove(id);
        }
    }

    public void removeMember(String id) {
        videos.remove(id);
    }

    /**
     * A member who may not be watched in this video type is taken off the screen.
     */
    public void setMemberPermission(String id, int videoType, boolean allowed) {
        Integer shown = videos.get(id);
        if (!allowed && shown != null && shown == videoType) {
            videos.remove(id);
        }
    }

    public void revokeMemberPermission(String id, int videoType, boolean allowed) {
        setMemberPermission(id, videoType, allowed);
    }

    public void pauseVideo() {
        videoPaused = true;
    }

    public void resumeVideo() {
        videoPaused = false;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }
}
