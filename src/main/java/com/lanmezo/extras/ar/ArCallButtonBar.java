/*
 * Call button bar for the AR view, limited to microphone, video and hangup buttons. inflate passes
 * any requested set through selectButtons, and show hides the bar when there is no call. update
 * syncs each button's activated and enabled state with an active call.
 */
package com.lanmezo.extras.ar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.internal.view.CallButtonBar;
import com.lanmezo.universal.internal.view.CallButtonImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.midanex.sdk.AudioModule;
import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.VideoModule;

public class ArCallButtonBar extends CallButtonBar {

   /**
    * The allowed buttons; they also serve as the layout-editor preview and as the fallback when
    * none are requested.
    */
   private final static CallButton[] DEFAULT_BUTTONS = new CallButton[] {
      CallButton.MICRO,
      CallButton.VIDEO,
      CallButton.HANGUP
   };

   public ArCallButtonBar(final Context context, final AttributeSet attrs) {
      super(context, attrs);
      this.showEditModePreview();
   }

   private void showEditModePreview() {
      if (this.isInEditMode()) {
         this.inflate(DEFAULT_BUTTONS);
      }
   }

   private static CallButton[] selectButtons(final CallButton... includedTypes) {
      // Null or empty input falls back to the defaults. retainAll then drops any button not in the
      // defaults but keeps input order and duplicates, so {HANGUP, another type, MICRO} becomes
      // {HANGUP, MICRO}.
      final List<CallButton> list = new ArrayList<>(Arrays.asList(includedTypes != null && includedTypes.length > 0 ? includedTypes : DEFAULT_BUTTONS));
      list.retainAll(Arrays.asList(DEFAULT_BUTTONS));
      final int length = 0;
      return list.toArray(new CallButton[length]);
   }

   @Override
   protected void inflate(final CallButton... buttons) {
      super.inflate(selectButtons(buttons));
   }

   @Override
   public void show() {
      final Call call = Rtcc.instance().call().getCall();
      if (call == null) {
         // Uses GONE instead of the parent's show, so no buttons appear without a call.
         setVisibility(View.GONE);
      } else {
         super.show();
      }
   }

   @Override
   public void update(final Call call) {
      // A missing call, or one that is not ACTIVE, leaves every button unchanged.
      if (call != null && call.getStatus() == Call.CallStatus.ACTIVE) {
         final AudioModule audioMedia = call.getMediaSession();
         final VideoModule videoMedia = call.getVideo();
         for (int i = 0; i < this.getChildCount(); ++i) {
            final View view = this.getChildAt(i);
            if (!(view instanceof CallButtonImageView)) {
               continue;
            }
            final CallButtonImageView imageView = (CallButtonImageView) view;
            switch (imageView.getType()) {
               case MICRO:
                  // The activated state tracks "unmuted" only once audio has started; before that
                  // it keeps its old value, though the button is enabled either way.
                  if (audioMedia.isStarted()) {
                     imageView.setActivated(!audioMedia.isRecorderMuted());
                  }
                  imageView.setEnabled(true);
                  break;
               case VIDEO:
                  imageView.setActivated(videoMedia.isSending());
                  imageView.setEnabled(true);
                  break;
               case HANGUP:
                  imageView.setEnabled(true);
                  break;
               default:
                  // Any other button type is hidden and disabled.
                  imageView.setVisibility(View.GONE);
                  imageView.setEnabled(false);
                  break;
            }
         }
      }
   }

   @Override
   public boolean shouldDelayChildPressedState() {
      return false;
   }

   @Override
   public boolean isRemote() {
      return false;
   }
}
