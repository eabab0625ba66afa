/*
 * Shows the unread incoming chat messages as a stack of overlay rows, oldest first, followed by
 * one optional quick-actions row when the chat config enables the quickbar. Messages enter one at
 * a time through addIncoming or in bulk through replaceMessages. They leave by swipe through
 * dismissIncoming, or all at once through dismissAllIncoming, which a main-thread timer also
 * triggers. Each change sends fine-grained RecyclerView notifications for the message rows, then
 * calls updateOverlay so the trailing row appears or disappears in step. Message positions are
 * list indices plus getBaseOffset(), and the quick-actions row sits right after the last message.
 */
package com.lanmezo.universal.internal.messaging;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmezo.universal.R;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.m.CallContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class IncomingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OverlayClickListener {

        void onOverlayClick(Message.Incoming message, OverlayViewHolder messageViewHolder);

    }

    public interface OverlayLongClickListener {

        boolean onOverlayLongClick(Message.Incoming message, OverlayViewHolder messageViewHolder);

    }

    public interface QuickActionListener {

        void onReply();

        void onPositive();

        void onNegative();

    }

    /**
     * Kept sorted by ORDER_BY_TIME after every insert, so each list index equals the message's
     * adapter position.
     */
    private final List<Message.Incoming> incomingMessages = new ArrayList<>();

    private OverlayClickListener overlayClickListener;

    private OverlayLongClickListener overlayLongClickListener;

    private QuickActionListener quickActionListener;

    /**
     * Fixed at construction, so the quick-actions row exists only while this is true and at least
     * one message is listed.
     */
    private final boolean overlayEnabled;

    /**
     * Zero when there is no chat config or the configured timeout is 0; scheduleAutoDismiss then
     * posts nothing and messages stay until dismissed.
     */
    private final long dismissDelayMillis;

    /**
     * Bound to the main looper, so autoDismissTask runs on the UI thread, where adapter
     * notifications are allowed.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable autoDismissTask = new Runnable() {

        @Override
        public void run() {
            dismissAllIncoming();
        }

    };

    /**
     * Ascending by timestamp, comparing explicitly instead of subtracting so large values cannot
     * overflow; Collections.sort is stable, so equal timestamps keep arrival order.
     */
    private static final Comparator<? super Message.Incoming> ORDER_BY_TIME = new Comparator<Message.Incoming>() {

        @Override
        public int compare(Message.Incoming o1, Message.Incoming o2) {
            final long t1 = o1.getTimestamp();
            final long t2 = o2.getTimestamp();
            return t1 < t2 ? -1 : t1 == t2 ? 0 : 1;
        }

    };

    /**
     * Overlay settings come from the participant's chat config; a timeout of 5 seconds becomes
     * 5000 ms here.
     */
    public IncomingAdapter(CallContext callContext) {
        Usecase.ParticipantConfig participant = callContext.usecase.getParticipant(callContext.params);
        Usecase.ChatConfig chat = participant != null ? participant.getChat() : null;
        if (chat != null) {
            overlayEnabled = chat.isQuickbar();
            dismissDelayMillis = TimeUnit.SECONDS.toMillis(chat.getMessageOverlayTimeout());
        } else {
            overlayEnabled = false;
            dismissDelayMillis = 0L;
        }
    }

    /**
     * Returns null for the quick-actions position or beyond, instead of throwing from the list.
     */
    private Message.Incoming getIncoming(int position) {
        return isIncomingPosition(position) ? incomingMessages.get(position) : null;
    }

    // Incoming messages start at the first adapter position
    private int getBaseOffset() {
        return 0;
    }

    // Notifies the quick actions row that follows the incoming messages
    private void updateOverlay(boolean previouslyHadOverlay) {
        // Compares the overlay state before and after a change; when the last message goes away
        // with the overlay on, getOverlayPosition() is already 0, so row 0 is removed.
        if (!previouslyHadOverlay && hasOverlay()) {
            notifyItemInserted(getOverlayPosition());
        } else if (previouslyHadOverlay && !hasOverlay()) {
            notifyItemRemoved(getOverlayPosition());
        } else if (previouslyHadOverlay != hasOverlay()) {
            notifyItemChanged(getOverlayPosition());
        }
    }

    private boolean isOverlayAt(int position) {
        return hasOverlay() && position == getOverlayPosition();
    }

    private boolean isIncomingPosition(int position) {
        return position < incomingMessages.size();
    }

    private int getOverlayPosition() {
        return getBaseOffset() + incomingMessages.size();
    }

    private boolean hasOverlay() {
        return overlayEnabled && !incomingMessages.isEmpty();
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Both holder types are cleared of their listeners and bound state so a reused view cannot
        // call back into a stale message or listener.
        if (holder instanceof OverlayViewHolder) {
            ((OverlayViewHolder) holder).reset();
        } else if (holder instanceof QuickActionsViewHolder) {
            ((QuickActionsViewHolder) holder).reset();
        }
    }

    public void cancelAutoDismiss() {
        handler.removeCallbacks(autoDismissTask);
    }

    /**
     * The message is sorted into place rather than appended; with timestamps [1, 3] and a new 2,
     * it lands at index 1 and that position is announced. The overlay update and timer restart
     * follow, so every arrival resets the countdown.
     */
    public void addIncoming(Message.Incoming message) {
        boolean previouslyHadOverlay = hasOverlay();
        incomingMessages.add(message);
        Collections.sort(incomingMessages, ORDER_BY_TIME);
        int index = getBaseOffset() + incomingMessages.indexOf(message);
        notifyItemInserted(index);
        updateOverlay(previouslyHadOverlay);
        scheduleAutoDismiss();
    }

    /**
     * With index -1 or no bound message, notifyDataSetChanged() is called and nothing is marked
     * read.
     */
    void dismissIncoming(OverlayViewHolder overlayViewHolder) {
        // The adapter position is -1 when the holder is no longer attached to a valid adapter
        // position, so there is no reliable index to remove.
        int index = overlayViewHolder.getAdapterPosition();
        Message.Incoming message = overlayViewHolder.message;
        if (index == -1 || message == null) {
            notifyDataSetChanged();
            return;
        }
        // Marked read before the removal checks, so the message counts as read even when the list
        // falls back to notifyDataSetChanged().
        message.setRead(true);
        boolean previouslyHadOverlay = hasOverlay();
        // Removal needs both a message position and the message still being listed; otherwise
        // notifyDataSetChanged() is called.
        if (isIncomingPosition(index) && incomingMessages.contains(message)) {
            incomingMessages.remove(message);
            // Using the holder's position directly is valid because getBaseOffset() is 0; a
            // non-zero offset would need subtracting before isIncomingPosition.
            notifyItemRemoved(index);
            updateOverlay(previouslyHadOverlay);
        } else {
            notifyDataSetChanged();
        }
    }

    public void setOverlayClickListener(OverlayClickListener overlayClickListener) {
        this.overlayClickListener = overlayClickListener;
    }

    public void setOverlayLongClickListener(OverlayLongClickListener overlayLongClickListener) {
        this.overlayLongClickListener = overlayLongClickListener;
    }

    public void setQuickActionListener(QuickActionListener quickActionListener) {
        this.quickActionListener = quickActionListener;
    }

    /**
     * Rebuilds from a full history, keeping only unread Incoming messages; read ones and outgoing
     * messages are dropped. An empty input clears the list and returns without touching the timer.
     */
    public void replaceMessages(List<Message> messages) {
        this.incomingMessages.clear();
        if (messages.isEmpty()) {
            notifyDataSetChanged();
            return;
        }
        for (Message message : messages) {
            if (message instanceof Message.Incoming) {
                Message.Incoming incoming = (Message.Incoming) message;
                if (!incoming.isRead()) {
                    this.incomingMessages.add(incoming);
                }
            }
        }
        Collections.sort(incomingMessages, ORDER_BY_TIME);
        notifyDataSetChanged();
        // Restarts the timer; if no unread messages survived the filter, this only cancels any
        // pending task.
        scheduleAutoDismiss();
    }

    public boolean isIncomingEmpty() {
        return this.incomingMessages.isEmpty();
    }

    /**
     * Marks every listed message read, then removes them as one range; with 3 messages this is
     * notifyItemRangeRemoved(0, 3), followed by removal of the quick-actions row.
     */
    public void dismissAllIncoming() {
        if (incomingMessages.isEmpty()) {
            return;
        }
        boolean previouslyHadOverlay = hasOverlay();
        int baseOffset = getBaseOffset();
        int size = incomingMessages.size();
        for (Message.Incoming message : incomingMessages) {
            message.setRead(true);
        }
        this.incomingMessages.clear();
        notifyItemRangeRemoved(baseOffset, size);
        updateOverlay(previouslyHadOverlay);
        // The timer is cancelled because nothing is left for it to dismiss.
        cancelAutoDismiss();

    }

    /**
     * Cancelling first keeps at most one pending auto-dismiss, so each call restarts the full
     * delay instead of stacking tasks.
     */
    public void scheduleAutoDismiss() {
        cancelAutoDismiss();
        if (incomingMessages.isEmpty()) {
            return;
        }
        if (dismissDelayMillis > 0) {
            handler.postDelayed(autoDismissTask, dismissDelayMillis);
        }
    }

    @Override
    public int getItemCount() {
        // With 2 messages and overlayEnabled this is 3, and position 2 is the quick-actions row.
        return incomingMessages.size() + (hasOverlay() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (isIncomingPosition(position)) {
            // The layout resource id doubles as the view type, so onCreateViewHolder can inflate
            // it directly.
            return OverlayViewHolder.LAYOUT;
        } else if (isOverlayAt(position)) {
            return QuickActionsViewHolder.LAYOUT;
        } else {
            // Any position past the last row is rejected.
            throw new IllegalStateException();
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof OverlayViewHolder) {
            ((OverlayViewHolder) holder).bind(
                    getIncoming(position),
                    overlayClickListener,
                    overlayLongClickListener
            );
        } else if (holder instanceof QuickActionsViewHolder) {
            ((QuickActionsViewHolder) holder).bind(hasOverlay(), quickActionListener);
        } else {
            throw new IllegalStateException();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int layout) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(layout, parent, false);
        RecyclerView.ViewHolder viewHolder = null;
        if (layout == OverlayViewHolder.LAYOUT) {
            viewHolder = new OverlayViewHolder(view);
        } else if (layout == QuickActionsViewHolder.LAYOUT) {
            viewHolder = new QuickActionsViewHolder(view);
        }
        // Null when the view type matches neither layout.
        return viewHolder;
    }

    /**
     * Holds one incoming message row and forwards clicks and long clicks on its text to the
     * adapter's listeners.
     */
    public static class OverlayViewHolder extends RecyclerView.ViewHolder {

        private static final int LAYOUT = R.layout.universal_item_message_overlay;

        private OverlayClickListener overlayClickListener;

        private OverlayLongClickListener overlayLongClickListener;

        /**
         * Looked up as android.R.id.text1 in the overlay layout; it is both the displayed text and
         * the click target.
         */
        TextView textView;

        protected Message.Incoming message;

        private View.OnClickListener itemClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (message != null && overlayClickListener != null) {
                    // Ignore clicks while text is being selected
                    if (getAdapterPosition() != -1 && textView.getSelectionStart() == -1 && textView.getSelectionEnd() == -1) {
                        overlayClickListener.onOverlayClick(message, OverlayViewHolder.this);
                    }
                }
            }
        };

        private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (message != null && overlayLongClickListener != null) {
                    // Same guards as a click; when they block, false is returned so the long press
                    // is not treated as consumed.
                    if (getAdapterPosition() != -1 && textView.getSelectionStart() == -1 && textView.getSelectionEnd() == -1) {
                        return overlayLongClickListener.onOverlayLongClick(message, OverlayViewHolder.this);
                    }
                }
                return false;
            }
        };

        OverlayViewHolder(View root) {
            super(root);
            textView = root.findViewById(android.R.id.text1);
        }


        /**
         * Undoes only what bind set: a listener field is non-null only when bind installed the
         * matching view listener.
         */
        void reset() {
            if (overlayClickListener != null) {
                textView.setOnClickListener(null);
                overlayClickListener = null;
            }
            if (overlayLongClickListener != null) {
                textView.setOnLongClickListener(null);
                overlayLongClickListener = null;
            }
            textView.setText(null);
            message = null;
        }

        /**
         * Listeners are installed only when non-null; a null listener leaves the text view without
         * one.
         */
        void bind(Message.Incoming message, OverlayClickListener clickListener, OverlayLongClickListener longClickListener) {
            this.message = message;
            textView.setText(message.getContent());
            if (clickListener != null) {
                textView.setOnClickListener(itemClickListener);
                this.overlayClickListener = clickListener;
            }
            if (longClickListener != null) {
                textView.setOnLongClickListener(itemLongClickListener);
                this.overlayLongClickListener = longClickListener;
            }
        }

    }

    /**
     * Holds the trailing row of positive, negative and reply buttons, each forwarding to one
     * QuickActionListener method.
     */
    static class QuickActionsViewHolder extends RecyclerView.ViewHolder {

        private static final int LAYOUT = R.layout.universal_item_message_overlay_quick_actions;

        private QuickActionListener quickActionListener;

        private View.OnClickListener negativeClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (quickActionListener != null) {
                    quickActionListener.onNegative();
                }
            }
        };

        private View.OnClickListener positiveClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (quickActionListener != null) {
                    quickActionListener.onPositive();
                }
            }
        };

        private View.OnClickListener replyClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (quickActionListener != null) {
                    quickActionListener.onReply();
                }
            }
        };

        private final View positiveButton;

        private final View negativeButton;

        private final View replyButton;

        private final View rootView;

        QuickActionsViewHolder(View root) {
            super(root);
            rootView = root;
            positiveButton = root.findViewById(R.id.universal_messages_quick_action_positive);
            negativeButton = root.findViewById(R.id.universal_messages_quick_action_negative);
            replyButton = root.findViewById(R.id.universal_messages_quick_action_reply);
        }


        /**
         * Detaches all three buttons together, because bind always attaches them as a set with a
         * non-null listener.
         */
        void reset() {
            if (quickActionListener != null) {
                positiveButton.setOnClickListener(null);
                negativeButton.setOnClickListener(null);
                replyButton.setOnClickListener(null);
                quickActionListener = null;
            }
        }

        void bind(boolean enabled, QuickActionListener listener) {
            if (listener != null) {
                positiveButton.setOnClickListener(positiveClickListener);
                negativeButton.setOnClickListener(negativeClickListener);
                replyButton.setOnClickListener(replyClickListener);
                this.quickActionListener = listener;
            }
            // Visibility is applied even when no listener is given, so the row's shown state
            // follows the adapter.
            rootView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }

    }

}
