/*
 * Drives the app through Robolectric the way Android would: each test builds activities from their
 * real intents, binds OpenVPNService to the one instance held here, registers networks in the
 * shadow ConnectivityManager and advances the paused main looper so that delayed steps run.
 * Results are read from the labels the activity shows, the flag in the "vpn" preferences, toasts
 * and the intents the app starts. Network setup has to come before open(), because the state shown
 * after opening is the one that was set up before it. connect() clears earlier service starts, so
 * it returns only the intent from its own tap.
 */
package com.mitenix.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.BottomNavigationView;
import android.widget.TextView;

import de.blinkt.openvpn.core.OpenVPNService;

import java.io.InputStream;
import java.time.Duration;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** What the app does, each started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity =
            (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * setupService creates the service and runs its onCreate; open() binds this same instance, so
     * the disconnect test can check that it stopped itself.
     */
    private final OpenVPNService service = Robolectric.setupService(OpenVPNService.class);

    /**
     * Brings up a VPN network, as the system does once the engine's tunnel is up, and a Wi-Fi
     * network listed after it.
     */
    private void vpnNetwork() {
        network(2, NetworkCapabilities.TRANSPORT_VPN, ConnectivityManager.TYPE_VPN);
        network(3, NetworkCapabilities.TRANSPORT_WIFI, ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Registers a connected network twice, once as NetworkInfo (type, subtype 0, available) and
     * once with capabilities holding the transport, so the app finds it through either kind of
     * query; each call needs its own netId.
     */
    private void network(int netId, int transport, int type) {
        Network network = ShadowNetwork.newInstance(netId);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(connectivity).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
    }

    /** Opens MainActivity with OpenVPNService bound, as Android binds it. */
    private MainActivity open(Intent intent) {
        // This must run before the activity is built, because setup() runs the start callbacks,
        // and Robolectric hands this binder to any bindService call for the component made from
        // then on.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVPNService.class), service.onBind(intent));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Zero seconds runs only tasks that are already due, such as ones posted with no delay,
        // without moving the clock.
        idle(0);
        return main;
    }

    private MainActivity open() {
        return open(new Intent(app, MainActivity.class));
    }

    private static void idle(int seconds) {
        // Moves the looper clock forward and runs every task due within that span, so idle(10)
        // reaches a step posted 10 s after a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean vpnConnection() {
        // A missing key reads as false, so a fresh app counts as not connected.
        return app.getSharedPreferences("vpn", Context.MODE_PRIVATE).getBoolean("vpn_connection", false);
    }

    private String asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            // The "\\A" delimiter matches only at the start of the input, so next() returns the
            // whole asset as one token; an empty asset would throw NoSuchElementException.
            return new Scanner(in).useDelimiter("\\A").next();
        }
    }

    /** Taps the round button and returns what reached the engine. */
    private Intent connect(MainActivity main) {
        shadowOf(main).clearStartedServices();
        main.findViewById(R.id.btncircle).performClick();
        // The label changes at the tap itself, before any delayed step runs.
        assertEquals("Connecting...", text(main, R.id.txtBtn));
        return shadowOf(main).getNextStartedService();
    }

    @Test
    public void startShowsTheSplashForSixSecondsThenMainActivity() throws Exception {
        long launched = SystemClock.uptimeMillis();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        assertEquals("Mitenix VPN", text(splash, R.id.textView));
        assertFalse(shadowOf(splash.<TextView>findViewById(R.id.textView)).getAnimations().isEmpty());

        // the animation runs while the activity starts, so the 6 s are counted from the launch
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(launched + 5990 - SystemClock.uptimeMillis()));
        // At 5990 ms after launch nothing has started yet. For example, if setup took 300 ms,
        // idleFor advances 5690 ms, and idle(1) then reaches 6990 ms, past the six seconds.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        idle(1);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals("Connect VPN", text(open(next), R.id.txtBtn));

        // back during the countdown ends the splash and its timer: nothing opens later
        Activity left = Robolectric.buildActivity(Splash.class).setup().pause().stop().destroy().get();
        // Seven seconds is longer than the countdown, so a timer that survived destroy would have
        // started an activity by now.
        idle(7);
        assertNull(shadowOf(left).peekNextStartedActivity());
    }

    @Test
    public void openShowsTheStateOfTheVpnNetwork() {
        // Seeds a leftover profile, so the test can see opening with no VPN network remove it.
        app.getSharedPreferences("openvpn", Context.MODE_PRIVATE).edit().putString("profile", "old").apply();
        MainActivity main = open();
        assertEquals("Status: Disconnected", text(main, R.id.txtStatus));
        assertEquals("Connect VPN", text(main, R.id.txtBtn));
        assertFalse(vpnConnection());
        assertFalse("the VPN is closed", app.getSharedPreferences("openvpn", Context.MODE_PRIVATE).contains("profile"));

        vpnNetwork();
        // A second activity in the same test, opened after the VPN network exists, shows the
        // connected state at once.
        main = open();
        assertEquals("Status: Connected", text(main, R.id.txtStatus));
        assertEquals("Disconnect", text(main, R.id.txtBtn));
        assertTrue(vpnConnection());
    }

    @Test
    public void connectHandsTheServerConfigToTheEngineAndIsConnectedTenSecondsLater() throws Exception {
        MainActivity main = open();
        Intent started = connect(main);
        // The default server's config comes from the usa.ovpn asset and needs no credentials, so
        // both extras are absent.
        assertEquals(asset("usa.ovpn"), started.getStringExtra("config"));
        assertNull(started.getStringExtra("user"));
        assertNull(started.getStringExtra("pass"));

        vpnNetwork();
        // The VPN network is added before the 10 s check runs, so the check finds it.
        idle(10);
        assertEquals("Status: Connected", text(main, R.id.txtStatus));
        assertEquals("Disconnect", text(main, R.id.txtBtn));
        assertTrue(vpnConnection());
    }

    @Test
    public void connectWithoutAVpnNetworkAsksForAnotherServer() {
        MainActivity main = open();
        connect(main);
        // No VPN network was added, so the 10 s check fails and the labels go back to
        // disconnected.
        idle(10);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please Choose Another Server"));
        assertEquals("Status: Disconnected", text(main, R.id.txtStatus));
        assertEquals("Connect VPN", text(main, R.id.txtBtn));
    }

    @Test
    public void disconnectStopsTheBoundServiceAndIsDisconnectedTwoSecondsLater() {
        vpnNetwork();
        MainActivity main = open();
        main.findViewById(R.id.btncircle).performClick();
        assertEquals("Disconnecting...", text(main, R.id.txtBtn));
        // The stop and the cleared flag happen at the tap, while the disconnected labels wait 2 s.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(vpnConnection());

        idle(2);
        assertEquals("Status: Disconnected", text(main, R.id.txtStatus));
        assertEquals("Connect VPN", text(main, R.id.txtBtn));
    }

    @Test
    public void tapOfflineOnlyAsksForInternet() {
        // With no active network info the app treats the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity main = open();
        shadowOf(main).clearStartedServices();
        main.findViewById(R.id.btncircle).performClick();
        assertEquals("Please Connect to internet to use this feature.", ShadowToast.getTextOfLatestToast());
        assertEquals("Connect VPN", text(main, R.id.txtBtn));
        // Null means the tap started no service at all.
        assertNull(shadowOf(main).getNextStartedService());
    }

    @Test
    public void chosenServerIsConnectedAndBackReturnsToMain() throws Exception {
        MainActivity main = open();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.item_more_apps);
        Intent servers = shadowOf(main).getNextStartedActivity();
        assertEquals(ServerActivity.class.getName(), servers.getComponent().getClassName());
        // Picking the servers item also finishes MainActivity, so returning means a new
        // MainActivity.
        assertTrue(main.isFinishing());

        ServerActivity server = Robolectric.buildActivity(ServerActivity.class, servers).setup().get();
        server.findViewById(R.id.btnRussia).performClick();
        assertEquals("You select Russia's Server.", ShadowToast.getTextOfLatestToast());
        assertTrue(server.isFinishing());
        // The intent ServerActivity starts opens a new MainActivity, and the connect tapped there
        // has to carry the Russia server's config and credentials.
        Intent started = connect(open(shadowOf(server).getNextStartedActivity()));
        assertEquals(asset("russia.ovpn"), started.getStringExtra("config"));
        assertEquals("freeopenvpn", started.getStringExtra("user"));
        assertEquals("RUSSIA_VPN_PASSWORD", started.getStringExtra("pass"));

        // A fresh ServerActivity from the same intent is needed, since the first one has already
        // finished.
        server = Robolectric.buildActivity(ServerActivity.class, servers).setup().get();
        server.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(server).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rateOpensTheStorePage() {
        MainActivity main = open();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.item_rate_app);
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The store URI names the app's own package.
        assertEquals("market://details?id=com.mitenix.vpn", rate.getDataString());
    }

    @Test
    public void contactSendsAnEmailToTheFeedbackAddress() {
        MainActivity main = open();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.item_contact);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Mitenix VPN Contact US", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
