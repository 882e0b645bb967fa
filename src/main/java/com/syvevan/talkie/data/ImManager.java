/*
 * Keeps one process-wide live session: the IM login details, whether login succeeded, the AvRoom
 * this user is in, and a map from member id to the video type shown for them. init only stores
 * details; start logs in through TIMManager and records the outcome in loggedIn, and enterRoom
 * chains a login before entering when needed. Leaving a room clears both the shown videos and the
 * hidden set, so permissions do not carry into the next room. setRemoteVideo consults the hidden
 * set before showing anything.
 */
package com.syvevan.talkie.data;

import android.text.TextUtils;

import com.tencent.TIMCallBack;
import com.tencent.TIMManager;
import com.tencent.TIMUser;
import com.tencent.av.AvRoom;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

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
    /**
     * One entry per member id, so a member shows at most one video; putting a new type replaces
     * the old one.
     */
    private final Map<String, Integer> videos = new HashMap<>();
    /**
     * Keys are id + "/" + videoType, e.g. "u1/2" blocks u1's screen share but not u1's camera.
     */
    private final Set<String> hidden = new HashSet<>();
    /**
     * Only read by getQosInfo; pauseVideo and resumeVideo also forward to the room when there is
     * one.
     */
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
     * Logs in through the IM SDK with what init was given, or else with the account saved at
     * sign-in.
     */
    public void start() {
        start(null);
    }

    private void start(final TIMCallBack then) {
        // Runs before the user is built so an empty identifier falls back to the account saved at
        // sign-in.
        useSavedAccount();
        TIMUser user = new TIMUser();
        user.setAccountType(accountType);
        user.setAppIdAt3rd(String.valueOf(sdkAppId));
        user.setIdentifier(identifier);
        // loggedIn changes only when the SDK answers, so it stays false while login is pending;
        // the chained callback runs after the flag is updated.
        TIMManager.getInstance().login(sdkAppId, user, userSig, new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                loggedIn = false;
                if (then != null) {
                    then.onError(code, desc);
                }
            }

            @Override
            public void onSuccess() {
                loggedIn = true;
                if (then != null) {
                    then.onSuccess();
                }
            }
        });
    }

    private void useSavedAccount() {
        // Both identifier and userSig are taken from AccountManager only when identifier is null
        // or empty; a set identifier keeps its own userSig.
        if (TextUtils.isEmpty(identifier)) {
            identifier = AccountManager.getInstance().getIdentifier();
            userSig = AccountManager.getInstance().getUserSig();
        }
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
     * Makes this user's member of the room at once and enters it when logged in, logging in
     * first if need be. The room's events go to the listener; the answer comes on the main looper.
     */
    public void enterRoom(int roomId, AvRoom.EventListener listener, final TIMCallBack callBack) {
        // Any current room is exited first, so at most one AvRoom is held.
        leaveRoom();
        useSavedAccount();
        final AvRoom member = new AvRoom(roomId, identifier, listener);
        // Set before entry succeeds, so getRoom returns this member while login or entry is still
        // pending and after a failed login, until the next leaveRoom.
        room = member;
        if (loggedIn) {
            member.enter(callBack);
            return;
        }
        start(new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                // On login failure the member is never entered; only the caller's callback hears
                // the error.
                callBack.onError(code, desc);
            }

            @Override
            public void onSuccess() {
                member.enter(callBack);
            }
        });
    }

    public void leaveRoom() {
        if (room != null) {
            room.exit();
        }
        // Reset whether or not a room was held, so repeated calls simply leave everything empty.
        room = null;
        videos.clear();
        hidden.clear();
    }

    public AvRoom getRoom() {
        return room;
    }

    public String getQosInfo() {
        if (room == null) {
            return "";
        }
        // Display text only; the map prints in HashMap order, e.g. {u1=1, u2=2}.
        return "app:" + sdkAppId + "/" + accountType + "\nroom:" + room.getRoomId() + "\nvideos:" + videos
                + "\nrotation:" + rotation + "\npaused:" + videoPaused;
    }

    public void addLocalMember(String id) {
        // The local member is recorded as camera (1) without checking the hidden set.
        videos.put(id, 1);
    }

    public void setRemoteVideo(boolean show, String id) {
        setRemoteVideo(show, id, 1);
    }

    public void setRemoteVideo(boolean show, String id, int videoType) {
        // Hiding removes the member's entry whatever type it shows; showing is skipped when that
        // id/type pair is blocked, and any earlier entry stays as it was.
        if (!show) {
            videos.remove(id);
        } else if (!hidden.contains(id + "/" + videoType)) {
            videos.put(id, videoType);
        }
    }

    public void removeMember(String id) {
        videos.remove(id);
    }

    /**
     * A member who may not be watched in this video type is taken off the screen and kept off
     * until allowed again.
     */
    public void setMemberPermission(String id, int videoType, boolean allowed) {
        if (allowed) {
            hidden.remove(id + "/" + videoType);
        } else {
            hidden.add(id + "/" + videoType);
        }
        Integer shown = videos.get(id);
        // Only an entry showing the blocked type goes: blocking u1/2 while u1 shows camera (1)
        // leaves the camera up. Allowing again restores nothing; a later setRemoteVideo must show
        // it.
        if (!allowed && shown != null && shown == videoType) {
            videos.remove(id);
        }
    }

    /**
     * allowed is passed through unchanged, so true here allows the video type.
     */
    public void revokeMemberPermission(String id, int videoType, boolean allowed) {
        setMemberPermission(id, videoType, allowed);
    }

    public void pauseVideo() {
        videoPaused = true;
        if (room != null) {
            room.pauseVideo();
        }
    }

    public void resumeVideo() {
        videoPaused = false;
        if (room != null) {
            room.resumeVideo();
        }
    }

    public void setRotation(int rotation) {
        // Stored only for getQosInfo.
        this.rotation = rotation;
    }
}
