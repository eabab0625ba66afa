/*
 * Keeps the chat history for a call, with one shared instance per Call held in a WeakHashMap. The
 * entry stays only while the Call key is otherwise reachable, and a null call gets a fresh
 * instance that is not shared. Incoming messages are stored and posted on the Rtcc event bus.
 * Outgoing messages are built, stored, serialized and sent over the messaging data channel, then
 * posted and reported.
 */
package com.lanmezo.universal.internal.messaging;

import android.text.TextUtils;

import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.model.MessageDto;
import com.lanmezo.universal.internal.report.ReportSender;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

public final class MessageRepository {

    private String callTag;

    /**
     * Weak keys mean the repository for a call can be collected once the Call itself is no longer
     * referenced elsewhere.
     */
    private static final WeakHashMap<Call, MessageRepository> INSTANCES_BY_CALL = new WeakHashMap<>();

    private List<Message> messages;

    private final Rtcc rtcc;

    private MessageRepository(Rtcc rtcc) {
        this.messages = new ArrayList<>(20);
        this.rtcc = rtcc;
    }

    /**
     * Synchronized so two threads asking for the same call cannot each create and register a
     * separate repository.
     */
    public static synchronized MessageRepository forCall(Rtcc rtcc, Call call) {
        if (call == null) {
            return new MessageRepository(rtcc);
        } else {
            MessageRepository messageRepository = INSTANCES_BY_CALL.get(call);
            if (messageRepository != null) {
                return messageRepository;
            } else {
                messageRepository = new MessageRepository(rtcc);
                INSTANCES_BY_CALL.put(call, messageRepository);
                return messageRepository;
            }
        }
    }

    /**
     * A snapshot copy, so callers can iterate or modify it without affecting the stored history.
     */
    public List<Message> getMessages() {
        return new ArrayList<>(messages);
    }

    public void addIncoming(Message.Incoming message) {
        messages.add(message);
        // Posts on the bus of Rtcc.instance() rather than the rtcc passed to forCall.
        Rtcc.instance().bus().post(message);
    }

    /**
     * The role is "guest" or "attendee"; any other role sends "". The sender is the display name
     * the user gave, else the login name.
     */
    public Message.OutgoingMessage sendMessage(String text, CallContext callContext) {
        String role = "";
        if (callContext.params.getRole() == CallContext.Role.GUEST) {
            role = "guest";
        } else if (callContext.params.getRole() == CallContext.Role.ATTENDEE) {
            role = "attendee";
        }

        Message.OutgoingMessage message;
        // The sender uid is the session id when there is one, otherwise the login name.
        final String displayName = callContext.params.getSessionId();
        if (displayName != null) {
            Message.MessageBuilder.OutgoingBuilder outgoingBuilder = Message.newOutgoingBuilder();
            outgoingBuilder.setContent(text);
            outgoingBuilder.setUid(displayName);
            outgoingBuilder.setRole(role);
            message = outgoingBuilder.build();
        } else {
            Message.MessageBuilder.OutgoingBuilder outgoingBuilder = Message.newOutgoingBuilder();
            outgoingBuilder.setContent(text);
            outgoingBuilder.setUid(callContext.getLoginName());
            outgoingBuilder.setRole(role);
            message = outgoingBuilder.build();
        }

        messages.add(message);
        String json = MessageDto.serialize(message);
        // The read flag records whether sending went through: an empty serialization skips the
        // send entirely and leaves the message unread, as does a send that returns false.
        message.setRead(!TextUtils.isEmpty(json) && DataChannelAction.MESSAGING.send(json));
        Rtcc rtcc = this.rtcc;
        if (rtcc != null) {
            rtcc.bus().post(message);
        }
        if (callContext != null) {
            ReportSender.sendMessageReport(callContext, message);
        }
        return message;
    }

    void setCallTag(String callTag) {
        this.callTag = callTag;
    }

    String getCallTag() {
        return this.callTag;
    }

}
