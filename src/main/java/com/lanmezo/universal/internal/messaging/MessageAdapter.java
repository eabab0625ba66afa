/*
 * Shows the full conversation as a list that only grows: single messages or batches are appended
 * to the end with matching insert notifications. Each row is bound through MessageViewHolder,
 * which fills in the text and a local HH:mm time. Incoming and outgoing messages get different
 * alignment, background color and sender label. Clicks and long clicks on the text go to the
 * listeners set on the adapter, except while text is selected.
 */
package com.lanmezo.universal.internal.messaging;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmezo.universal.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {

    public interface MessageClickListener {

        void onMessageClick(Message message, MessageViewHolder messageViewHolder);

    }

    public interface MessageLongClickListener {

        boolean onMessageLongClick(Message message, MessageViewHolder messageViewHolder);

    }

    private MessageClickListener clickListener;

    private MessageLongClickListener longClickListener;

    /**
     * Kept in arrival order; nothing here sorts or removes entries.
     */
    private final List<Message> messages = new ArrayList<>();

    private Message getMessage(int position) {
        return messages.get(position);
    }

    /**
     * Appends and announces the new last position; with 4 messages the new one is inserted at 4.
     */
    void addMessage(Message message) {
        messages.add(message);
        notifyItemInserted(messages.size() -1);
    }

    @Override
    public void onViewRecycled(MessageViewHolder holder) {
        super.onViewRecycled(holder);
        // Clears the holder's listeners, text and message so a recycled view does not carry the
        // previous message.
        holder.reset();
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        Message item = messages.get(position);
        // The adapter's current listeners are passed on each bind, so a changed listener takes
        // effect only for rows bound afterwards.
        holder.bind(item, clickListener, longClickListener);
    }

    void setClickListener(MessageClickListener clickListener) {
        this.clickListener = clickListener;
    }

    void setLongClickListener(MessageLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * An empty batch returns before the list or notifyItemRangeInserted() is touched. Otherwise
     * the new items take positions oldCount to oldCount + count - 1; 5 existing plus 3 new fill
     * 5..7.
     */
    void addMessages(List<Message> messages) {
        if (messages.isEmpty()) {
            return;
        }
        int oldCount = this.messages.size();
        this.messages.addAll(messages);
        notifyItemRangeInserted(oldCount, messages.size());
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int layout) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(layout, parent, false);
        MessageViewHolder viewHolder = null;
        if (layout == MessageViewHolder.LAYOUT) {
            viewHolder = new MessageViewHolder(view);
        }
        // Null when the view type is not MessageViewHolder.LAYOUT.
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Non-null entries all use the single message layout, and its resource id doubles as the
        // view type; a null entry yields -1.
        if (getMessage(position) != null) {
            return MessageViewHolder.LAYOUT;
        } else {
            return -1;
        }
    }

    /**
     * Shows one conversation message with sender name, text and time, styled by whether it is
     * Incoming or OutgoingMessage.
     */
    static class MessageViewHolder extends RecyclerView.ViewHolder {

        static final int LAYOUT = R.layout.universal_item_message;

        private MessageClickListener clickListener;

        private MessageLongClickListener longClickListener;

        protected Message message;

        protected final TextView nameView;

        protected final TextView textView;

        protected final TextView timeView;

        protected final LinearLayout messageBox;

        /**
         * The click is forwarded only while a message is bound, the holder still has an adapter
         * position, and no text is selected.
         */
        private View.OnClickListener itemClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (message != null && clickListener != null) {
                    // Ignore clicks while text is being selected
                    if (getAdapterPosition() != -1 && textView.getSelectionStart() == -1 && textView.getSelectionEnd() == -1) {
                        clickListener.onMessageClick(message, MessageViewHolder.this);
                    }
                }
            }
        };

        private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (message != null && longClickListener != null) {
                    // Same guards as a click; when they block, false is returned so the press is
                    // not consumed.
                    if (getAdapterPosition() != -1 && textView.getSelectionStart() == -1 && textView.getSelectionEnd() == -1) {
                        return longClickListener.onMessageLongClick(message, MessageViewHolder.this);
                    }
                }
                return false;
            }
        };

        MessageViewHolder(View root) {
            super(root);
            messageBox = root.findViewById(R.id.message_box);
            nameView = root.findViewById(R.id.universal_name);
            textView = root.findViewById(R.id.universal_textview);
            timeView = root.findViewById(R.id.universal_time);

            textView.getCurrentTextColor();
        }

        /**
         * Formats the timestamp in milliseconds as a 24-hour HH:mm string; the zone set last, the
         * device default, is the one used. In a UTC default zone, 3600000 becomes "01:00".
         */
        private String formatTime(long timeStamp) {
            DateFormat hourDateFormat;
            hourDateFormat = new SimpleDateFormat("HH:mm");
            hourDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Calendar calendar = Calendar.getInstance();


            calendar.setTimeInMillis(timeStamp);

            TimeZone timeZone = TimeZone.getDefault();
            hourDateFormat.setTimeZone(timeZone);
            return hourDateFormat.format(calendar.getTime());
        }

        /**
         * Clears only the listeners bind installed, then the text and message.
         */
        void reset() {
            if (clickListener != null) {
                textView.setOnClickListener(null);
                clickListener = null;
            }
            if (longClickListener != null) {
                textView.setOnLongClickListener(null);
                longClickListener = null;
            }
            textView.setText(null);
            message = null;
        }

        protected void bind(Message message, MessageClickListener clickListener, MessageLongClickListener longClickListener) {
            this.message = message;
            textView.setText(message.getContent());
            if (clickListener != null) {
                textView.setOnClickListener(itemClickListener);
                this.clickListener = clickListener;
            }
            if (longClickListener != null) {
                textView.setOnLongClickListener(itemLongClickListener);
                this.longClickListener = longClickListener;
            }

            timeView.setText(formatTime(message.timestamp));
            // Set on every bind so a recycled view always gets the same text color.
            textView.setTextColor(Color.parseColor("#171717"));
            // Capitalizes only the first letter, so "guest" becomes "Guest". A null or empty role
            // gives "".
            String capitalizedString = TextUtils.isEmpty(message.role) ? "" : message.role.substring(0, 1).toUpperCase() + message.role.substring(1);
            if (message instanceof Message.Incoming) {
                // A null role or the literal string "null" shows only the capitalized role, which
                // for null is the empty string.
                if (message.role == null || message.role.equals("null")) {
                    nameView.setText(capitalizedString);
                } else if (message.role.equals("guest") || message.role.equals("host")) {
                    // Guest and host senders show their uid with the role, so uid "u1" with role
                    // "host" reads "u1 (Host)"; other roles show the uid alone.
                    nameView.setText(message.uid + " (" + capitalizedString + ")");
                } else {
                    nameView.setText(message.uid);
                }
                textView.setGravity(Gravity.START);
                messageBox.setBackgroundColor(Color.parseColor("#d9d9d9"));
            } else if (message instanceof Message.OutgoingMessage) {
                // Outgoing rows have no name and are end-aligned, so they sit opposite incoming
                // ones.
                nameView.setText(null);
                textView.setGravity(Gravity.END);
                messageBox.setBackgroundColor(Color.parseColor("#e5f2ff"));
            }
        }

    }

}
