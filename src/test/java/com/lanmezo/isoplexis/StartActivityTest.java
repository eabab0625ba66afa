/*
 * Checks that once AppCase's setup has run the manifest's init providers, the launcher activity
 * shows the app's name and version as the first child of its content view.
 */
package com.lanmezo.isoplexis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmezo.universal.AppCase;
import com.lanmezo.universal.Universal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest extends AppCase {

    @Test
    public void launcherShowsNameAndVersionOnceInitialized() {
        assertNotNull("init runs through the provider", Universal.getInstance());
        // setup() creates, starts and resumes the activity, so its content view is filled before
        // the lookup below.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ViewGroup content = start.findViewById(android.R.id.content);
        assertEquals("Isoplexis 1.0.0", ((TextView) content.getChildAt(0)).getText().toString());
    }
}
