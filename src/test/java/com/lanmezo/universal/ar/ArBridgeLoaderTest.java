package com.lanmezo.universal.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lanmezo.universal.AppCase;
import com.lanmezo.universal.Universal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Universal layer reaches the AR screen through the bridge the manifest names, on the ARCore
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ArBridgeLoaderTest extends AppCase {

    @Before
    public void freshBridge() throws ReflectiveOperationException {
        // The loader keeps its bridge in a static: this test's application makes it again.
        reset(ArBridgeLoader.class, "instance");
    }

    @Test
    public void findsTheBridgeOfTheManifestAndReportsArCore() {
        ArBridgeLoader ar = Universal.getArManager();
        assertEquals(ArCoreState.READY, ArCoreState.get());
        assertFalse(ar.isArCoreUnsupported());
        assertEquals("com.lanmezo.extras.ar.ArActivity", ar.getActivityClass().getName());
    }

    @Test
    public void withoutABridgeArIsUnsupported() {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove(ArBridge.META_DATA_KEY);
        ArBridgeLoader ar = Universal.getArManager();
        assertEquals(ArCoreState.UNSUPPORTED, ArCoreState.get());
        assertTrue(ar.isArCoreUnsupported());
        assertNull(ar.getActivityClass());
    }
}
