/*
 * Drives the local side of a live through whatever AvRoom ImManager holds at the moment. bindView
 * shows the video layer and announces it with a broadcast, openCamera and endLive switch the
 * camera, and release drops the view reference. Camera calls do nothing when ImManager holds no
 * room.
 */
package com.syvevan.talkie.data;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.syvevan.talkie.activity.LiveActivity;
import com.tencent.av.AvRoom;

/**
 * This device's side of a live: the video layer it shows in and the local camera.
 */
public class LiveController {

    private final Context context;
    private View videoLayer;

    public LiveController(Context context, LiveActivity view) {
        this.context = context;
    }

    /**
     * Nothing to prepare: the room is not entered yet, and the camera opens with openCamera.
     */
    public void init() {
    }

    /**
     * Shows the video layer; once it is laid out, the surface-created broadcast says it is ready.
     */
    public void bindView(View videoLayer) {
        this.videoLayer = videoLayer;
        videoLayer.setVisibility(View.VISIBLE);
        // Posting defers the broadcast until work already queued on the layer, such as its layout,
        // has run.
        videoLayer.post(new Runnable() {
            @Override
            public void run() {
                context.sendBroadcast(new Intent(LiveRoomManager.ACTION_SURFACE_CREATED));
            }
        });
    }

    public void openCamera() {
        setCamera(true);
    }

    /**
     * The live is over on this device: the camera closes and the video layer hides.
     */
    public void endLive() {
        setCamera(false);
        if (videoLayer != null) {
            videoLayer.setVisibility(View.GONE);
        }
    }

    public void release() {
        // endLive called after this still switches the camera off but leaves the layer's
        // visibility as is, since videoLayer is null.
        videoLayer = null;
    }

    private void setCamera(boolean on) {
        AvRoom room = ImManager.getInstance().getRoom();
        if (room != null) {
            room.enableCamera(on);
        }
    }
}
