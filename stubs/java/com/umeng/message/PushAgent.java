// Stand-in for the Umeng push SDK (the real one needs Umeng's servers and app keys): registers
// the device with a token it makes once per process, and keeps aliases and tags in memory.
// Answers come through the callbacks on the main looper.
package com.umeng.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.umeng.message.tag.TagManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PushAgent {

    private static PushAgent instance;

    private final String deviceToken = UUID.randomUUID().toString().replace("-", "");
    private final TagManager tagManager = new TagManager();
    /** Aliases by alias type. */
    private final Map<String, Set<String>> aliases = new HashMap<>();
    private boolean debugMode;

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    /**
     * Always answers onSuccess here, with no network; the real agent can report a failed
     * registration through onFailure.
     */
    public void register(final IUmengRegisterCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(deviceToken);
            }
        });
    }

    /**
     * Here this only decides whether onAppStart logs.
     */
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void onAppStart() {
        if (debugMode) {
            Log.d("PushAgent", "app start");
        }
    }

    public TagManager getTagManager() {
        return tagManager;
    }

    public synchronized void addAlias(String alias, String type, UTrack.ICallBack callBack) {
        boolean ok = !TextUtils.isEmpty(alias);
        if (ok) {
            if (!aliases.containsKey(type)) {
                aliases.put(type, new HashSet<String>());
            }
            aliases.get(type).add(alias);
        }
        answer(callBack, ok, ok ? "alias " + alias + " added to " + type : "empty alias");
    }

    public synchronized void removeAlias(String alias, String type, UTrack.ICallBack callBack) {
        boolean ok = aliases.containsKey(type) && aliases.get(type).remove(alias);
        answer(callBack, ok, ok ? "alias " + alias + " removed from " + type : "alias " + alias + " not bound");
    }

    private void answer(final UTrack.ICallBack callBack, final boolean ok, final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onMessage(ok, message);
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
