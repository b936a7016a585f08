/*
 * Opens a URI in a Custom Tab tied to a single browser package. The tab uses the "apc" toolbar
 * color (or a default), shows the page title and has a back-arrow close icon. launch starts
 * binding to that package's Custom Tabs service; once connected, the callback warms it up and
 * creates a session. The intent is built and launched right away, without waiting for the binding.
 */
package io.oblavio.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;

class CustomTabsLauncher {
    private CustomTabsClient client;
    private CustomTabsSession session;

    void launch(Context context, Uri uri) {
        // Binding completes asynchronously and the callback only fills the fields, so the builder
        // below uses whatever session the field holds at that moment, possibly null.
        CustomTabsClient.bindCustomTabsService(context, "com.android.chrome", new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient cl) {
                client = cl;
                client.warmup(0L);
                session = client.newSession(null);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                client = null;
            }
        });
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_arrow_back_white_24dp);
        CustomTabsIntent intent = new CustomTabsIntent.Builder(session)
                .setToolbarColor(SdkStore.getIntPref(context, "apc", Color.parseColor("#3F51B5")))
                .setShowTitle(true)
                .setCloseButtonIcon(icon)
                .build();
        // Setting the package makes the tab open only in that browser.
        intent.intent.setPackage("com.android.chrome");
        intent.launchUrl(context, uri);
    }
}
