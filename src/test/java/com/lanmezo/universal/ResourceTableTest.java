/*
 * Checks that ids the code holds as numeric constants in ResourceIds and Drawables still name the
 * intended entries of the loaded resource table, by their full names and, for the hangup string,
 * by its text.
 */
package com.lanmezo.universal;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ids that the code holds as numbers resolve, in the loaded resource table, to the names it means. */
@RunWith(RobolectricTestRunner.class)
public class ResourceTableTest {

    @Test
    public void pinnedIdsResolveToTheirNames() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("com.lanmezo.isoplexis:string/universal_notification_action_hangup",
                res.getResourceName(ResourceIds.universal_notification_action_hangup));
        // The hangup id must also give the expected text, not just the right name.
        assertEquals("Hang up", res.getString(ResourceIds.universal_notification_action_hangup));
        assertEquals("com.lanmezo.isoplexis:drawable/universal_ic_call_end_red_24dp",
                res.getResourceName(Drawables.universal_ic_call_end_red_24dp));
        // An id with the abc_ prefix is pinned too, and it must resolve under the app's package
        // like the app's own resources.
        assertEquals("com.lanmezo.isoplexis:string/abc_action_bar_home_description",
                res.getResourceName(ResourceIds.abc_action_bar_home_description));
    }
}
