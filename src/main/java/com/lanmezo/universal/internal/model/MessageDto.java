/*
 * Converts chat messages to and from JSON with the keys "from", "msg" and "role". Incoming JSON is
 * mapped into this object, then copied into a Message.Incoming through its builder.
 */
package com.lanmezo.universal.internal.model;

import com.lanmezo.universal.internal.messaging.Message;
import com.lanmezo.universal.m.JsonMapper;
import com.squareup.moshi.Json;

public final class MessageDto {

    @Json(name = "from")
    private final String uid;

    @Json(name = "msg")
    private final String content;

    @Json(name = "role")
    private final String role;

    /**
     * Takes content before uid, unlike the field order, so callers must pass arguments in this
     * order.
     */
    public MessageDto(String content, String uid, String role) {
        this.content = content;
        this.uid = uid;
        this.role = role;
    }

    /**
     * Returns null for null input or when JsonMapper yields no object.
     */
    public static Message.Incoming parseIncoming(String content) {
        if(content == null) return null;
        MessageDto dto = JsonMapper.fromJson(MessageDto.class, content);
        if(dto == null) return null;

        Message.MessageBuilder.IncomingBuilder builder = Message.newIncomingBuilder();
        builder.setUid(dto.uid);
        builder.setContent(dto.content);
        builder.setRole(dto.role);

        return builder.build();
    }

    public static String serialize(Message.OutgoingMessage message) {
        MessageDto dto = new MessageDto(message.getContent(), message.getUid(), message.getRole());
        return JsonMapper.toJson(MessageDto.class, dto);
    }
}
