package com.lanmezo.universal.ui;

import android.app.Activity;
import android.os.Bundle;

import com.lanmezo.universal.Universal;

/**
 * Activity that receives a deeplink and hands its intent to the Universal SDK.
 */
public class UniversalDeeplinkReceiver extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Universal.getLog().debug("UniversalDeeplinkReceiver.onCreate()");

        // The intent is passed on before finish(). The activity shows no UI and keeps no state.
        Universal.startFromIntent(getIntent());

        // Finish this task that only exists to start Universal SDK via its static method.
        finish();
    }
}
