/*
 * Implements the universal ArBridge interface by forwarding ArCore state and availability checks
 * to ArCoreUtils with the stored context, and by launching ArActivity. @Keep keeps the class
 * through code shrinking. startActivity does nothing below Android N because
 * ArActivity.startArActivity checks the version.
 */
package com.lanmezo.extras.ar;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Keep;

import com.lanmezo.universal.ar.ArCoreState;

@Keep
public final class ArBridge implements com.lanmezo.universal.ar.ArBridge {

   private final Context context;

   public ArBridge(final Context context) {
      this.context = context;
   }

   @Override
   public ArCoreState getArCoreState() {
      return ArCoreUtils.getArCoreState(context);
   }

   @Override
   public boolean isArCoreUnsupported() {
      return ArCoreUtils.isArCoreUnsupported(context);
   }

   @Override
   public void checkArCoreAvailability() {
      ArCoreUtils.checkAvailability(context);
   }

   @Override
   public void startActivity(final Activity from) {
      ArActivity.startArActivity(from);
   }

   @Override
   public Class<? extends Activity> getActivityClass() {
      return ArActivity.class;
   }
}
