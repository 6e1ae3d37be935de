package de.blinkt.openvpn;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import de.blinkt.openvpn.core.OpenVPNService;

/**
 * Stand-in for the OpenVPN engine (not served here): it keeps the profile and starts
 * OpenVPNService with the config and credentials. No tunnel comes up; the system's VPN network
 * does, which a run or test adds to Robolectric's ConnectivityManager.
 */
public class a {
    public static void a(Context context, String config, String user, String pass) throws RemoteException {
        context.getSharedPreferences("openvpn", Context.MODE_PRIVATE).edit().putString("profile", config).apply();
        context.startService(new Intent(context, OpenVPNService.class)
                .putExtra("config", config).putExtra("user", user).putExtra("pass", pass));
    }
}
