/*
 * Shows an accept/deny alert for a kind of request given as an int code and reports the user's
 * choice to a listener. show() adds a new fragment under a fixed tag, unless one with that tag is
 * already in the manager. newInstance() stores the code in the arguments and the listener in a
 * plain field. onCreateDialog() maps the code to a title and wires both buttons to the listener.
 * The listener lives only in the field, not in the arguments, so both click handlers check it for
 * null before calling it.
 */
package com.lanmezo.universal.internal.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanmezo.universal.ResourceIds;

/**
 * Dialog fragment asking the user to accept or deny a request.
 */
public class ActivateDialogFragment extends BaseDialogFragment {

	private static final String TAG = ActivateDialogFragment.class.getSimpleName();

	/**
	 * Argument key built from the simple class name, so it reads as the class name followed by
	 * ".message".
	 */
	public static final String ARG_MESSAGE = TAG + ".message";

	public interface ActivateDialogListener {
		void onAccept();

		void onDeny();
	}

	public static ActivateDialogFragment newInstance(int message, ActivateDialogListener listener) {
		ActivateDialogFragment fragment = new ActivateDialogFragment();
		fragment.setListener(listener);
		Bundle args = new Bundle();
		args.putInt(ARG_MESSAGE, message);
		fragment.setArguments(args);
		return fragment;
	}

	public static void show(FragmentManager fragmentManager, int message, ActivateDialogListener listener) {
		// At most one of these dialogs exists per manager: while a fragment with this tag is
		// present, later calls are ignored. commitAllowingStateLoss() lets the add run even after
		// the host saved its state, though such an add is not kept if that state is restored.
		if (fragmentManager.findFragmentByTag(TAG) == null) {
			final FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(newInstance(message, listener), TAG);
			transaction.commitAllowingStateLoss();
		}
	}

	private ActivateDialogListener listener;

	protected void setListener(ActivateDialogListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int message;
		// Codes 1, 2 and 3 pick the camera, microphone and role-switch titles. Any other value,
		// such as 0 or 7, falls to the default and gets the camera title.
		final int type = getArguments().getInt(ARG_MESSAGE);
		switch (type) {
			case 1:
				message = ResourceIds.universal_dialog_activate_camera;
				break;
			case 2:
				message = ResourceIds.universal_dialog_activate_microphone;
				break;
			case 3:
				message = ResourceIds.universal_dialog_switch_role;
				break;
			default:
				message = ResourceIds.universal_dialog_activate_camera;
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(message)
						.setPositiveButton(ResourceIds.universal_dialog_accept, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (listener != null) {
									listener.onAccept();
								}
							}
						})
						.setNegativeButton(ResourceIds.universal_dialog_deny, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (listener != null) {
									listener.onDeny();
								}
							}
						})
		;

		// Create the AlertDialog object and return it
		final AlertDialog alert = builder.create();

		// The buttons exist only once the dialog is shown.
		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// getButton() returns null for a button the dialog does not have, hence the checks
				// before setting each content description.
				final Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
				final Button negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);

				if (positiveButton != null) {
					positiveButton.setContentDescription("hf_use_description|Accept");
				}

				if (negativeButton != null) {
					negativeButton.setContentDescription("hf_use_description|Deny");
				}
			}
		});

		return alert;
	}
}
