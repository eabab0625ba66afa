package com.lanmezo.universal.internal.ui;

import android.content.Context;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the call screen dialogs: hands the host context to {@link #onAttachToContext(Context)},
 * where each dialog picks up its listener.
 */
public class BaseDialogFragment extends DialogFragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    /**
     * Called once the fragment is attached to its host. Does nothing by default.
     *
     * @param context the host, usually the activity.
     */
    protected void onAttachToContext(Context context) {
    }
}
