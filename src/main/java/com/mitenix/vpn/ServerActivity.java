/*
 * Each tap persists one location string and reopens the main screen, where that string selects the
 * config asset and credentials. Back navigation also reopens the main screen rather than just
 * closing this one.
 */
package com.mitenix.vpn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Server picker. Each button stores a fixed name under "server_name" in the "server" preferences,
 * starts a new MainActivity and finishes itself. These names must match the strings in
 * MainActivity.connectVpn exactly, case included. An unmatched name connects with
 * bestserver.ovpn.
 */
public class ServerActivity extends AppCompatActivity {

    /**
     * Each layout acts as the button for one location.
     */
    private LinearLayout usaButton;
    private LinearLayout singaporeButton;
    private LinearLayout finlandButton;
    private LinearLayout bestServerButton;

    private LinearLayout russiaButton;
    private LinearLayout germanyButton;
    private LinearLayout netherlandsButton;
    private LinearLayout englandButton;



    private AdView bannerAd;

    /**
     * Same "server" file that MainActivity reads in onCreate, so the file and key names must stay
     * in sync on both sides.
     */
    private SharedPreferences serverPrefs;
    private SharedPreferences.Editor serverEditor;

    /**
     * Read with the same "USA" default that MainActivity uses.
     */
    private String serverName;

    /**
     * MainActivity finishes itself when it opens this screen, so back starts a fresh MainActivity
     * and finishes this one instead of returning to whatever was below.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(ServerActivity.this, MainActivity.class));
        finish();

    }


    @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_server);

        serverPrefs = getSharedPreferences("server", Context.MODE_PRIVATE);
        serverName = serverPrefs.getString("server_name", "USA");

        //banner ad init
        bannerAd=findViewById(R.id.adView);
        usaButton=findViewById(R.id.btnUSA);
        singaporeButton=findViewById(R.id.btnSingapore);
        finlandButton=findViewById(R.id.btnFinland);
        bestServerButton=findViewById(R.id.btnBestServer);

        englandButton=findViewById(R.id.btnEngland);
        russiaButton=findViewById(R.id.btnRussia);
        germanyButton=findViewById(R.id.btnGermany);
        netherlandsButton=findViewById(R.id.btnNetherlands);

        // The banner loads with a default request; the buttons do not depend on it.
        bannerAd.loadAd(new AdRequest.Builder().build());

        // "BestServer" opens bestserver.ovpn with no credentials, the same path MainActivity takes
        // for any name it does not recognise.
        bestServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // apply() updates the in-memory preferences at once and writes to disk later, so
                // the MainActivity started below already reads the new name.
                serverEditor = serverPrefs.edit();
                serverEditor.putString("server_name", "BestServer");
                serverEditor.apply();

                Toast.makeText(ServerActivity.this, "We will try to connect the best server with low ping", Toast.LENGTH_SHORT).show();
                // Starting before finish() hands control to a new main screen, and finish removes
                // this picker from the back stack.
                startActivity(new Intent(ServerActivity.this, MainActivity.class));
                finish();

            }
        });

        // "USA" is also the default in both activities, so choosing it gives the same result as
        // never choosing.
        usaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    serverEditor = serverPrefs.edit();
                    serverEditor.putString("server_name", "USA");
                    serverEditor.apply();

                    Toast.makeText(ServerActivity.this, "You select United State Of America's Server.", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(ServerActivity.this, MainActivity.class));
                    finish();
                }
            });

        // Stored as "Netherlands" but mapped to the netherland.ovpn asset, plus a username and
        // password, in MainActivity.
        netherlandsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                serverEditor = serverPrefs.edit();
                serverEditor.putString("server_name", "Netherlands");
                serverEditor.apply();

                Toast.makeText(ServerActivity.this, "You select Netherlands's Server.", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(ServerActivity.this, MainActivity.class));
                finish();
            }
        });

        // Germany, like England, Netherlands and Russia, connects with a username and password.
        germanyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                serverEditor = serverPrefs.edit();
                serverEditor.putString("server_name", "Germany");
                serverEditor.apply();

                Toast.makeText(ServerActivity.this, "You select Germany's Server.", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(ServerActivity.this, MainActivity.class));
                finish();
            }
        });

        // Russia opens russia.ovpn and passes credentials.
        russiaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                serverEditor = serverPrefs.edit();
                serverEditor.putString("server_name", "Russia");
                serverEditor.apply();

                Toast.makeText(ServerActivity.this, "You select Russia's Server.", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(ServerActivity.this, MainActivity.class));
                finish();
            }
        });


        // England opens england.ovpn and passes credentials.
        englandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                serverEditor = serverPrefs.edit();
                serverEditor.putString("server_name", "England");
                serverEditor.apply();
                Toast.makeText(ServerActivity.this, "You select England's Server.", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(ServerActivity.this, MainActivity.class));
                finish();
            }
        });

        // Finland connects without credentials, like USA, Singapore and BestServer.
        finlandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                serverEditor = serverPrefs.edit();
                serverEditor.putString("server_name", "Finland");
                serverEditor.apply();

                Toast.makeText(ServerActivity.this, "You select Finland's Server.", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(ServerActivity.this, MainActivity.class));
                finish();
            }
        });

        // Singapore opens singapore.ovpn with null credentials.
        singaporeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                serverEditor = serverPrefs.edit();
                serverEditor.putString("server_name", "Singapore");
                serverEditor.apply();

                Toast.makeText(ServerActivity.this, "You select Singapore's Server.", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(ServerActivity.this, MainActivity.class));
                finish();
            }
        });


        }
    }
