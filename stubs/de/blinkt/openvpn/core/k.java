package de.blinkt.openvpn.core;

import android.content.Context;

/** Stand-in for the OpenVPN engine (not served here): the connected profile. */
public class k {
    /** Forgets the connected profile. */
    public static void a(Context context) {
        context.getSharedPreferences("openvpn", Context.MODE_PRIVATE).edit().remove("profile").apply();
    }
}
