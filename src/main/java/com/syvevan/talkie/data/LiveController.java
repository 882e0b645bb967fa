package com.syvevan.talkie.data;

import android.content.Context;
import android.view.View;

import com.syvevan.talkie.activity.LiveActivity;
import com.tencent.av.AvRoom;

/**
 * This device's side of a live: the video layer it shows in and the local camera.
 */
public class LiveController {

    private View videoLayer;

    public LiveController(Context context, LiveActivity view) {
    }

    /**
     * Nothing to prepare: the room is not entered yet, and the camera opens with openCamera.
     */
    public void init() {
    }

    public void bindView(View videoLayer) {
        this.videoLayer = videoLayer;
        videoLayer.setVisibility(View.VISIBLE);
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
        videoLayer = null;
    }

    private void setCamera(boolean on) {
        AvRoom room = ImManager.getInstance().getRoom();
        if (room != null) {
            room.enableCamera(on);
        }
    }
}
