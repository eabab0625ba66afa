/*
 * Shows a non-cancelable yes/no dialog asking the user to share their location and reports the
 * answer to the hosting context. show adds at most one instance, keyed by the class-name tag.
 * onAttachToContext takes the host as listener when it implements LocationRequestListener, and
 * each button passes true or false to onConsentResult. The listener is cleared on detach, so a
 * click after detach, or with a host that does not implement the interface, reports nothing.
 */
package com.lanmezo.universal.internal.location;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanmezo.universal.ResourceIds;
import com.lanmezo.universal.internal.ui.BaseDialogFragment;

/**
 * Displays a confirmation dialog for requesting for Location access.
 */
public class LocationRequestDialog extends BaseDialogFragment {

    private static final String TAG = LocationRequestDialog.class.getSimpleName();

    public static LocationRequestDialog newInstance() {
        return new LocationRequestDialog();
    }

    public static void show(FragmentManager fragmentManager) {
        // The tag lookup stops a second call from stacking a duplicate dialog while one is already
        // added.
        if (fragmentManager.findFragmentByTag(TAG) == null) {
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(LocationRequestDialog.newInstance(), TAG);
            // commitAllowingStateLoss lets this run after the host has saved its state instead of
            // throwing, at the cost that the addition can be lost when that state is restored.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    private LocationRequestListener listener;

    @Override
    protected void onAttachToContext(Context context) {
        if (context instanceof LocationRequestListener) {
            listener = (LocationRequestListener)context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(ResourceIds.universal_location_request);

        builder.setPositiveButton(ResourceIds.universal_location_request_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onConsentResult(true);
                }
            }
        });
        builder.setNegativeButton(ResourceIds.universal_location_request_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onConsentResult(false);
                }
            }
        });
        // Cancelling is switched off on the builder, the dialog and the fragment, so back presses
        // and outside touches cannot close it without an answer; DialogFragment applies its own
        // cancelable flag to the dialog it shows, so the fragment-level call is needed too.
        builder.setCancelable(false);

        final Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);
        return dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface LocationRequestListener {
        void onConsentResult(boolean permitted);
    }
}
