// Stand-in for the support library's CustomTabsSession: a token that tells the browser which
// session a tab belongs to.
package android.support.customtabs;

import android.os.Binder;
import android.os.IBinder;

public class CustomTabsSession {
    /**
     * Bare binder, no callback, unlike the library.
     */
    final IBinder token = new Binder();
}
