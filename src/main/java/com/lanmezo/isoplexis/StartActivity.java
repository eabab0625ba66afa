package com.lanmezo.isoplexis;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanmezo.universal.Universal;

import net.midanex.sdk.camera.AppInfo;

/**
 * The launcher. A link it is opened with goes to Universal; otherwise it shows the app's name and
 * version.
 */
public class StartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getData() != null) {
            Universal.startFromIntent(getIntent());
            finish();
            return;
        }
        final TextView text = new TextView(this);
        text.setText(AppInfo.getAppName(this) + " " + BuildConfig.VERSION_NAME);
        setContentView(text);
    }
}
