/*
 * Shows an alert dialog offering three ways to share content during a call: a camera picture, a
 * gallery picture or a gallery video. If the host context implements ShareContentListener, it
 * receives the chosen action or a cancellation callback. While the dialog is started it sets the
 * current call's display.dialogShowing flag, and it clears the flag again on stop.
 */
package com.lanmezo.universal.internal.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanmezo.universal.ResourceIds;
import com.lanmezo.universal.m.CallContext;

public class ShareContentDialog extends BaseDialogFragment {

    private static final String TAG = ShareContentDialog.class.getSimpleName();

    public static ShareContentDialog newInstance() {
        return new ShareContentDialog();
    }

    /**
     * Adds the dialog only when no fragment with the class-name tag exists, so repeated calls show
     * a single dialog. commitAllowingStateLoss lets this run after the host has saved its state,
     * but the add may then be lost when that state is restored.
     */
    public static void show(FragmentManager fragmentManager) {
        if (fragmentManager.findFragmentByTag(TAG) == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(newInstance(), TAG);
            transaction.commitAllowingStateLoss();
        }
    }

    private ShareContentListener listener;

    @Override
    protected void onAttachToContext(Context context) {
        if (context instanceof ShareContentListener) {
            this.listener = (ShareContentListener)context;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (this.listener != null) {
            this.listener.onDismissed();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // An entry's position in this array is the which index the click handler switches on, so
        // reordering entries means changing the cases below too. For example, tapping the second
        // entry gives which 1 and calls pickGalleryPicture.
        CharSequence[] list = new CharSequence[] {
                getText(ResourceIds.universal_call_share_picture_camera),
                getText(ResourceIds.universal_call_share_picture_gallery),
                getText(ResourceIds.universal_call_share_video_gallery),
        };

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(ResourceIds.universal_call_share_content_title);
        alertDialogBuilder.setItems(list, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    switch (which) {
                        case 0: {
                            listener.pickCameraPicture();
                            break;
                        }
                        case 1: {
                            listener.pickGalleryPicture();
                            break;
                        }
                        case 2: {
                            listener.pickGalleryVideo();
                            break;
                        }
                    }
                }
            }
        });
        return alertDialogBuilder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener here stops clicks or cancels that arrive after detachment from
        // calling into the old host.
        this.listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        CallContext callContext = CallContext.current();
        if (callContext != null) {
            callContext.display.dialogShowing = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        CallContext callContext = CallContext.current();
        if (callContext != null) {
            callContext.display.dialogShowing = false;
        }
    }

    public static interface ShareContentListener {
        void pickCameraPicture();

        void pickGalleryPicture();

        void pickGalleryVideo();

        void onDismissed();
    }
}
