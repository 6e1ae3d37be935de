package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Stand-in for the OpenVPN engine's service (not served here): it runs no tunnel. Bound in this
 * process, it hands out itself; f() gives the connection's handle, which stops it.
 */
public class OpenVPNService extends Service {
    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    public class Connection {
        /** Stops the connection and the service. */
        public void a(boolean replaceConnection) {
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public Connection f() {
        return new Connection();
    }
}
