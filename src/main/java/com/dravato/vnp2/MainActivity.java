/*
 * Starts the app. It records the context and network state for the manage helpers and keeps any
 * edition the launching intent asks for. It then chains routing, headers, configuration, language
 * and resources before opening AppViewActivity. Each step runs in the previous step's callback, so
 * the order always holds, and a missing configuration ends the chain with the offline alert.
 */
package com.dravato.vnp2;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import manage.Utility;
import manage.network.NetworkChangeReceiver;

/**
 * The start: routing, configuration, language and resources, then the main screen. An "edition"
 * extra (with an optional "page") is left pending for AppViewActivity to open.
 */
public class MainActivity extends AppCompatActivity {
    public static String openEditionId = null;
    public static int openEditionPage = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, because Versioning and the other manage helpers reach their files through
        // Utility.context.
        Utility.context = getApplicationContext();
        Utility.mainActivity = this;
        NetworkChangeReceiver.refreshConnection(this);

        if ( getIntent().hasExtra("edition") ) {
            openEditionId = getIntent().getStringExtra("edition");
            openEditionPage = getIntent().getIntExtra("page", -1);
        }

        Configuration.shared.getAppRoutingInfo( routed -> {
            Configuration.shared.refreshHeaders();
            Configuration.shared.loadConfiguration( configuration -> {
                if ( configuration == null ) {
                    // The callbacks may arrive off the UI thread, so the popup and startActivity
                    // are posted to it.
                    runOnUiThread( () -> Theme.offline(this) );
                    return;
                }
                Configuration.shared.loadLanguage( language -> Configuration.shared.loadResources( resources -> runOnUiThread( () -> {
                    startActivity(new Intent(this, AppViewActivity.class));
                })));
            }, !NetworkChangeReceiver.isOnline );
        });
    }
}
