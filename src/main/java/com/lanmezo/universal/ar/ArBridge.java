/*
 * Contract for an AR feature implementation supplied by the application. Its class name is looked
 * up under META_DATA_KEY in the application meta-data. NOOP is the fallback used when none is
 * available: it logs warnings and reports AR as unsupported.
 */
package com.lanmezo.universal.ar;

import android.app.Activity;

import androidx.annotation.Keep;

import net.midanex.sdk.camera.Logger;

@Keep
public
interface ArBridge {
	/**
	 * String key for the global application metadata.
	 */
	String META_DATA_KEY = "com.lanmezo.universal.ar.ArBridge";
	
	Class<? extends Activity> getActivityClass();
	
	void checkArCoreAvailability();
	
	ArCoreState getArCoreState();
	
	boolean isArCoreUnsupported();
	
	void startActivity(Activity activity);
	
	/**
	 * getActivityClass returns null here, so callers of the bridge must cope with a null class.
	 * getArCoreState answers UNSUPPORTED without logging.
	 */
	ArBridge NOOP = new ArBridge() {
		
		private final Logger logger = Logger.getLogger("ArBridgeNoop");
		
		@Override
		public Class<? extends Activity> getActivityClass() {
			logger.warn("getActivityClass()");
			return null;
		}
		
		@Override
		public void checkArCoreAvailability() {
			logger.warn("checkArCoreAvailability()");
		}
		
		@Override
		public ArCoreState getArCoreState() {
			return ArCoreState.UNSUPPORTED;
		}
		
		@Override
		public boolean isArCoreUnsupported() {
			logger.warn("isArCoreUnsupported()");
			return true;
		}
		
		@Override
		public void startActivity(final Activity activity) {
			logger.warn("startActivity()");
		}
	};
}
