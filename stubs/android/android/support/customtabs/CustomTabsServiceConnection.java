// Stand-in for the support library's CustomTabsServiceConnection, served only as an AAR.
package android.support.customtabs;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class CustomTabsServiceConnection implements ServiceConnection {

    public abstract void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client);

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // Passes the raw binder, whereas the library wraps it as ICustomTabsService.
        onCustomTabsServiceConnected(name, new CustomTabsClient(service));
    }
}
