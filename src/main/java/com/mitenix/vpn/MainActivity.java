/*
 * Main VPN screen: it reads the chosen server name and a saved connection flag from preferences,
 * scans the system's networks for a VPN transport and shows the result in the status text, button
 * label and image. A circle-button click decides between connect and disconnect from the connected
 * field. Connecting goes through an interstitial ad. Either the ad's c() callback or a direct
 * fallback when no ad is loaded reaches connectVpn, which loads an .ovpn asset and hands it to
 * de.blinkt.openvpn.a.a, and a delayed recheck then corrects the UI. Disconnecting calls closeVpn,
 * which works through the OpenVPNService bound in onResume.
 */
package com.mitenix.vpn;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.k;
import de.blinkt.openvpn.core.n;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private AdView bannerAd;
    private InterstitialAd interstitialAd;

    private ImageView circleButton;
    private TextView connectLabel;
    private ImageView connectImage;
    /**
     * Toggle read by the circle button. It becomes true once a connect attempt starts or a scan
     * finds a VPN, and false after a disconnect click or a scan that finds none. It is set true
     * before the tunnel is up, so only the later scan confirms it.
     */
    private boolean connected;
    /**
     * Holds the "status" flag that connectVpn sets only after the config handoff returns without a
     * RemoteException.
     */
    private SharedPreferences vpnStatusPrefs;
    private SharedPreferences.Editor vpnStatusEditor;
    private TextView statusText;
    /**
     * Key "is_first" defaults to true when it was never written.
     */
    private boolean firstRun;
    private SharedPreferences firstRunPrefs;

    private BottomNavigationView navigation;

    /**
     * Read once in onCreate with default "USA". ServerActivity writes the same key and starts a
     * new MainActivity, so a new choice reaches connectVpn only through that fresh onCreate.
     */
    private String serverName;

    /**
     * Set by serviceConnection after the bind started in onResume completes, and cleared when the
     * service disconnects. closeVpn stops through it only while it is non-null.
     */
    protected OpenVPNService vpnService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_main);

        vpnPrefs = getSharedPreferences("vpn", Context.MODE_PRIVATE);
        vpnConnected = vpnPrefs.getBoolean("vpn_connection", false);

        vpnStatusPrefs = getSharedPreferences("check_vpn_status", Context.MODE_PRIVATE);
        serverPrefs = getSharedPreferences("server", Context.MODE_PRIVATE);
        serverName = serverPrefs.getString("server_name", "USA");


        // The ad must exist before loadAdRequest, which loads into this field.
        interstitialAd = createInterstitialAd();
        loadAdRequest();

        //init ads here
        bannerAd = findViewById(R.id.adView_main_below);
        bannerAd.loadAd(new AdRequest.Builder().build());


        findViewById(R.id.fab_options).setOnClickListener(this);
        findViewById(R.id.btn_circle).setOnClickListener(this);
        statusText = findViewById(R.id.txtStatus);
        circleButton = findViewById(R.id.btncircle);
        navigation = findViewById(R.id.navigation);

        connectLabel=findViewById(R.id.txtBtn);
        connectImage=findViewById(R.id.imgBtn);

        // The scan below writes vpnPrefs and sets the status views, so both must already be
        // assigned above. When offline, only the toast appears and the labels are left untouched.
        if(isOnline())
        {
            updateVpnStatus(MainActivity.this);
        } else
        {
            Toast.makeText(MainActivity.this, "Please Connect to internet to use this feature.", Toast.LENGTH_SHORT).show();
        }
        // Example: connected is false and a network is reported, so the labels switch to
        // connecting, the ad or direct connect runs, and connected becomes true at once. Ten
        // seconds after connectVpn schedules its check, the scan either shows Connected or resets
        // everything. A click while connected takes the disconnect branch.
        circleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!connected)
                {
                    if(isOnline())
                    {
                        statusText.setText("Status: Connecting....");
                        connectLabel.setText("Connecting...");

                        showInterstitialAd();
                        connected = true;
                    }
                    else
                    {
                        Toast.makeText(MainActivity.this, "Please Connect to internet to use this feature.", Toast.LENGTH_SHORT).show();
                    }

                }
                else
                {
                    if(isOnline())
                    {
                        Log.e("MAIN","onClick: else is working");
                        statusText.setText("Status: Disconnecting....");
                        connectLabel.setText("Disconnecting...");
                        closeVpn();
                        connected = false;

                        // Uses a plain Handler rather than vpnCheckHandler, so onDestroy does not
                        // cancel this 2000 ms label reset.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                statusText.setText("Status: Disconnected");
                                connectLabel.setText("Connect VPN");

                                connectImage.setImageResource(R.drawable.connect);

                            }
                        }, 2000);
                    }
                    else
                    {
                        Toast.makeText(MainActivity.this, "Please Connect to internet to use this feature.", Toast.LENGTH_SHORT).show();
                    }

                }

            }
        });




        //navigationBar
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.item_rate_app:
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + getPackageName())));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            // no store app available; nothing is opened
                        }
                        break;
                    case R.id.item_more_apps:
                        // Starts ServerActivity and finishes this screen. After a pick,
                        // ServerActivity starts a new MainActivity that rereads the server name.
                        startActivity(new Intent(MainActivity.this, ServerActivity.class));
                        finish();
                        break;

                    case R.id.item_contact:
                        Intent mailto = new Intent(Intent.ACTION_SEND);
                        mailto.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                        mailto.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " "+"Contact US");
                        mailto.putExtra(Intent.EXTRA_TEXT, "Your Suggestion About App.");
                        mailto.setType("message/rfc822");
                        mailto.setPackage("com.google.android.gm");
                        startActivity(mailto);
                        break;
                }


                // Returns true for every item, matched or not, so each selection is accepted.
                return true;
            }
        });


        firstRunPrefs = getSharedPreferences("vpn_2017", MODE_PRIVATE);
        firstRun = firstRunPrefs.getBoolean("is_first", true);

        n.a(getApplicationContext().getCacheDir());
    }

    private SharedPreferences vpnPrefs;
    private SharedPreferences.Editor vpnEditor;
    private SharedPreferences serverPrefs;
    private boolean vpnConnected;
    /**
     * Shared by both scans. Each scan resets it to false and ORs in every network's VPN transport
     * flag, so one VPN network is enough to make it true.
     */
    static boolean vpnActive;
    /**
     * Used only for the delayed check, so onDestroy can drop that pending check.
     */
    private final Handler vpnCheckHandler = new Handler();

    /**
     * Runs the same scan as updateVpnStatus 10000 ms later. If no network has the VPN transport,
     * it also shows a long toast asking for another server, clears the saved flag and UI, and
     * calls closeVpn.
     */
    private void checkVpnAfterDelay(final Context context) {
        vpnCheckHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network[] networks = cm.getAllNetworks();
                Log.i("MAIN", "Network count: " + networks.length);

                vpnActive = false;
                for (int i = 0; i < networks.length; i++) {
                    NetworkCapabilities networkCapability= cm.getNetworkCapabilities(networks[i]);
                    // Networks whose capabilities come back null are skipped. With no networks at
                    // all, the result stays false.
                    if (networkCapability == null) continue;
                    Log.i("MAIN", "Network " + i + ": " + networks[i].toString());
                    Log.i("MAIN", "VPN transport is: " + networkCapability.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
                    vpnActive |= networkCapability.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                    Log.i("MAIN", "NOT_VPN capability is: " + networkCapability.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN));
                }
                Log.e("MAIN", "isVPNConnectionAlive: value = " + vpnActive);
                if(vpnActive)
                {

                    vpnEditor = vpnPrefs.edit();
                    vpnEditor.putBoolean("vpn_connection", true);
                    vpnEditor.apply();

                    statusText.setText("Status: Connected");
                    connectLabel.setText("Disconnect");

                    connectImage.setImageResource(R.drawable.disconnect);
                    connected = true;
                }
                else if(!vpnActive)
                {
                    vpnEditor = vpnPrefs.edit();
                    vpnEditor.putBoolean("vpn_connection", false);
                    vpnEditor.apply();

                    Toast.makeText(context, "Please Choose Another Server there maybe something wrong in this server or connect it again. Thank you!", Toast.LENGTH_LONG).show();


                    statusText.setText("Status: Disconnected");
                    connected = false;
                    connectImage.setImageResource(R.drawable.connect);
                    connectLabel.setText("Connect VPN");
                    closeVpn();

                }
            }
        }, 10000);
    }

    /**
     * Immediate form of the delayed scan, used at startup: it makes the same flag, preference and
     * UI updates but shows no toast when no VPN is found.
     */
    private void updateVpnStatus(final Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = cm.getAllNetworks();
        Log.i("MAIN", "Network count: " + networks.length);

        vpnActive = false;
        for (int i = 0; i < networks.length; i++) {
            NetworkCapabilities networkCapability= cm.getNetworkCapabilities(networks[i]);
            if (networkCapability == null) continue;
            Log.i("MAIN", "Network " + i + ": " + networks[i].toString());
            Log.i("MAIN", "VPN transport is: " + networkCapability.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
            vpnActive |= networkCapability.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            Log.i("MAIN", "NOT_VPN capability is: " + networkCapability.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN));
        }
        Log.e("MAIN", "isVPNConnectionAlive: value = " + vpnActive);
        if(vpnActive)
        {

            vpnEditor = vpnPrefs.edit();
            vpnEditor.putBoolean("vpn_connection", true);
            vpnEditor.apply();

            statusText.setText("Status: Connected");
            connectLabel.setText("Disconnect");

            connectImage.setImageResource(R.drawable.disconnect);
            connected = true;
        }
        else if(!vpnActive)
        {
            vpnEditor = vpnPrefs.edit();
            vpnEditor.putBoolean("vpn_connection", false);
            vpnEditor.apply();


            statusText.setText("Status: Disconnected");
            connected = false;
            connectImage.setImageResource(R.drawable.connect);
            connectLabel.setText("Connect VPN");
            // On a first start vpnService is still null here, because binding begins only in
            // onResume, so closeVpn runs k.a and then logs its null branch.
            closeVpn();

        }

    }

    /**
     * Picks the asset for serverName, schedules the delayed check and reads the file into config.
     * It then passes config with that server's credentials to de.blinkt.openvpn.a.a.
     */
    private void connectVpn() {

        String config = "";
        try {
            InputStream conf ;

            // Comparisons are exact and case-sensitive. Example: "Netherlands" opens
            // netherland.ovpn, and an unknown name such as "Japan" opens bestserver.ovpn.
            if("USA".equals(serverName))
            {
                conf=getAssets().open("usa.ovpn");
            }
            else if("Finland".equals(serverName))
            {
                conf=getAssets().open("finland.ovpn");
            }
            else if("Singapore".equals(serverName))
            {
                conf=getAssets().open("singapore.ovpn");
            }
            else if("BestServer".equals(serverName))
            {
                conf=getAssets().open("bestserver.ovpn");
            }
            else if("Germany".equals(serverName))
            {
                conf=getAssets().open("germany.ovpn");
            }
            else if("Russia".equals(serverName))
            {
                conf=getAssets().open("russia.ovpn");
            }
            else if("Netherlands".equals(serverName))
            {
                conf=getAssets().open("netherland.ovpn");
            }
            else if("England".equals(serverName))
            {
                conf=getAssets().open("england.ovpn");
            }
            else
            {
                conf=getAssets().open("bestserver.ovpn");
            }


            // Scheduled only after the asset opened, so an open failure skips the check. The 10 s
            // wait starts before the file is read and handed off.
            if(isOnline()) {
                checkVpnAfterDelay(MainActivity.this);
            }
            else
            {
                Toast.makeText(MainActivity.this, "No internet Available", Toast.LENGTH_SHORT).show();
            }

            InputStreamReader isr = new InputStreamReader(conf);
            BufferedReader br = new BufferedReader(isr);
            String line;
            // Every line, the last included, gets a trailing newline: a file with lines A and B
            // gives "A\nB\n".
            while (true) {
                line = br.readLine();
                if (line == null) break;
                config += line + "\n";
            }
            br.close();
        } catch (IOException e) {
            Toast.makeText(MainActivity.this, "An error has occurred, please contact the developer", Toast.LENGTH_LONG).show();
        }

        // Runs even after an IOException above, with config holding whatever was read, or nothing
        // if the open failed.
        try {
            String user="";
            String pass="";
            // these servers are used without credentials
            if("USA".equals(serverName)||"Singapore".equals(serverName)||"Finland".equals(serverName)||"BestServer".equals(serverName))
            {
                user=null;
                pass=null;
                de.blinkt.openvpn.a.a(this, config, user, pass);
            }
            else if("England".equals(serverName))
            {
                user="freeopenvpn";
                pass="ENGLAND_VPN_PASSWORD";
                de.blinkt.openvpn.a.a(this, config, user, pass);
            }
            else if("Netherlands".equals(serverName))
            {
                user="freeopenvpn";
                pass="NETHERLANDS_VPN_PASSWORD";
                de.blinkt.openvpn.a.a(this, config, user, pass);
            }
            else if("Russia".equals(serverName))
            {
                user="freeopenvpn";
                pass="RUSSIA_VPN_PASSWORD";
                de.blinkt.openvpn.a.a(this, config, user, pass);
            }
            else if("Germany".equals(serverName))
            {
                user="freeopenvpn";
                pass="GERMANY_VPN_PASSWORD";
                de.blinkt.openvpn.a.a(this, config, user, pass);
            }
            else
            {
                // bestserver.ovpn, read above for any name not listed, needs no credentials
                de.blinkt.openvpn.a.a(this, config, null, null);
            }

            // Reached only when the handoff returned without a RemoteException.
            vpnStatusEditor = vpnStatusPrefs.edit();
            vpnStatusEditor.putBoolean("status", true);
            vpnStatusEditor.apply();
        } catch (RemoteException e) {
            Toast.makeText(MainActivity.this, "\n" +
                    "Default certificate file parsing error", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * k.a runs on every call. The service call and the cleared "vpn_connection" flag happen only
     * when vpnService is bound. Any exception there is passed to n.a and logged, not rethrown, so
     * callers go on with their UI reset.
     */
    private void closeVpn() {

        Log.e("MAIN","closeVpn: is working");
        k.a(MainActivity.this);
        if (vpnService != null) {
            try {
                Log.e("MAIN","closeVpn: service is not null");
                vpnService.f().a(false);
                vpnEditor = vpnPrefs.edit();
                vpnEditor.putBoolean("vpn_connection", false);
                vpnEditor.apply();

                Log.e("MAIN","closeVpn:handler is working");

            } catch (Exception e) {
                n.a(e);
                Log.e("MAIN","closeVpn: error = "+e);
            }
        }
        else
        {
            Log.e("MAIN","closeVpn:service is null");
        }


    }

    /**
     * The listener's c() starts the connect, so a shown ad leads to connecting only through that
     * callback. The load-failure callback is empty, which leaves showInterstitialAd's isLoaded
     * check as the fallback.
     */
    private InterstitialAd createInterstitialAd() {
        InterstitialAd mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.ad_inter_admob));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void c() {
                startVpnIfOnline();
            }

            @Override
            public void onAdFailedToLoad(int i) {
            }

            @Override
            public void a() {
            }
        });
        return mInterstitialAd;
    }

    private void showInterstitialAd() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
        else
        {
            startVpnIfOnline();
        }
    }

    private void loadAdRequest() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Rechecks the network because it runs from the ad callback as well as directly.
     */
    private void startVpnIfOnline() {
        if (isOnline()) {
            connectVpn();
        } else {
            Toast.makeText(MainActivity.this, "Please Connect to internet to use this feature.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true whenever getActiveNetworkInfo returns non-null, without checking whether that
     * network is connected. A missing service or any exception gives false.
     */
    private boolean isOnline() {
        boolean isOnline = false;
        NetworkInfo netInfo = null;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                netInfo = cm.getActiveNetworkInfo();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (netInfo != null) {
            isOnline = true;
        }
        return isOnline;
    }


    /**
     * Registered on fab_options and btn_circle above. The switch matches the clicked view's id,
     * and ids with no case do nothing.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.item_rate_app:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                break;
            case R.id.item_more_apps:
                startActivity(new Intent(this, ServerActivity.class));
                finish();
                break;

            case R.id.item_contact:

                break;
        }
    }

    /**
     * Dropping pending callbacks keeps the 10 s check from touching this destroyed screen's views.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        vpnCheckHandler.removeCallbacksAndMessages(null);
        unbindService(serviceConnection);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) iBinder;
            vpnService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            vpnService = null;
        }
    };

    /**
     * Binds on every resume. BIND_AUTO_CREATE creates the service if it is not running, and
     * serviceConnection then sets vpnService.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
}
