/*
 * Keeps one process-wide copy of the account's IM identifier, user signature, id status, teacher
 * flag and room id, mirrored to the private "account" SharedPreferences. Setters change memory
 * only, and save writes all five values at once. logout resets memory and wipes the stored file.
 * getInstance loads stored values only if TalkieApplication.instance is already set; otherwise the
 * first instance keeps defaults and is never reloaded.
 */
package com.syvevan.talkie.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.syvevan.talkie.app.TalkieApplication;

/**
 * The signed-in account's IM identity and live settings. The first getInstance loads what save
 * stored, so the identity saved at sign-in is there again after a restart.
 */
public class AccountManager {

    /**
     * Created lazily by the synchronized getInstance, so every caller shares this one copy.
     */
    private static AccountManager instance;

    private String identifier;
    private String userSig;
    private int idStatus;
    private boolean teacherMode;
    private int roomId;

    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
            // With no application context there is nothing to read from, and the fields keep their
            // defaults: null, 0 and false.
            if (TalkieApplication.instance != null) {
                instance.load(TalkieApplication.instance);
            }
        }
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    private void load(Context context) {
        SharedPreferences p = prefs(context);
        // The defaults match what logout sets, so a first launch and a logged-out launch load the
        // same state.
        identifier = p.getString("identifier", null);
        userSig = p.getString("user_sig", null);
        idStatus = p.getInt("id_status", 0);
        teacherMode = p.getBoolean("teacher_mode", false);
        roomId = p.getInt("room_id", 0);
    }

    public void save(Context context) {
        // apply writes in the background and reports no failure; the in-memory values are already
        // current, so readers see them at once.
        prefs(context).edit()
                .putString("identifier", identifier)
                .putString("user_sig", userSig)
                .putInt("id_status", idStatus)
                .putBoolean("teacher_mode", teacherMode)
                .putInt("room_id", roomId)
                .apply();
    }

    /**
     * Readies the account for hosting a live: the status, mode and room id just set are stored
     * along with the identity.
     */
    public void init(Context context) {
        save(context);
    }

    public void logout(Context context) {
        identifier = null;
        userSig = null;
        idStatus = 0;
        teacherMode = false;
        roomId = 0;
        // clear removes every key in the file, not only these five.
        prefs(context).edit().clear().apply();
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * The id members know this user by in a live room, which is the IM identifier.
     */
    public String getId() {
        return identifier;
    }

    public String getUserSig() {
        return userSig;
    }

    public void setUserSig(String userSig) {
        this.userSig = userSig;
    }

    /**
     * 1 is the teacher hosting the live, 0 a viewer and 100 a VIP viewer.
     */
    public int getIdStatus() {
        return idStatus;
    }

    public void setIdStatus(int idStatus) {
        this.idStatus = idStatus;
    }

    public boolean isTeacherMode() {
        return teacherMode;
    }

    public void setTeacherMode(boolean teacherMode) {
        this.teacherMode = teacherMode;
    }

    public int getRoomId() {
        return roomId;
    }

    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }
}
