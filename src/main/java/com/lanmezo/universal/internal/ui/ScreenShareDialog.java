/*
 * Shows one alert asking the user to grant the overlay permission for screen sharing, and reports
 * the answer to the hosting context through ScreenShareListener. The listener is captured when the
 * fragment attaches and dropped on detach, so grant, deny and cancel are reported only while the
 * host is attached and implements the interface.
 */
package com.lanmezo.universal.internal.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanmezo.universal.ResourceIds;

/**
 * Dialog asking the user to grant the overlay permission needed for screen sharing.
 */
public class ScreenShareDialog extends BaseDialogFragment {

    public interface ScreenShareListener {
        public void onResult(boolean granted);
    }

    private ScreenShareListener listener;

    private static final String TAG = ScreenShareDialog.class.getSimpleName();

    /**
     * Adds the dialog only when none with this tag is present, so repeated calls while it is
     * showing do nothing. commitAllowingStateLoss lets this run after the host saved its state, at
     * the cost that the dialog may not be restored with it.
     */
    public static void show(FragmentManager fragmentManager) {
        Fragment fragment = fragmentManager.findFragmentByTag(TAG);
        if (null == fragment) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ScreenShareDialog dialog = new ScreenShareDialog();
            ft.add(dialog, TAG);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    protected void onAttachToContext(Context context) {
        // A host that does not implement the interface leaves the listener null, and every result
        // is then dropped.
        if ( context instanceof ScreenShareListener ) {
            listener = (ScreenShareListener) context;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if ( listener != null ) {
            listener.onResult(false);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(ResourceIds.universal_dialog_screen_sharing);
        builder.setMessage(ResourceIds.universal_dialog_overlay_permission);

        builder.setPositiveButton(ResourceIds.universal_dialog_grant, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if ( listener != null ) {
                    listener.onResult(true);
                }
            }
        });
        builder.setNegativeButton(ResourceIds.universal_dialog_deny, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if ( listener != null ) {
                    listener.onResult(false);
                }
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
