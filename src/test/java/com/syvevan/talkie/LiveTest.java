/*
 * Drives LiveActivity under Robolectric against the ServerTest server. Each test signs a user in
 * and adds other room members as Member objects that enter the same AvRoom directly. It then
 * starts the activity through start and uses Waits.until until the members' recorded events, the
 * QoS text and the server's audience count agree. Every Member room is kept in played so
 * leaveRooms exits them all after each test. The controller is destroyed there too, unless a test
 * has already destroyed it and set it to null.
 */
package com.syvevan.talkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.syvevan.talkie.activity.LessonDetailActivity;
import com.syvevan.talkie.activity.LiveActivity;
import com.syvevan.talkie.data.AccountManager;
import com.syvevan.talkie.data.GlobalState;
import com.syvevan.talkie.data.ImManager;
import com.syvevan.talkie.model.Lesson;
import com.tencent.TIMCallBack;
import com.tencent.av.AvRoom;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LiveTest extends ServerTest {

    /**
     * Ids compared literally against endpoint lists and QoS text, so they must be the ids the
     * server seeds for the teacher and the student.
     */
    private static final String TEACHER = "talkie_1";
    private static final String STUDENT = "talkie_4";

    /**
     * Lesson 1 is fetched again before every test, and its av_room_id names the room every Member
     * enters.
     */
    private Lesson lesson;
    /**
     * Null until start runs, and set back to null by a test that destroys the activity itself, so
     * leaveRooms never destroys it a second time.
     */
    private ActivityController<LiveActivity> controller;
    private LiveActivity live;
    /**
     * Every room a Member created; leaveRooms exits them so no member is left in the room when the
     * next test starts.
     */
    private final List<AvRoom> played = new ArrayList<>();

    /** Another member of lesson 1's room, played through the Tencent stand-in; heard keeps what it hears. */
    private class Member implements AvRoom.EventListener, TIMCallBack {
        final AvRoom room;
        final List<String> heard = new ArrayList<>();

        Member(String id) {
            room = new AvRoom(lesson.av_room_id, id, this);
            // The room is recorded before enter is called, so it is exited after the test even if
            // entering throws.
            played.add(room);
            // The member is its own TIMCallBack: onSuccess does nothing and onError records "error
            // " plus the description, so a failed entry shows up in heard instead of failing the
            // test here.
            room.enter(this);
        }

        /**
         * Recorded as the event number, a space and List.toString of the ids, e.g. event 1 for one
         * id gives "1 [talkie_4]"; tests match exactly that form, so an update listing two ids
         * would not match a single-id string.
         */
        public void onEndpointsUpdated(int event, List<String> ids) {
            heard.add(event + " " + ids);
        }

        public void onTextMessage(String from, String text) {
            heard.add(from + ": " + text);
        }

        /**
         * Recorded as sender, space and the raw data; the viewer test looks for the student's
         * entry carrying a count equal to the room id, and for any entry containing "cmd":1.
         */
        public void onCustomMessage(String from, String data) {
            heard.add(from + " " + data);
        }

        public void onRoomClosed() {
            heard.add("closed");
        }

        public void onError(int code, String desc) {
            heard.add("error " + desc);
        }

        public void onSuccess() {
        }

        /**
         * True only when the newest entry equals what. Example: with heard ["3 [t]", "4 [t]", "3
         * [t]"], lastIndexOf is 2 and size - 1 is 2, so it is true; one more "4 [t]" makes it
         * false. This lets the pause test wait for the current camera state rather than any
         * earlier one.
         */
        boolean heardLast(String what) {
            return heard.lastIndexOf(what) >= 0 && heard.lastIndexOf(what) == heard.size() - 1;
        }
    }

    @Before
    public void loadLesson() throws Exception {
        lesson = fetchLesson(1);
    }

    @After
    public void leaveRooms() {
        // Rooms a test already exited, such as the teacher's in the leaving test, are exited again
        // here.
        for (AvRoom room : played) {
            room.exit();
        }
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * A student is let in only once the teacher has joined on the server: that done (the seeded student signed in
     * again), logs in the chat service as MainActivity does, then starts LiveActivity as LessonDetailActivity's
     * verify starts it, checked to enter as this type and id status.
     */
    private void start(String type, int idStatus) throws Exception {
        // idStatus 1 is the teacher's own entry, which needs no join. For any other status the
        // teacher joins lesson 1 on the server first, and then the student signs in again so the
        // rest of start runs as the student.
        if (idStatus != 1) {
            teacherSignIn();
            post("/lessons/1/join");
            signIn();
        }
        AccountManager account = AccountManager.getInstance();
        // Uses the identifier and user sig of whoever is signed in now, so it must come after the
        // sign-in steps above.
        ImManager.getInstance().login(1400011872, "6201", account.getIdentifier(), account.getUserSig());
        LessonDetailActivity detail = detail(1);
        // The detail screen must first show its enter-classroom operation, meaning it has loaded
        // the lesson state from which verify would start the live screen.
        waitText(detail, R.id.tvOperation_0_title, "进入教室");
        // entersAs builds the intent that verify would send and checks it carries this type and id
        // status; setup drives create, start and resume.
        controller = Robolectric.buildActivity(LiveActivity.class, entersAs(detail, type, idStatus)).setup();
        live = controller.get();
        // start returns only once the chat room's member ids include the account, so each test
        // begins with the user inside the room.
        Waits.until("the room", () -> ImManager.getInstance().getRoom().getMemberIds().contains(account.getId()));
    }

    /**
     * The server's live audience count for lesson 1. Tests poll it because the activity reports
     * joins and leaves asynchronously.
     */
    private int audience() throws Exception {
        return get("/lessons/1").getAsJsonObject("lesson").get("audience_count_now").getAsInt();
    }

    /** The VIP list pollers running in this process. */
    private static long pollers() {
        // A snapshot of live threads whose current stack mentions PeriodicPoller. The viewer test
        // compares it with a count taken before the test rather than expecting zero.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> Arrays.toString(t.getStackTrace()).contains("PeriodicPoller")).count();
    }

    /**
     * Tests search this text for "id=1" when a member's camera video is shown, "id=2" for a shared
     * screen, and "rotation:" for the device angle.
     */
    private static String qos() {
        return ImManager.getInstance().getQosInfo();
    }

    private void endLive() {
        // The back press only raises a confirmation dialog; clicking its btn_sure ends the live,
        // so that dialog must be the latest one shown.
        live.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
    }

    @Test
    public void viewerWatchesTeacherKeepsHisTextAsNoteAndLeaves() throws Exception {
        // Counted before the activity starts, so the final wait only needs the poller this
        // activity started to be gone.
        long pollers = pollers();
        signIn();
        // A member already on camera before the viewer enters, so its video has to appear in QoS
        // from the moment of entry.
        Member onMic = new Member("talkie_5");
        onMic.room.enableCamera(true);
        start("normal", 0);
        // The entrance counts as done when the on-mic member hears endpoint event 1 for the
        // student, the student's count message naming the room, some message with cmd 1, and the
        // server reports one viewer.
        Waits.until("the viewer's entrance", () -> onMic.heard.contains("1 [" + STUDENT + "]")
                && onMic.heard.contains(STUDENT + " {\"count\":\"" + lesson.av_room_id + "\"}")
                && onMic.heard.toString().contains("\"cmd\":1") && audience() == 1);
        assertTrue(qos().contains("talkie_5=1"));
        View hostLeave = live.findViewById(R.id.ll_host_leave);
        // The host-leave overlay shows while the teacher is absent and must hide once the
        // teacher's camera video arrives.
        assertEquals(View.VISIBLE, hostLeave.getVisibility());

        Member teacher = new Member(TEACHER);
        teacher.room.enableCamera(true);
        Waits.until("the teacher's video", () -> qos().contains(TEACHER + "=1"));
        assertEquals(View.GONE, hostLeave.getVisibility());
        teacher.room.enableScreen(true);
        Waits.until("the teacher's screen", () -> qos().contains(TEACHER + "=2"));

        teacher.room.sendText("Where would you like to travel next?");
        Waits.until("the message bar", () -> "Where would you like to travel next?"
                .equals(((TextView) live.findViewById(R.id.tvMessage)).getText().toString()));
        // ivNote saves the text currently in the message bar; the wait reads the newest note's
        // English text on the server.
        live.findViewById(R.id.ivNote).performClick();
        Waits.until("the note", () -> get("/notes/").getAsJsonArray("notes").get(0).getAsJsonObject()
                .get("text_en").getAsString().equals("Where would you like to travel next?"));
        waitToast("添加成功");

        endLive();
        // Leaving is done when the activity finishes, the teacher member hears endpoint event 2
        // for the student, and the audience count is back to zero.
        Waits.until("the leave", () -> live.isFinishing() && teacher.heard.contains("2 [" + STUDENT + "]")
                && audience() == 0);
        // Destroyed here, not in leaveRooms, because the poller check below needs the activity
        // gone; nulling it keeps leaveRooms from destroying it again.
        controller.destroy();
        controller = null;
        Waits.until("the VIP poller's end", () -> pollers() <= pollers);
    }

    @Test
    public void teacherLeavingEndsTheLiveForTheViewer() throws Exception {
        signIn();
        // The teacher is in the room before the viewer enters, so exiting it afterwards is a host
        // leaving mid-live, which finishes the activity with the toast checked below.
        Member teacher = new Member(TEACHER);
        start("normal", 0);
        Waits.until("the join", () -> audience() == 1);
        teacher.room.exit();
        Waits.until("the end", () -> live.isFinishing() && audience() == 0);
        assertEquals("Host leave Live ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vipGoesOnMicOneSecondAfterEntering() throws Exception {
        signIn();
        // Applying with type 1 before entry makes the student a VIP of lesson 1, which start then
        // enters with idStatus 100.
        post("/lessons/1/apply?type=1");
        Member teacher = new Member(TEACHER);
        start("vip", 100);
        // Event 3 for the student is its camera turning on. Once the teacher member hears it, the
        // student's own room has both mic and camera on.
        Waits.until("the VIP's camera", () -> teacher.heard.contains("3 [" + STUDENT + "]"));
        AvRoom room = ImManager.getInstance().getRoom();
        assertTrue(room.isMicOn());
        assertTrue(room.isCameraOn());
        Waits.until("the own video", () -> qos().contains(STUDENT + "=1") && audience() == 1);
    }

    @Test
    public void teacherOpensCameraSeesStudentsComeAndGoAndDismisses() throws Exception {
        signIn();
        // The student applies as a VIP before the teacher signs in; start with idStatus 1 then
        // skips the join step.
        post("/lessons/1/apply?type=1");
        teacherSignIn();
        start("teacher", 1);
        Member student = new Member(STUDENT);
        // Waits until the student member sees the teacher's camera, QoS lists it as camera video,
        // and GlobalState counts two in the audience.
        Waits.until("the teacher's camera", () -> student.room.getVideoIds(AvRoom.VIDEO_CAMERA).contains(TEACHER)
                && qos().contains(TEACHER + "=1") && GlobalState.getAudienceCount() == 2);

        student.room.enableCamera(true);
        // The student's camera produces one requested video. Idling the main looper then runs
        // whatever the activity posted in response before QoS is checked.
        Waits.until("the request", () -> GlobalState.getRequestedVideoCount() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        Waits.until("the VIP kept off screen while not in the lesson", () -> !qos().contains(STUDENT));
        student.room.exit();
        Waits.until("the student's leaving", () -> GlobalState.getAudienceCount() == 1);

        endLive();
        // Confirming the end dismisses the lesson on the server, which sets its status to 3; only
        // then does the closing AlertDialog appear.
        Waits.until("the dismissal", () -> get("/lessons/1").getAsJsonObject("lesson").get("status").getAsInt() == 3);
        AlertDialog end = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(end.isShowing());
        // The negative button of that dialog is what closes the activity.
        end.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Waits.until("the close", () -> live.isFinishing());
    }

    @Test
    public void pauseAndResumeTurnSpeakerVideoAndCameraOffAndOn() throws Exception {
        teacherSignIn();
        Member student = new Member(STUDENT);
        start("teacher", 1);
        // heardLast is used because the member may already have heard earlier events; only the
        // newest one must be camera on.
        Waits.until("the teacher's camera", () -> student.heardLast("3 [" + TEACHER + "]"));
        AvRoom room = ImManager.getInstance().getRoom();

        controller.pause();
        // pause turns the speaker off and pauses video before returning, so these checks need no
        // wait. The member only hears event 4, camera off, once the update reaches it.
        assertFalse(room.getAudioCtrl().isSpeakerOn());
        assertTrue(room.isVideoPaused());
        Waits.until("the camera off", () -> student.heardLast("4 [" + TEACHER + "]"));

        controller.resume();
        assertTrue(room.getAudioCtrl().isSpeakerOn());
        assertFalse(room.isVideoPaused());
        Waits.until("the camera on", () -> student.heardLast("3 [" + TEACHER + "]"));
    }

    @Test
    public void rotationReachesImManager() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is registered before start so that the activity finds it when it
        // registers its listener.
        shadowOf(sensors).addSensor(accelerometer);
        signIn();
        start("normal", 0);
        // Gravity of -9.8 along x and zero on the other axes must reach ImManager as a rotation of
        // 90.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {-9.8f, 0, 0}).setTimestamp(1).build());
        assertTrue(qos().contains("rotation:90"));
    }
}
