/*
 * Checks a cold start against an API that cannot be reached. The splash screen must hand over to
 * the home screen and finish, and the home screen must show its list and then the
 * network-exception toast once its request fails. The server address is set through a system
 * property before any activity is built, so the first requests already go to it.
 */
package com.syvevan.talkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.syvevan.talkie.activity.MainActivity;
import com.syvevan.talkie.activity.SplashActivity;
import com.syvevan.talkie.app.TalkieApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensHomeListAndReportsUnreachableServer() throws Exception {
        // Binding port 0 lets the system pick a free port, and closing the socket at once leaves
        // that port with no listener, so requests to it are refused rather than answered.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("talkie.api.base.url", "http://127.0.0.1:" + closedPort);

        assertEquals(TalkieApplication.class, RuntimeEnvironment.getApplication().getClass());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNotNull(main.findViewById(R.id.rv));
        final String expected = main.getString(R.string.network_exception);
        // The failed request is handled asynchronously, so the toast is waited for instead of
        // asserted at once.
        Waits.until("the network-exception toast", () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }
}
