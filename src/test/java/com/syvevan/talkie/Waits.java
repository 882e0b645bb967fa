/*
 * Polls a condition while driving Robolectric's main looper, so callbacks posted there from other
 * threads run between checks. Tests call until instead of sleeping.
 */
package com.syvevan.talkie;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

/** OkHttp answers on its own threads and the app posts results to the main looper. */
public final class Waits {

    private Waits() {
    }

    /**
     * Runs the main looper, 20 ms of its clock at a time (so layout frames come too), until the
     * condition holds, for ten seconds at most.
     */
    public static void until(String what, Callable<Boolean> condition) throws Exception {
        // The deadline uses the wall clock, not the looper's clock, so ten seconds is real time.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // Advances the looper's clock 20 ms and runs whatever tasks fall due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            // Sleeps for real so OkHttp's threads can finish and post.
            Thread.sleep(20);
        }
        // what names the awaited thing in the failure message.
        fail("timed out waiting for " + what);
    }
}
