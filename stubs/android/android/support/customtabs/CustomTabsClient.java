// Stand-in for the support library's CustomTabsClient, served only as an AAR: it binds the
// browser's Custom Tabs service through the framework.
package android.support.customtabs;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class CustomTabsClient {
    private final IBinder service;

    CustomTabsClient(IBinder service) {
        this.service = service;
    }

    public static boolean bindCustomTabsService(Context context, String packageName, CustomTabsServiceConnection connection) {
        Intent intent = new Intent("android.support.customtabs.action.CustomTabsService").setPackage(packageName);
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * True while the browser's service is connected.
     */
    public boolean warmup(long flags) {
        // flags is ignored and nothing is sent to the browser; the library passes warmup to the
        // service.
        return service != null && service.isBinderAlive();
    }

    public CustomTabsSession newSession(Object callback) {
        return new CustomTabsSession();
    }
}
