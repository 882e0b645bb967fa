package com.syvevan.talkie;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvevan.talkie.app.TalkieApplication;
import com.syvevan.talkie.data.AccountManager;
import com.syvevan.talkie.net.HttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
    protected static final String PASSWORD = "talkie123";

    protected TalkieServer server;

    @Before
    public void startServer() {
        server = new TalkieServer(0);
        server.start();
        System.setProperty("talkie.api.base.url", server.getBaseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signs the seeded student in and saves the login as SignUpActivity does after sign-in. */
    protected JsonObject signIn() throws IOException {
        return signIn(PHONE, PASSWORD);
    }

    /** Signs in the seeded user with this phone and password, as above. */
    protected JsonObject signIn(String phone, String password) throws IOException {
        JsonObject user = call(new Request.Builder().url(server.getBaseUrl() + "/users/signin/")
                .post(new FormBody.Builder().add("phone", phone).add("password", password).build()))
                .getAsJsonObject("user");
        TalkieApplication.saveLogin(user.get("token").getAsString(), user.get("id").getAsLong(),
                user.get("type").getAsInt());
        AccountManager.getInstance().setIdentifier(user.get("im_user_id").getAsString());
        AccountManager.getInstance().setUserSig(user.get("tc_user_sign").getAsString());
        AccountManager.getInstance().save(RuntimeEnvironment.getApplication());
        return user;
    }

    /** Calls the server with the app's client (and so its stored token); answers the JSON. */
    protected JsonObject call(Request.Builder request) throws IOException {
        try (Response response = HttpClient.client.newCall(request.build()).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    protected JsonObject get(String path) throws IOException {
        return call(new Request.Builder().url(server.getBaseUrl() + path));
    }

    protected JsonObject post(String path) throws IOException {
        return call(new Request.Builder().url(server.getBaseUrl() + path)
                .post(new FormBody.Builder().build()));
    }
}
