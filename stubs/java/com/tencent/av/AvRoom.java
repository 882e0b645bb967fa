// Stand-in for Tencent's live video SDK (the real one streams through Tencent's servers and the
// phone's camera and speaker): the room this device is in, with its speaker and camera switches.
package com.tencent.av;

public class AvRoom {

    private final int roomId;
    private final AudioCtrl audioCtrl = new AudioCtrl();
    private boolean cameraOn;

    public AvRoom(int roomId) {
        this.roomId = roomId;
    }

    public int getRoomId() {
        return roomId;
    }

    public AudioCtrl getAudioCtrl() {
        return audioCtrl;
    }

    public void enableCamera(boolean on) {
        cameraOn = on;
    }

    public boolean isCameraOn() {
        return cameraOn;
    }

    public static class AudioCtrl {

        private boolean speakerOn = true;

        public void enableSpeaker(boolean on) {
            speakerOn = on;
        }

        public boolean isSpeakerOn() {
            return speakerOn;
        }
    }
}
