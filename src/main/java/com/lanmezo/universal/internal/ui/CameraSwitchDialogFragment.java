/*
 * Asks the user to approve a switch to the front or rear camera and returns the answer with the
 * source it concerns. The source is stored as a Parcelable in the arguments, so it is available
 * again when the fragment is recreated. The listener is the host context when it implements
 * CameraSwitchListener; it is taken on attach and cleared on detach. Only one such dialog is added
 * per fragment manager at a time.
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

import net.midanex.sdk.VideoModule;

public class CameraSwitchDialogFragment extends BaseDialogFragment {

	private static final String TAG = CameraSwitchDialogFragment.class.getSimpleName();

	public static final String ARG_SOURCE = TAG + ".source";

	public static CameraSwitchDialogFragment newInstance(VideoModule.CameraSource source) {
		CameraSwitchDialogFragment fragment = new CameraSwitchDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_SOURCE, source);
		fragment.setArguments(args);
		return fragment;
	}

	public static void show(FragmentManager fragmentManager, VideoModule.CameraSource source) {
		// A second request while a dialog with this tag exists is dropped, even if it names
		// another camera source.
		if (fragmentManager.findFragmentByTag(TAG) == null) {
			final FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(newInstance(source), TAG);
			transaction.commitAllowingStateLoss();
		}
	}

	public interface CameraSwitchListener {
		void onCameraSwitchResult(VideoModule.CameraSource source, boolean accepted);
	}

	private CameraSwitchListener listener;

	@Override
	protected void onAttachToContext(Context context) {
		// A host that does not implement the interface gets no result; the clicks still close the
		// dialog.
		if (context instanceof CameraSwitchListener) {
			listener = (CameraSwitchListener) context;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final VideoModule.CameraSource source = getArguments().getParcelable(ARG_SOURCE);

		// Without the source argument no dialog is built and nothing is reported.
		if (source == null) {
			return null;
		}

		// The title is chosen by the requested source: front camera text if isFront(), rear text
		// otherwise.
		final int message = source.isFront() ? ResourceIds.universal_dialog_camera_front : ResourceIds.universal_dialog_camera_rear;

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(message)

						.setPositiveButton(ResourceIds.universal_dialog_accept, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (listener != null) {
									// The same source read from the arguments is passed back, true
									// here and false for deny, so the host knows which switch was
									// answered.
									listener.onCameraSwitchResult(source, true);
								}
							}
						})
						.setNegativeButton(ResourceIds.universal_dialog_deny, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (listener != null) {
									listener.onCameraSwitchResult(source, false);
								}
							}
						})
		;

		return builder.create();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping the host reference on detach keeps a gone activity from being called; a click
		// after this is ignored.
		listener = null;
	}
}
