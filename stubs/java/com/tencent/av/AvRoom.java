// Stand-in for Tencent's live video SDK and its service (the real one streams through Tencent's
// servers between the members' phones, cameras, microphones and speakers): one room per room id
// in this process. Each member is one AvRoom: it enters and exits, turns its camera, microphone
// and screen share on and off, and sends text and custom messages. What a member does reaches
// the others only through their EventListener, on the main looper: entering and exiting go to
// the others, cameras and screen shares to every member, messages to the others. A member that
// has exited hears nothing more. A run or a test plays another member by entering with its own.
package com.tencent.av;

import android.os.Handler;
import android.os.Looper;

import com.tencent.TIMCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AvRoom {

    public static final int EVENT_ENTER = 1;
    public static final int EVENT_EXIT = 2;
    public static final int EVENT_CAMERA_ON = 3;
    public static final int EVENT_CAMERA_OFF = 4;
    public static final int EVENT_SCREEN_ON = 5;
    public static final int EVENT_SCREEN_OFF = 6;

    /** Video types: a camera, a screen share. */
    public static final int VIDEO_CAMERA = 1;
    public static final int VIDEO_SCREEN = 2;

    public interface EventListener {

        void onEndpointsUpdated(int event, List<String> ids);

        void onTextMessage(String from, String text);

        void onCustomMessage(String from, String data);

        /** The room was closed while this member was in it. */
        void onRoomClosed();
    }

    private static final Map<Integer, List<AvRoom>> rooms = new HashMap<>();

    private final int roomId;
    private final String identifier;
    private final EventListener listener;
    private final AudioCtrl audioCtrl = new AudioCtrl();
    private boolean entered;
    private boolean exited;
    private boolean cameraOn;
    private boolean micOn;
    private boolean screenOn;
    private boolean videoPaused;

    public AvRoom(int roomId, String identifier, EventListener listener) {
        this.roomId = roomId;
        this.identifier = identifier;
        this.listener = listener;
    }

    public int getRoomId() {
        return roomId;
    }

    public AudioCtrl getAudioCtrl() {
        return audioCtrl;
    }

    /**
     * Enters the room, or fails without an identifier. An identifier is in a room once: entering
     * again puts this member in place of the earlier one.
     */
    public void enter(final TIMCallBack callBack) {
        final boolean ok = identifier != null && !identifier.isEmpty();
        if (ok) {
            synchronized (rooms) {
                List<AvRoom> members = rooms.get(roomId);
                if (members == null) {
                    members = new ArrayList<>();
                    rooms.put(roomId, members);
                }
                for (AvRoom m : new ArrayList<>(members)) {
                    if (m.identifier.equals(identifier)) {
                        members.remove(m);
                        m.entered = false;
                        m.exited = true;
                    }
                }
                members.add(this);
                entered = true;
                exited = false;
                tell(EVENT_ENTER, false);
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    callBack.onSuccess();
                } else {
                    callBack.onError(-1, "no identifier");
                }
            }
        });
    }

    public void exit() {
        synchronized (rooms) {
            exited = true;
            if (!entered) {
                return;
            }
            tell(EVENT_EXIT, false);
            rooms.get(roomId).remove(this);
            entered = false;
            cameraOn = micOn = screenOn = false;
        }
    }

    /**
     * Closes the room with this id: every member in it is out, and each is told.
     */
    public static void close(int roomId) {
        synchronized (rooms) {
            List<AvRoom> members = rooms.remove(roomId);
            if (members == null) {
                return;
            }
            for (final AvRoom m : members) {
                m.entered = false;
                m.cameraOn = m.micOn = m.screenOn = false;
                m.deliver(new Runnable() {
                    @Override
                    public void run() {
                        m.listener.onRoomClosed();
                    }
                });
            }
        }
    }

    /** The ids of the members in the room now, this one included. */
    public List<String> getMemberIds() {
        return ids(0);
    }

    /** The ids of the members whose video of this type is on. */
    public List<String> getVideoIds(int videoType) {
        return ids(videoType);
    }

    public void enableCamera(boolean on) {
        if (cameraOn != on) {
            cameraOn = on;
            tell(on ? EVENT_CAMERA_ON : EVENT_CAMERA_OFF, true);
        }
    }

    public boolean isCameraOn() {
        return cameraOn;
    }

    /**
     * Only a flag here: no microphone is opened, no audio reaches the others and no event is sent.
     */
    public void enableMic(boolean on) {
        micOn = on;
    }

    public boolean isMicOn() {
        return micOn;
    }

    public void enableScreen(boolean on) {
        if (screenOn != on) {
            screenOn = on;
            tell(on ? EVENT_SCREEN_ON : EVENT_SCREEN_OFF, true);
        }
    }

    /**
     * Asks for the members' videos of this type; it fails when one of them has none on.
     */
    public void requestVideo(List<String> ids, int videoType, final TIMCallBack callBack) {
        // Here success only means those members have video of this type on; no frames are ever
        // delivered.
        final List<String> missing = new ArrayList<>(ids);
        missing.removeAll(ids(videoType));
        post(new Runnable() {
            @Override
            public void run() {
                if (missing.isEmpty()) {
                    callBack.onSuccess();
                } else {
                    callBack.onError(-2, "no video from " + missing);
                }
            }
        });
    }

    /** The videos this member receives stop until resumeVideo. */
    public void pauseVideo() {
        // Only a flag in this stub, which has no incoming video to stop.
        videoPaused = true;
    }

    public void resumeVideo() {
        videoPaused = false;
    }

    public boolean isVideoPaused() {
        return videoPaused;
    }

    public void sendText(final String text) {
        for (final AvRoom m : others()) {
            m.deliver(new Runnable() {
                @Override
                public void run() {
                    m.listener.onTextMessage(identifier, text);
                }
            });
        }
    }

    public void sendCustom(final String data) {
        for (final AvRoom m : others()) {
            m.deliver(new Runnable() {
                @Override
                public void run() {
                    m.listener.onCustomMessage(identifier, data);
                }
            });
        }
    }

    private List<String> ids(int videoType) {
        List<String> ids = new ArrayList<>();
        synchronized (rooms) {
            List<AvRoom> members = rooms.get(roomId);
            if (members != null) {
                for (AvRoom m : members) {
                    if (videoType == 0 || (videoType == VIDEO_CAMERA ? m.cameraOn : m.screenOn)) {
                        ids.add(m.identifier);
                    }
                }
            }
        }
        return ids;
    }

    private List<AvRoom> others() {
        List<AvRoom> others = new ArrayList<>();
        synchronized (rooms) {
            List<AvRoom> members = rooms.get(roomId);
            if (entered && members != null) {
                others.addAll(members);
                others.remove(this);
            }
        }
        return others;
    }

    /** Tells the other members, and this one too when self is true, that this one changed. */
    private void tell(final int event, boolean self) {
        List<AvRoom> to = others();
        if (self && entered) {
            to.add(this);
        }
        final List<String> ids = new ArrayList<>();
        ids.add(identifier);
        for (final AvRoom m : to) {
            m.deliver(new Runnable() {
                @Override
                public void run() {
                    m.listener.onEndpointsUpdated(event, ids);
                }
            });
        }
    }

    /** Runs on the main looper unless this member has exited by then. */
    private void deliver(final Runnable r) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!exited) {
                    r.run();
                }
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Only keeps a flag; this stub plays no sound, so nothing is routed to a speaker.
     */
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
