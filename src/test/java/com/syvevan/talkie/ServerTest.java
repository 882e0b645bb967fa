/*
 * Gives Robolectric tests a fresh TalkieServer for each test and points the app at it through the
 * talkie.api.base.url system property. Tests sign in with signIn or saveLogin, which store the
 * token and IM credentials where the app reads them. They then call the server through the app's
 * own HttpClient, so each request carries that login. The screen helpers open activities, follow
 * the intents they start and poll through Waits, because server answers reach the UI only after
 * the main looper runs.
 */
package com.syvevan.talkie;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvevan.talkie.activity.LessonDetailActivity;
import com.syvevan.talkie.activity.LiveActivity;
import com.syvevan.talkie.app.TalkieApplication;
import com.syvevan.talkie.data.AccountManager;
import com.syvevan.talkie.model.Lesson;
import com.syvevan.talkie.net.HttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.TalkieServer;

/** Each test gets its own server stand-in, in this process on a free port, as the app's server. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    /** The seeded student. */
    protected static final String PHONE = "+8613800000000";
    /**
     * Password of the seeded account whose phone is PHONE.
     */
    protected static final String PASSWORD = "talkie123";

    /**
     * A new instance is made in every startServer, so no server state carries from one test to the
     * next.
     */
    protected TalkieServer server;

    @Before
    public void startServer() {
        // The base URL is read only after start, so it names the port the server actually took.
        server = new TalkieServer(0);
        server.start();
        // The app takes its API base from this property, so the property must be set before the
        // test makes any app call.
        System.setProperty("talkie.api.base.url", server.getBaseUrl());
    }

    @After
    public void stopServer() {
        // Runs after every test, even a failed one, so the next test's server can start cleanly.
        server.stop();
    }

    /** Signs the seeded student in and saves the login as SignUpActivity does after sign-in. */
    protected JsonObject signIn() throws IOException {
        return signIn(PHONE, PASSWORD);
    }

    /** Signs in the seeded user with this phone and password, as above. */
    protected JsonObject signIn(String phone, String password) throws IOException {
        // The server's answer holds a user object carrying the token, id, type and IM credentials
        // that saveLogin stores.
        return saveLogin(postForm("/users/signin/", "phone", phone, "password", password));
    }

    /** Signs in lesson 1's teacher, as above. */
    protected void teacherSignIn() throws IOException {
        // Lesson 1's teacher is a seeded account; entersAs also checks for lesson 1.
        signIn("+15550100001", "teacher01");
    }

    /** Saves the login a sign-in or sign-up answered, as above; answers its user. */
    protected static JsonObject saveLogin(JsonObject answer) {
        // A failed sign-in answer has no user object, so the next line throws a
        // NullPointerException and ends the test there.
        JsonObject user = answer.getAsJsonObject("user");
        // After this, app calls through HttpClient carry this token.
        TalkieApplication.saveLogin(user.get("token").getAsString(), user.get("id").getAsLong(),
                user.get("type").getAsInt());
        // Stores the IM identifier and sig, then persists them with the application context so
        // screens that read AccountManager find them.
        AccountManager.getInstance().setIdentifier(user.get("im_user_id").getAsString());
        AccountManager.getInstance().setUserSig(user.get("tc_user_sign").getAsString());
        AccountManager.getInstance().save(RuntimeEnvironment.getApplication());
        return user;
    }

    /** Calls the server with the app's client (and so its stored token); answers the JSON. */
    protected JsonObject call(Request.Builder request) throws IOException {
        // execute runs synchronously on the test thread, so no looper wait is needed here;
        // try-with-resources closes the response.
        try (Response response = HttpClient.client.newCall(request.build()).execute()) {
            // Throws unless the body is a JSON object, so every endpoint called through here must
            // answer with an object.
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    protected JsonObject get(String path) throws IOException {
        return call(new Request.Builder().url(server.getBaseUrl() + path));
    }

    /**
     * Sends a POST with an empty form, because OkHttp needs a body for a POST.
     */
    protected JsonObject post(String path) throws IOException {
        return postForm(path);
    }

    /** Posts these name, value, name, value... fields as a form. */
    protected JsonObject postForm(String path, String... fields) throws IOException {
        FormBody.Builder body = new FormBody.Builder();
        // Fields pair by index: ("phone", p, "password", pw) adds pairs at i = 0 and i = 2. An odd
        // count throws on the last name.
        for (int i = 0; i < fields.length; i += 2) {
            body.add(fields[i], fields[i + 1]);
        }
        return call(new Request.Builder().url(server.getBaseUrl() + path).post(body.build()));
    }

    protected Lesson fetchLesson(long id) throws IOException {
        // If the answer has no lesson member, Gson returns null instead of a Lesson.
        return new Gson().fromJson(get("/lessons/" + id).get("lesson"), Lesson.class);
    }

    /** Opens the lesson's detail as the lists do. */
    protected LessonDetailActivity detail(long id) throws IOException {
        // The key here is EXTRA_LESSON, but the LiveActivity intent below uses extra.LESSON; each
        // must stay as its activity reads it.
        Intent intent = new Intent().putExtra("com.syvevan.talkie.EXTRA_LESSON", fetchLesson(id));
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // on return.
        return Robolectric.buildActivity(LessonDetailActivity.class, intent).setup().get();
    }

    /** Taps lesson 1's verify operation on its detail; answers the LiveActivity intent, checked to enter as this. */
    protected static Intent entersAs(Activity screen, String type, int idStatus) throws Exception {
        // The click is synchronous, but LiveActivity may start only after a server answer, which
        // is why nextStartedActivity waits.
        screen.findViewById(R.id.viewOperation_0).performClick();
        Intent live = nextStartedActivity(screen, LiveActivity.class);
        assertEquals(type, live.getStringExtra("type"));
        // The default of -1 makes a missing extra fail against any real status.
        assertEquals(idStatus, live.getIntExtra("id_status", -1));
        // Passes only for lesson 1, so screen must show detail(1).
        assertEquals(1, ((Lesson) live.getSerializableExtra("com.syvevan.talkie.extra.LESSON")).id);
        return live;
    }

    protected static String text(View parent, int id) {
        // Throws ClassCastException if the view with this id is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        // Searches from the decor view, so the lookup covers the whole window, including views
        // outside the content layout.
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static void waitText(Activity activity, int id, String expected) throws Exception {
        // Reads the text again after every looper step; if it never matches, the test fails after
        // ten seconds with expected in the message.
        Waits.until(expected, () -> expected.equals(text(activity, id)));
    }

    protected static void waitToast(String expected) throws Exception {
        // Before any toast the latest text is null, and equals(null) is false, so the wait goes
        // on.
        Waits.until(expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The class the activity started last, or null; does not wait. */
    protected static String startedActivity(Activity activity) {
        // getNextStartedActivity removes the intent from Robolectric's queue, so a second call
        // answers the one after it, or null.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Waits for the activity to start another one (passing by permission requests) and checks its class. */
    protected static Intent nextStartedActivity(Activity from, Class<?> type) throws Exception {
        // One-element array, so the lambda can hand back the intent it took.
        Intent[] next = new Intent[1];
        // Each poll takes one started intent; those without a component, such as permission
        // requests, are dropped and polling continues.
        Waits.until(type.getSimpleName(), () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                && next[0].getComponent() != null);
        // Compares full class names, so a same-named class in another package fails.
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** As nextStartedActivity, then builds the started activity as the system would. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) throws Exception {
        // Reuses the started intent, so the new activity gets its extras.
        return Robolectric.buildActivity(type, nextStartedActivity(from, type)).setup().get();
    }

    /** Scrolls the list to the row and waits for its view. */
    protected static View rowView(RecyclerView list, int position) throws Exception {
        // RecyclerView binds holders only near visible positions, so scroll first, then let layout
        // run on the looper.
        list.scrollToPosition(position);
        Waits.until("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        // Looked up again after the wait, since the lambda's result is only a boolean.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
