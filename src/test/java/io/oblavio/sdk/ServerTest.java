/*
 * Base for the SDK tests. Each test gets an AdServer created with port 0, whose url() is put in
 * the oblavio.server system property before the test and removed after it. await and settle
 * advance Robolectric's main looper in 100 ms steps and sleep 10 ms of real time per step, so work
 * on other threads can finish and post back. Events records listener callbacks in arrival order
 * for the tests to compare.
 */
package io.oblavio.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import io.oblavio.stub.AdServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the stand-in ad server on loopback and points the SDK at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    AdServer server;
    Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new AdServer(0);
        System.setProperty("oblavio.server", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("oblavio.server");
    }

    /** Runs the main looper, 100 ms of its clock a step, until done holds. */
    static void await(Callable<Boolean> done) throws Exception {
        // 1000 steps give 100 seconds of looper time and at least 10 seconds of real sleep before
        // the test fails.
        for (int i = 0; i < 1000; i++) {
            if (done.call()) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // idleFor moves only the looper's clock; this real sleep is what gives background
            // threads time to run.
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Lets five seconds of the main looper's clock pass. */
    static void settle() throws Exception {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The 50 sleeps add at least half a second of real time for background work.
            Thread.sleep(10);
        }
    }

    /** Initializes as publisher pub-demo and waits until the device config is stored. */
    void initialize() throws Exception {
        Oblavio.initialize(app, "pub-demo");
        await(() -> SdkStore.getLongPref(app, "ciatma4", 0) != 0);
    }

    static class Events implements AdListener {
        /**
         * Tests compare the whole list, which checks both which callbacks came and that no extra
         * one did.
         */
        final List<String> seen = new ArrayList<>();

        @Override
        public void onAdLoaded() {
            seen.add("loaded");
        }

        @Override
        public void onAdFailedToLoad() {
            seen.add("failed");
        }

        @Override
        public void onNoAd() {
            seen.add("noAd");
        }

        @Override
        public void onNoNetwork() {
            seen.add("noNetwork");
        }
    }
}
