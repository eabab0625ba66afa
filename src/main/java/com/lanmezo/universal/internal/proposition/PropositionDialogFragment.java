/*
 * Shows a non-cancelable dialog that takes the user through one proposition. First it lists the
 * fields and extras with accept and deny buttons; after acceptance it shows a signature pad with
 * reset and confirm. Each click starts the matching PropositionClient request and keeps its call
 * in a field. A non-null call field means busy, and refreshUi redraws the progress indicator,
 * title and both control groups from those fields plus the accepted flag. Outcomes either refresh
 * the UI or clear the session's displayed proposition and dismiss. The fragment is retained across
 * configuration changes, listens on the SDK event bus and reports start and stop to a hosting
 * VisibilityListener.
 */
package com.lanmezo.universal.internal.proposition;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.annotation.KeepName;
import com.lanmezo.universal.R;
import com.lanmezo.universal.ResourceIds;
import com.lanmezo.universal.internal.ui.BaseDialogFragment;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.ui.IndeterminateImageView;
import com.lanmezo.universal.util.SpannableBuilder;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.eventbus.Subscribe;

import retrofit2.Call;

@KeepName
public class PropositionDialogFragment extends BaseDialogFragment implements SignatureView.Listener {

    public interface VisibilityListener {
        void onVisible();

        void onHidden();
    }

    private static final String TAG = PropositionDialogFragment.class.getSimpleName();

    private TextView titleView;
    private View messageRoot;
    private TextView messageView;
    private Button acceptButton;
    private SignatureView signatureView;
    private ImageButton resetButton;
    private Button confirmButton;
    private Button denyButton;
    private IndeterminateImageView progress;
    /**
     * Inflated layout root. bindViews looks up every view field in it, so it must be assigned
     * first.
     */
    private View rootView;

    /**
     * Both are read in onCreate, from the current call context and from the fragment arguments. If
     * either is null the dialog dismisses itself.
     */
    private CallContext session;
    private Proposition proposition;

    /**
     * Each field is set when its request starts and reset to null by that request's callback.
     * isBusy treats any non-null field as a request in flight.
     */
    private Call<?> acceptCall;
    private Call<?> signCall;
    private Call<?> cancelCall;

    /**
     * Set only when the hosting context implements the interface. Cleared again in onDetach.
     */
    private VisibilityListener listener;

    /**
     * Deny button handler. The call is stored before refreshUi runs, so the progress indicator
     * shows and the controls disable at once.
     */
    private void cancelProposition() {
        final PropositionDialogFragment that = this;
        // onError keeps the dialog open and only re-enables the controls. onSuccess and onDismiss
        // both clear the session's proposition and close the dialog, and onDismiss also marks the
        // proposition as denied.
        cancelCall = PropositionClient.cancel(session, proposition.id, new PropositionClient.CancelCallback() {
            @Override
            public void onError() {
                clearPendingCall();
                that.refreshUi();
            }

            @Override
            public void onSuccess() {
                clearPendingCall();
                that.clearSessionState();
                that.dismissAllowingStateLoss();
            }

            @Override
            public void onDismiss() {
                clearPendingCall();
                proposition.isDenied = true;
                that.clearSessionState();
                that.dismissAllowingStateLoss();
            }

            // Each callback clears only its own call field, so any other request still in flight
            // keeps the dialog busy.
            private void clearPendingCall() {
                cancelCall = null;
            }
        });
        refreshUi();
    }

    /**
     * Visibility is GONE once accepted, INVISIBLE while busy so the views keep their layout space,
     * and VISIBLE otherwise. For example, not accepted and busy gives INVISIBLE with accept
     * disabled.
     */
    private void updateAcceptControls() {
        final boolean isBusy = isBusy();
        final boolean isAccepted = isAccepted();

        messageView.setVisibility(isAccepted ? View.GONE : isBusy ? View.INVISIBLE : View.VISIBLE);
        messageRoot.setVisibility(isAccepted ? View.GONE : isBusy ? View.INVISIBLE : View.VISIBLE);
        denyButton.setEnabled(!isBusy);
        acceptButton.setVisibility(isAccepted ? View.GONE : View.VISIBLE);
        acceptButton.setEnabled(!isBusy && !isAccepted);
    }

    /**
     * Works like the accept controls, but the signature area appears only after acceptance.
     * Confirm needs a drawn signature. Reset stays invisible until a signature exists and is
     * dimmed to 0.2 alpha whenever it is disabled. For example, accepted, signed and busy gives a
     * visible, disabled reset at alpha 0.2.
     */
    private void updateSignatureControls() {
        final boolean isBusy = isBusy();
        final boolean isAccepted = isAccepted();
        final boolean isSigned = signatureView.hasSignature();

        signatureView.setVisibility(!isAccepted ? View.GONE : isBusy ? View.INVISIBLE : View.VISIBLE);
        signatureView.setEnabled(!isBusy && isAccepted);
        denyButton.setEnabled(!isBusy);
        confirmButton.setVisibility(!isAccepted ? View.GONE : View.VISIBLE);
        confirmButton.setEnabled(!isBusy && isAccepted && isSigned);
        resetButton.setVisibility(!isAccepted || !isSigned ? View.INVISIBLE : View.VISIBLE);
        resetButton.setEnabled(!isBusy && isAccepted && isSigned);
        resetButton.setAlpha(!isBusy && isAccepted && isSigned ? 1f : 0.2f);
    }

    /**
     * Returns early when the fragment is not added, because network callbacks can arrive after it
     * has been removed.
     */
    private void refreshUi() {
        if (!isAdded()) {
            return;
        }

        if (isBusy()) {
            progress.fadeIn();
        } else {
            progress.fadeOut(true);
        }
        // Once the proposition is accepted, the title switches to the fixed signature title; until
        // then it comes from the template.
        titleView.setText(proposition.isAccepted ? getText(ResourceIds.universal_proposition_title_signature) : proposition.template.title);
        updateAcceptControls();
        updateSignatureControls();
    }

    /**
     * Writes the fields as plain "key: value" lines. Then, after a blank line if any field was
     * written, it adds the extras under a color span and a bold span. With two fields and one
     * extra the text is "a: 1\nb: 2\n\nx: 9", and only the last line is styled.
     */
    private CharSequence buildMessage(Context context) {
        final SpannableBuilder builder = new SpannableBuilder();

        boolean isFirstField = true;

        boolean hasFields = (proposition.fields != null && proposition.fields.length > 0);
        if (hasFields) {
            for (Proposition.KeyValuePair pair : proposition.fields) {
                isFirstField = appendKeyValuePair(builder, isFirstField, pair);
            }
        }

        boolean hasExtras = (proposition.extras != null && proposition.extras.length > 0);
        if (hasExtras) {
            boolean isFirstExtra = true;

            // isFirstField is still true only when no field was written, so the blank line never
            // starts the message.
            if (!isFirstField) {
                builder.appendString("\n\n");
            }

            builder.beginSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.universal_colorPropositionExtras)));
            builder.beginSpan(new StyleSpan(Typeface.BOLD));
            for (Proposition.KeyValuePair pair : proposition.extras) {
                isFirstExtra = appendKeyValuePair(builder, isFirstExtra, pair);
            }
            builder.endSpan();
            builder.endSpan();
        }

        return builder.build();
    }

    /**
     * Returns false so the caller can pass the result back in as the next isFirst. The first pair
     * gets no leading newline; each later pair does.
     */
    private static boolean appendKeyValuePair(SpannableBuilder builder, boolean isFirst, Proposition.KeyValuePair pair) {
        if (!isFirst) {
            builder.appendChar('\n');
        }
        builder.appendString(pair.key);
        builder.appendString(": ");
        builder.appendString(pair.value);
        return false;
    }

    /**
     * Putting the id in the tag lets dialogs for different propositions exist side by side, while
     * a second show for the same id is ignored. A null proposition uses the bare tag.
     */
    private static String tagFor(Proposition proposition) {
        return proposition == null ? TAG : TAG + "_" + proposition.id;
    }

    /**
     * Adds a dialog only if none with this proposition's tag exists. The transaction is committed
     * whether or not a fragment was added.
     */
    public static void show(FragmentManager fm, Proposition proposition) {
        final FragmentTransaction trans = fm.beginTransaction();

        // Only one per proposition
        final Fragment prev = fm.findFragmentByTag(tagFor(proposition));
        if (prev == null) {
            final PropositionDialogFragment fragment = new PropositionDialogFragment();
            final Bundle args = new Bundle(1);
            args.putParcelable("proposition", proposition);
            fragment.setArguments(args);
            trans.add(fragment, tagFor(proposition));
        }

        // commitAllowingStateLoss lets this run even after the host has saved its state. The cost
        // is that the transaction can be lost if the host is later restored.
        trans.commitAllowingStateLoss();
    }

    private void log(String text) {
        Log.d("Dialog", this + " -> " + text);
    }

    /**
     * Must run after rootView is inflated and before refreshUi, which reads these fields. The
     * message text is built once here and is not rebuilt on refresh.
     */
    private void bindViews(final Context context) {
        progress = (IndeterminateImageView) rootView.findViewById(R.id.universal_proposition_progress);
        titleView = (TextView) rootView.findViewById(R.id.universal_proposition_title);
        resetButton = (ImageButton) rootView.findViewById(R.id.universal_proposition_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureView.clear();
            }
        });
        messageRoot = rootView.findViewById(R.id.universal_proposition_message_root);
        messageView = (TextView) rootView.findViewById(R.id.universal_proposition_message);
        messageView.setText(buildMessage(context));
        acceptButton = (Button) rootView.findViewById(R.id.universal_proposition_accept);
        // A null or empty label from the template keeps the layout's default accept text.
        if (!TextUtils.isEmpty(proposition.template.acceptLabel)) {
            acceptButton.setText(proposition.template.acceptLabel);
        }
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptProposition();
            }
        });
        confirmButton = (Button) rootView.findViewById(R.id.universal_proposition_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signProposition();
            }
        });
        denyButton = (Button) rootView.findViewById(R.id.universal_proposition_deny);
        denyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelProposition();
            }
        });
        signatureView = (SignatureView) rootView.findViewById(R.id.universal_proposition_signature);
        // Registers this fragment for onSignatureStart and onSignatureEnd, which refresh only the
        // signature controls.
        signatureView.setListener(this);
        signatureView.setColor(ContextCompat.getColor(context, R.color.universal_colorPropositionSignature));
    }

    /**
     * Cancels every tracked request and nulls its field, so isBusy reads false afterwards. Used
     * before the bus-driven dismissals.
     */
    private void cancelPendingCalls() {
        if (cancelCall != null) {
            cancelCall.cancel();
            cancelCall = null;
        }

        if (acceptCall != null) {
            acceptCall.cancel();
            acceptCall = null;
        }

        if (signCall != null) {
            signCall.cancel();
            signCall = null;
        }
    }

    /**
     * Clears the shared call context's displayed proposition. Every dismissal that follows a
     * request outcome calls this first; the bus-event dismissals do not.
     */
    private void clearSessionState() {
        session.display.proposition = null;
    }

    private boolean isBusy() {
        return acceptCall != null || cancelCall != null || signCall != null;
    }

    private boolean isAccepted() {
        return proposition.isAccepted;
    }

    /**
     * Accept button handler. The call field is set before refreshUi so the controls show busy at
     * once.
     */
    private void acceptProposition() {
        final PropositionDialogFragment that = this;
        // onSuccess marks the proposition accepted. It then stays open to collect a signature when
        // the template sets refreshAfterAccept, and otherwise closes. onDismiss closes without
        // marking anything, and onError only re-enables the controls.
        acceptCall = PropositionClient.accept(session, proposition.id, new PropositionClient.AcceptCallback() {
            @Override
            public void onError() {
                clearPendingCall();
                that.refreshUi();
            }

            @Override
            public void onSuccess() {
                clearPendingCall();
                proposition.isAccepted = true;

                // Refresh UI or close the dialog
                if (proposition.template.refreshAfterAccept) {
                    that.refreshUi();
                } else {
                    that.clearSessionState();
                    that.dismissAllowingStateLoss();
                }
            }

            @Override
            public void onDismiss() {
                clearPendingCall();
                that.clearSessionState();
                that.dismissAllowingStateLoss();
            }

            private void clearPendingCall() {
                acceptCall = null;
            }
        });
        refreshUi();
    }

    private void signProposition() {
        final PropositionDialogFragment that = this;
        // Snapshot of the drawn signature that is passed to sign for PNG encoding.
        final Bitmap bmp = signatureView.getBitmap();
        // onSuccess leaves the dialog open and refreshes it. onError and onDismiss both clear the
        // session's proposition and close the dialog.
        signCall = PropositionClient.sign(session, proposition.id, bmp, new PropositionClient.SignCallback() {
            @Override
            public void onError() {
                clearPendingCall();
                that.clearSessionState();
                that.dismissAllowingStateLoss();
            }

            @Override
            public void onSuccess() {
                clearPendingCall();
                that.refreshUi();
            }

            @Override
            public void onDismiss() {
                clearPendingCall();
                that.clearSessionState();
                that.dismissAllowingStateLoss();
            }

            private void clearPendingCall() {
                signCall = null;
            }
        });
        // sign has already encoded the bitmap into a byte array before returning, so recycling it
        // here does not affect the upload.
        bmp.recycle();
        refreshUi();
    }

    @Override
    public void onSignatureStart() {
        updateSignatureControls();
    }

    @Override
    public void onSignatureEnd() {
        updateSignatureControls();
    }

    @Override
    protected void onAttachToContext(Context context) {
        if (context instanceof VisibilityListener) {
            this.listener = (VisibilityListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log("onCreate");

        // Registered here and unregistered in onDestroy, so the subscription spans the retained
        // fragment's lifetime rather than each view.
        Rtcc.instance().bus().register(this);

        // A retained instance keeps the session, proposition and in-flight call fields across
        // configuration changes, so pending callbacks still reach this object.
        setRetainInstance(true);
        setStyle(STYLE_NO_TITLE, R.style.universal_Theme_Dialog_MinWidth);
        // Back presses and touches outside the dialog cannot cancel it.
        setCancelable(false);
        proposition = getArguments().getParcelable("proposition");

        session = CallContext.current();

        // A missing argument, template or active call context leaves nothing to show, so the
        // dialog dismisses itself right away.
        if (proposition == null || proposition.template == null || session == null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log("onCreateView");
        // attachToRoot is false because DialogFragment places the returned view into its own
        // dialog.
        rootView = inflater.inflate(R.layout.universal_dialog_proposition, container, false);
        bindViews(inflater.getContext());
        refreshUi();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Rtcc.instance().bus().unregister(this);
    }

    /**
     * With a retained instance the dialog is torn down on rotation. Clearing its dismiss message
     * stops that teardown from dismissing the fragment.
     */
    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    /**
     * Closes when a different proposition is created or when the current one is deleted. For
     * example, with current id "a", CREATED for "b" closes the dialog, CREATED for "a" is ignored,
     * and DELETED for "a" closes it.
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void onPropositionEvent(Proposition event) {
        String currentId = this.proposition.id;
        String eventId = event.id;
        boolean isCurrent = currentId != null && currentId.equals(eventId);
        if (event.is(Proposition.State.CREATED) && !isCurrent) {
            cancelPendingCalls();
            dismissAllowingStateLoss();
        } else if (event.is(Proposition.State.DELETED) && isCurrent) {
            cancelPendingCalls();
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Reports to the host listener that the dialog is visible, when the host implements
     * VisibilityListener.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (listener != null) {
            listener.onVisible();
        }
    }

    /**
     * Matching hidden report, sent on every stop while a listener is attached.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (listener != null) {
            listener.onHidden();
        }
    }

    /**
     * Redraws the controls from the retained fields once view state has been restored, after
     * onCreateView.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        refreshUi();
    }
}
