// Stand-in for Tencent's IM SDK (the real one signs in against Tencent's cloud): after init, a
// login with an identifier and a user sig succeeds, and a logout always does. Answers come
// through the callback on the main looper.
package com.tencent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public class TIMManager {

    private static final TIMManager instance = new TIMManager();

    private Context context;
    private TIMLogLevel logLevel = TIMLogLevel.DEBUG;

    public static TIMManager getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized void login(int sdkAppId, TIMUser user, String userSig, final TIMCallBack callBack) {
        final int code;
        final String desc;
        if (context == null) {
            code = -1;
            desc = "sdk not initialized";
        } else if (TextUtils.isEmpty(user.getIdentifier()) || TextUtils.isEmpty(userSig)) {
            code = -2;
            desc = "identifier or user sig is empty";
        } else {
            code = 0;
            desc = "";
        }
        if (logLevel == TIMLogLevel.DEBUG) {
            Log.d("TIMManager", "login " + sdkAppId + " " + user + ": " + code);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (code == 0) {
                    callBack.onSuccess();
                } else {
                    callBack.onError(code, desc);
                }
            }
        });
    }

    public void logout(final TIMCallBack callBack) {
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onSuccess();
            }
        });
    }

    /**
     * In this stub the level only decides whether login writes one debug log line.
     */
    public void setLogLevel(TIMLogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public TIMLogLevel getLogLevel() {
        return logLevel;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
