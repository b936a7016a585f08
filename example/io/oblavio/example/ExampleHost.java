/*
 * Runs the example end to end as a Robolectric test: starts AdServer, routes the SDK's requests to
 * it, creates ExampleActivity and advances the main looper until the ads have reported. It then
 * prints the logged callbacks and the html that each ad view, and the latest dialog, ended up
 * showing.
 */
package io.oblavio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import io.oblavio.stub.AdServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part: starts the stand-in ad server on loopback, points the SDK at it, runs
 * ExampleActivity under Robolectric until its ads have answered, and prints what each ad got and
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer(0);
        // This must be set before the activity requests ads; RetrofitClient reads the property on
        // every request and moves it to this server.
        System.setProperty("oblavio.server", server.url());
        ExampleActivity activity = Robolectric.setupActivity(ExampleActivity.class);
        // Runs at least 10 and at most 300 rounds, stopping early once four lines are logged under
        // TAG (one per ad when each reports once). Each round advances looper time by 100 ms, so
        // the wait is capped at 30 s of looper time, and the short real sleep gives background
        // fetch threads time to run.
        for (int i = 0; i < 300 && (ShadowLog.getLogsForTag(ExampleActivity.TAG).size() < 4 || i < 10); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG)) System.out.println(item.msg);
        System.out.println("banner shows: " + shows(activity.banner));
        System.out.println("native shows: " + shows(activity.nativeAd));
        System.out.println("expandable shows: " + shows(activity.expandable));
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("interstitial shows: " + (dialog == null ? "nothing" : shows(dialog.getWindow().getDecorView())));
        server.stop();
    }

    /** The html loaded in the view, or in the first WebView inside it. */
    private static String shows(View view) {
        // WebView is checked first because it is itself a ViewGroup; the search is depth-first and
        // returns the first html found, or null.
        if (view instanceof WebView) {
            ShadowWebView.LoadDataWithBaseURL loaded = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            return loaded == null ? null : loaded.data;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String html = shows(((ViewGroup) view).getChildAt(i));
                if (html != null) return html;
            }
        return null;
    }
}
