/*
 * Runs the in-call chat dialog: it lists the call's messages, sends typed text and shows incoming
 * messages as they arrive. The message repository for the current call and the call context are
 * taken when the fragment is built. onCreateDialog builds and shows an AlertDialog, then
 * setupDialog wires up the input, send button and list and loads the stored messages. Incoming
 * messages come from the SDK event bus, registered in onCreate and unregistered in onDestroy,
 * which also stores unsent text as the call tag that setupDialog restores.
 */
package com.lanmezo.universal.internal.messaging;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.annotation.KeepName;
import com.lanmezo.universal.R;
import com.lanmezo.universal.Drawables;
import com.lanmezo.universal.Integers;
import com.lanmezo.universal.ResourceIds;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.internal.ui.BaseDialogFragment;
import com.lanmezo.universal.util.AndroidUtils;
import com.lanmezo.universal.util.AppUtils;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.eventbus.Subscribe;

/**
 * Displays a messaging dialog.
 */
@KeepName
public class MessagesDialogFragment extends BaseDialogFragment implements TextView.OnEditorActionListener,
        MessageAdapter.MessageClickListener, MessageAdapter.MessageLongClickListener, TextWatcher, View.OnFocusChangeListener {

    private static final String TAG = MessagesDialogFragment.class.getSimpleName();

    private final Rtcc rtcc = Rtcc.instance();
    /**
     * Reads the current call of rtcc.call() when the fragment is constructed, so construction
     * depends on a current call.
     */
    private final MessageRepository presenter = MessageRepository.forCall(rtcc, rtcc.call().getCall());

    private MessageAdapter adapter;
    private LinearLayoutManager layoutManager;

    private RecyclerView messagesList;
    private EditText inputField;
    private ImageView sendButton;
    /**
     * Captured at construction and passed to the repository with each sent message.
     */
    private final CallContext reporter = CallContext.current();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rtcc.bus().register(this);
    }

    private void setupDialog(Dialog dialog) {

        // Opens the keyboard with the dialog and resizes the window around it instead of panning.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The close control is the title icon set in onCreateDialog, found by the platform icon
        // id; the null check covers a dialog without that view.
        final View closeButton = dialog.findViewById(android.R.id.icon);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        // Must be assigned before the text listener is added below, because setText on a restored
        // tag fires afterTextChanged, which reads sendButton.
        sendButton = (ImageView)dialog.findViewById(R.id.universal_messages_send);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        inputField = (EditText)dialog.findViewById(R.id.universal_messages_input);

        // Caps the input at the length held in the integer resource.
        inputField.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(
                        getResources().getInteger(Integers.universal_messages_max_input_length))});
        inputField.setOnEditorActionListener(this);
        inputField.setOnFocusChangeListener(this);
        inputField.addTextChangedListener(this);

        inputField.requestFocus();

        // Restores the draft saved by onDestroy and places the cursor at its end.
        final String callTag = presenter.getCallTag();
        if (callTag != null) {
            inputField.setText(callTag);
            inputField.setSelection(inputField.getText().length());
        }

        // Called directly because no text change fires when there is no restored draft, and the
        // send button must still start disabled for empty input.
        afterTextChanged(inputField.getText());

        adapter = new MessageAdapter();

        layoutManager = new LinearLayoutManager(getActivity());

        // Stacks items from the bottom, so a short list fills upward from the bottom edge.
        layoutManager.setStackFromEnd(true);

        messagesList = (RecyclerView)dialog.findViewById(R.id.universal_messages_recyclerview);

        messagesList.setLayoutManager(layoutManager);
        messagesList.setAdapter(adapter);

        // Each change reported through onItemRangeInserted scrolls the list to its last item,
        // unless findLastCompletelyVisibleItemPosition reports NO_POSITION.
        final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);

                // NO_POSITION means no item is fully laid out yet, so the list keeps its
                // stack-from-end placement.
                if (layoutManager.findLastCompletelyVisibleItemPosition() == RecyclerView.NO_POSITION) {
                    return;
                }

                final int newItemPosition = adapter.getItemCount() - 1;

                messagesList.scrollToPosition(newItemPosition);
            }
        };

        adapter.registerAdapterDataObserver(observer);

        adapter.setClickListener(this);
        adapter.setLongClickListener(this);

        adapter.addMessages(presenter.getMessages());
    }

    /**
     * Counts a resumed fragment under the tag as showing even before its dialog is up; returns
     * false when no fragment carries the tag.
     */
    public static boolean isMessagesDialogShowing(FragmentManager fm) {
        final Fragment fragment = fm.findFragmentByTag(TAG);
        boolean isShowing = false;
        if (fragment instanceof MessagesDialogFragment) {
            final Dialog dialog = ((MessagesDialogFragment)fragment).getDialog();
            if (dialog != null && dialog.isShowing()) {
                isShowing = true;
            }
        }
        return isShowing || (fragment != null && fragment.isResumed());
    }

    private void sendMessage() {

        // Empty input is ignored, matching the disabled send button; clearing the Editable after
        // sending fires afterTextChanged, which disables the button again.
        final Editable textMessage = inputField.getText();

        if (TextUtils.isEmpty(textMessage)) {
            return;
        }

        // The repository sends the text and returns the message, which is appended to the list at
        // once.
        final Message.OutgoingMessage message = presenter.sendMessage(textMessage.toString(), reporter);
        adapter.addMessage(message);

        textMessage.clear();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(ResourceIds.universal_messages_dialog_title);
        builder.setIcon(Drawables.universal_ic_close_black_24dp);
        builder.setView(R.layout.universal_dialog_messages);
        final Dialog dialog = builder.create();
        // show() installs the dialog's content view, which setupDialog needs for its findViewById
        // lookups.
        dialog.show();
        setupDialog(dialog);

        return dialog;
    }

    public static void show(FragmentManager fm) {

        // When a fragment already carries the tag, the transaction stays empty, so repeated calls
        // never stack dialogs; commitAllowingStateLoss avoids an exception after the host has
        // saved its state.
        final FragmentTransaction fragmentTransaction = fm.beginTransaction();

        if (fm.findFragmentByTag(TAG) == null) {
            fragmentTransaction.add(new MessagesDialogFragment(), TAG);
        }

        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        rtcc.bus().unregister(this);

        // inputField is null when onCreateDialog never ran; empty text clears the stored tag
        // rather than saving an empty draft.
        final Editable textMessage = inputField != null ? inputField.getText() : null;
        presenter.setCallTag(!TextUtils.isEmpty(textMessage) ? textMessage.toString() : null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public boolean onMessageLongClick(Message message, MessageAdapter.MessageViewHolder vh) {
        // Copies the message text to the clipboard and confirms with a short toast; returning true
        // marks the long press as handled.
        final Context context = getActivity().getApplicationContext();
        AppUtils.copyToClipboard(context, message.getContent());
        Toast.makeText(context, ResourceIds.universal_messages_copied_to_clipboard, Toast.LENGTH_SHORT).show();
        return true;
    }

    @Override
    public void onMessageClick(Message message, MessageAdapter.MessageViewHolder vh) {
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        boolean handled = false;

        // Only the keyboard's Send action is consumed; any other action is left to default
        // handling.
        switch (actionId) {
            case EditorInfo.IME_ACTION_SEND:
                sendMessage();
                handled = true;
                break;
        }

        return handled;
    }

    @Override
    public void onFocusChange(final View v, boolean hasFocus) {
        if (hasFocus) {
            // Posted to the view's queue so that the keyboard is requested after this focus
            // callback returns.
            v.post(new Runnable() {
                @Override
                public void run() {
                    AndroidUtils.showKeyboard(v);
                }
            });
        }
    }

    /**
     * Delivered by the SDK bus; messages arriving while this dialog exists are marked read because
     * they are shown here.
     */
    @Subscribe
    public void onMessageReceivedEvent(Message.Incoming message) {
        message.setRead(true);
        adapter.addMessage(message);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Keeps the send button enabled only while the field holds text.
        sendButton.setEnabled(!TextUtils.isEmpty(s));
    }
}
