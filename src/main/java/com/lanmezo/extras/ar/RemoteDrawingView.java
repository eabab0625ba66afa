/*
 * Overlay that draws a remote participant's pointer and erases it on request, with a Drawing
 * object holding and painting it. drawRemotePointer checks the hex message, parses its coordinates
 * and maps them onto view pixels by the DeviceOrientationTracker orientation before scheduling a
 * redraw. The view is registered with the call event bus while attached to a window.
 */
package com.lanmezo.extras.ar;

import android.content.Context;
import android.graphics.Canvas;
import android.media.ExifInterface;
import android.util.AttributeSet;
import android.view.View;

import com.lanmezo.universal.internal.view.Drawing;
import com.lanmezo.universal.internal.view.ViewUtils;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

public class RemoteDrawingView extends View {


   private Drawing drawing;
   /**
    * Set by ArActivity; while it is null, pointer mapping assumes ORIENTATION_ROTATE_90.
    */
   private DeviceOrientationTracker session;

   public RemoteDrawingView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.initDrawing(context);
   }

   private void initDrawing(final Context context) {
      this.drawing = new Drawing(context);
   }

   /**
    * Message layout: characters 0-3 hold X in hex and 4-7 hold Y in hex. With 14 or more
    * characters, 12-13 hold an id in hex that must match the local participant id in a conference, or
    * 1 otherwise. For example, "00320064xxxx01" gives X 50, Y 100 and id 1. Shorter messages skip
    * the id check.
    */
   private static boolean isValidMessage(final Call call, final String message) {
      if (message == null || message.length() < 8) {
         return false;
      }
      final Integer conferenceType;
      if (message.length() >= 14) {
         conferenceType = Integer.valueOf(message.substring(12, 14), 16);
      } else {
         conferenceType = null;
      }
      if (conferenceType == null) {
         return true;
      }
      // Outside a conference the expected id is 1; in a conference it is the local participant id,
      // so pointers carrying another id are dropped.
      final int primaryId = (call != null && call.isConference()) ? call.getMedia().getLocalParticipant().getId() : 1;
      return conferenceType == primaryId;
   }

   public void eraseDrawing() {
      this.drawing.erase();
   }

   public void setSession(final DeviceOrientationTracker session) {
      this.session = session;
   }

   public void drawRemotePointer(final String message) {
      final Call call = Rtcc.instance().call().getCall();
      if (!isValidMessage(call, message)) {
         return;
      }
      // For example, "000A0014" parses in base 16 to remoteX 10 and remoteY 20.
      final int remoteX = Integer.parseInt(message.substring(0, 4), 16);
      final int remoteY = Integer.parseInt(message.substring(4, 8), 16);
      final int viewWidth = this.getWidth();
      final int viewHeight = this.getHeight();
      final int screenOrientation = this.session != null ? this.session.getOrientation() : ExifInterface.ORIENTATION_ROTATE_90;
      final float x;
      final float y;
      // Axes are swapped and/or mirrored depending on the device orientation.
      switch (screenOrientation) {
         // Portrait sends remote X to the vertical pixel and remote Y to the horizontal one with
         // the last argument true. ROTATE_180 swaps which axis gets true, ROTATE_270 keeps the
         // axes with true on both, and ROTATE_90 or any other value maps directly with false.
         case ExifInterface.ORIENTATION_NORMAL:
            y = ViewUtils.intPercentBoundedToFloatPixel(remoteX, viewHeight, false);
            x = ViewUtils.intPercentBoundedToFloatPixel(remoteY, viewWidth, true);
            break;
         case ExifInterface.ORIENTATION_ROTATE_180:
            y = ViewUtils.intPercentBoundedToFloatPixel(remoteX, viewHeight, true);
            x = ViewUtils.intPercentBoundedToFloatPixel(remoteY, viewWidth, false);
            break;
         case ExifInterface.ORIENTATION_ROTATE_270:
            x = ViewUtils.intPercentBoundedToFloatPixel(remoteX, viewWidth, true);
            y = ViewUtils.intPercentBoundedToFloatPixel(remoteY, viewHeight, true);
            break;
         case ExifInterface.ORIENTATION_ROTATE_90:
         default:
            x = ViewUtils.intPercentBoundedToFloatPixel(remoteX, viewWidth, false);
            y = ViewUtils.intPercentBoundedToFloatPixel(remoteY, viewHeight, false);
            break;
      }
      this.drawing.performRemotePointer(x, y);
      // Unlike invalidate, postInvalidate may be called from a thread other than the UI thread.
      this.postInvalidate();
   }

   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      // Paired with unregister on detach, so the bus holds the view only while it is attached.
      Rtcc.instance().bus().register(this);
   }

   @Override
   protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      Rtcc.instance().bus().unregister(this);
   }

   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      this.drawing.draw(canvas);
   }

   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      // The drawing learns the new size before the redraw that invalidate schedules.
      this.drawing.onSizeChanged(w, h);
      this.invalidate();
   }
}
