/*
 * Hands the context to TIMManager.init; no other SDK is started here.
 */
package com.syvevan.talkie.data;

import android.content.Context;

import com.tencent.TIMManager;

/**
 * Starts the SDKs the app signs in with. Push starts in TalkieApplication.initPush.
 */
public class SdkInitializer {

    public static void init(Context context) {
        TIMManager.getInstance().init(context);
    }
}
