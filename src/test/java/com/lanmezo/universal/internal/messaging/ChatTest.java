/*
 * Exercises chat inside an open call. Messages from the agent arrive through fromPeer and show in
 * the overlay with a row of quick actions. They leave the overlay when answered, timed out, swiped
 * away or moved into the messages dialog. The guest's replies are checked on the engine side
 * through peerGets, and the call's MessageRepository holds the whole list with its read state;
 * overlayWithOneMessage opens the call, so every test calls it first.
 */
package com.lanmezo.universal.internal.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.ui.CallCase;
import com.lanmezo.universal.m.CallContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import net.midanex.sdk.StubEngine;

/** Chat in the call: the overlay of incoming messages with its quick answers, and the dialog. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends CallCase {

    /**
     * Chat payloads received by the peer and not yet taken: peerGets collects the RTCCMSGCHAT ones
     * here and hands back the oldest, so several sends are read in order.
     */
    private final List<String> peerGot = new ArrayList<>();

    /** Waits until the agent has received, in the call, a chat message; returns it. */
    private String peerGets() {
        until("the peer to get a message", () -> {
            // Payloads that are not chat messages are skipped.
            for (byte[] payload : StubEngine.peerReceived()) {
                if (new String(payload).startsWith("RTCCMSGCHAT")) {
                    peerGot.add(new String(payload));
                }
            }
            return !peerGot.isEmpty();
        });
        // Removing only the first entry leaves any later message for the next call to peerGets.
        return peerGot.remove(0);
    }

    private RecyclerView overlayWithOneMessage(String text) {
        openCall();
        fromPeer("RTCCMSGCHAT{\"from\":\"Agent One\",\"msg\":\"" + text + "\",\"role\":\"host\"}");
        RecyclerView overlay = screen.findViewById(R.id.universal_overlay_messages);
        // Two children: the message itself and the row of quick actions under it.
        until("the message and the quick actions", () -> overlay.getChildCount() == 2);
        // Running the main looper for another 100 ms lets the overlay settle before the tests
        // touch it.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return overlay;
    }

    @Test
    public void incomingMessageShowsWithQuickActionsAndTheAnswerReachesThePeer() {
        RecyclerView overlay = overlayWithOneMessage("Can you see the meter?");
        assertEquals("Can you see the meter?",
                ((TextView) overlay.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());

        // The positive quick action sends Yes as the guest, with from guest01 and role guest.
        overlay.getChildAt(1).findViewById(R.id.universal_messages_quick_action_positive).performClick();
        assertEquals("RTCCMSGCHAT{\"from\":\"guest01\",\"msg\":\"Yes\",\"role\":\"guest\"}", peerGets());
        // Answering removes both the message and its action row from the overlay.
        until("the overlay empties", () -> overlay.getChildCount() == 0);
        // The provider keeps chat transcripts: the case report gets the text.
        String caseId = CallContext.current().getRoomName();
        // The case report of the call's room has to get a chat-message-sent entry that contains
        // the answer.
        until("the chat report", () -> {
            List<Map<String, Object>> history = backend.data().caseReportHistory(caseId);
            Map<String, Object> last = history.get(history.size() - 1);
            return "chat-message-sent".equals(last.get("state")) && last.toString().contains("Yes");
        });
    }

    @Test
    public void replyOpensTheDialogWhereTypedTextIsSentButEmptyInputIsNot() {
        RecyclerView overlay = overlayWithOneMessage("Can you read the meter?");
        overlay.getChildAt(1).findViewById(R.id.universal_messages_quick_action_reply).performClick();
        until("the dialog", () -> MessagesDialogFragment.isMessagesDialogShowing(screen.getSupportFragmentManager()));
        Dialog dialog = ((MessagesDialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("MessagesDialogFragment")).getDialog();
        RecyclerView list = dialog.findViewById(R.id.universal_messages_recyclerview);
        assertEquals(1, list.getAdapter().getItemCount());
        // Opening the dialog moves the message out of the overlay: the dialog lists it and the
        // overlay holds nothing.
        assertEquals(0, overlay.getAdapter().getItemCount());
        EditText input = dialog.findViewById(R.id.universal_messages_input);
        View send = dialog.findViewById(R.id.universal_messages_send);
        // Send starts disabled on empty input, and the keyboard send action on empty input adds
        // nothing, so the repository still holds only the incoming message.
        assertFalse(send.isEnabled());
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(1, MessageRepository.forCall(null, call).getMessages().size());

        input.setText("It reads 4521");
        send.performClick();
        assertEquals("RTCCMSGCHAT{\"from\":\"guest01\",\"msg\":\"It reads 4521\",\"role\":\"guest\"}", peerGets());
        // Sending clears the input and adds the sent message to the dialog list, which now has two
        // items.
        assertEquals("", input.getText().toString());
        assertEquals(2, list.getAdapter().getItemCount());
        // The answer (from a sender without a role) shows in the open dialog, read, and not over the video.
        fromPeer("RTCCMSGCHAT{\"from\":\"Agent One\",\"msg\":\"Thanks\"}");
        // Position 2 is the third message; a sender without a role shows an empty name, and with
        // the dialog open the message is marked read and kept off the overlay.
        until("the answer listed", () -> list.findViewHolderForAdapterPosition(2) != null);
        assertEquals("", ((TextView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.universal_name)).getText().toString());
        assertTrue(((Message.Incoming) MessageRepository.forCall(null, call).getMessages().get(2)).isRead());
        assertEquals(0, overlay.getAdapter().getItemCount());
    }

    @Test
    public void unansweredMessageLeavesTheOverlayAfterTheChatTimeout() {
        RecyclerView overlay = overlayWithOneMessage("Are you there?");
        // The guest's chat settings: 10 s.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals(2, overlay.getAdapter().getItemCount());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, overlay.getAdapter().getItemCount());
    }

    @Test
    public void swipedMessageLeavesTheOverlayRead() {
        RecyclerView overlay = overlayWithOneMessage("Please hold the phone closer to the meter");
        View item = overlay.getChildAt(0);
        // The swipe starts 1 px inside the item's left edge at its vertical middle, moves right 20
        // px every 10 ms for 200 px in all, then lifts at 110 ms.
        float x = item.getLeft() + 1;
        float y = item.getTop() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + i * 20, y, 0));
        }
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + 200, y, 0));
        // A second of looper time lets the swipe finish; the swiped message is then gone from the
        // overlay and marked read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, overlay.getAdapter().getItemCount());
        assertTrue(((Message.Incoming) MessageRepository.forCall(null, call).getMessages().get(0)).isRead());
    }
}
