// Stand-in for Google Play services' AdvertisingIdClient, which needs the Play services app.
// It binds the advertising id service and reads the id from the binder's first transaction.
package com.google.android.gms.ads.identifier;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AdvertisingIdClient {

    /**
     * Blocks until the service answers, so it must not run on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException, InterruptedException {
        final IBinder[] binder = new IBinder[1];
        final CountDownLatch connected = new CountDownLatch(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
                connected.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
            throw new IOException("advertising id service not found");
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // There is no main-thread check here, while the library throws IllegalStateException
            // when called on the main thread.
            if (!connected.await(10, TimeUnit.SECONDS) || binder[0] == null)
                throw new IOException("advertising id service not connected");
            binder[0].transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            return new Info(reply.readString());
        } catch (android.os.RemoteException e) {
            throw new IOException(e);
        } finally {
            data.recycle();
            reply.recycle();
            context.unbindService(connection);
        }
    }

    public static class Info {
        /**
         * Holds only the id; the library's Info also reports isLimitAdTrackingEnabled.
         */
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
