/*
 * Holds an immutable text message of one of two concrete kinds, incoming and outgoing, created
 * only through fluent builders. Because the constructor is private, only nested classes can extend
 * the class, and each builder's build calls its subclass's private constructor. The subclass
 * builders override the shared setters to return their own type, so a chain such as
 * setUid(...).setContent(...).setRole(...).build() keeps the subclass type.
 */
package com.lanmezo.universal.internal.messaging;

/**
 * Represents a text message.
 */
public abstract class Message {

    public static Message.MessageBuilder.IncomingBuilder newIncomingBuilder() {
        return new MessageBuilder.IncomingBuilder();
    }

    public static Message.MessageBuilder.OutgoingBuilder newOutgoingBuilder() {
        return new MessageBuilder.OutgoingBuilder();
    }

    protected final String content;
    protected final long timestamp;
    protected final String role;
    protected final String uid;

    public String getContent() {
        return content;
    }

    public String getRole() {
        return role;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Reachable only from the nested subclasses; all four fields are fixed here.
     */
    private Message(long timestamp, String uid, String content, String role) {
        this.timestamp = timestamp;
        this.uid = uid;
        this.content = content;
        this.role = role;
    }

    /**
     * Shared builder state; role is set only through the subclass builders, so a message built
     * without setRole has a null role.
     */
    public static abstract class MessageBuilder {

        protected String uid;
        protected String content;
        protected String role;
        /**
         * Captured when the builder is created, not at build, and never changed, so several
         * messages built from one builder share the same timestamp.
         */
        protected long timestamp = System.currentTimeMillis();

        public MessageBuilder setUid(String uid) {
            this.uid = uid;
            return this;
        }

        public MessageBuilder setContent(String content) {
            this.content = content;
            return this;
        }

        public static final class IncomingBuilder extends Message.MessageBuilder {

            /**
             * There is no setter, so every Incoming built here starts unread.
             */
            private boolean read = false;

            /**
             * Overrides narrow the return type so that chained calls keep access to setRole and
             * build.
             */
            @Override
            public IncomingBuilder setUid(String uid) {
                super.setUid(uid);
                return this;
            }

            @Override
            public IncomingBuilder setContent(String content) {
                super.setContent(content);
                return this;
            }

            public IncomingBuilder setRole(String role) {
                this.role = role;
                return this;
            }

            public Incoming build() {
                final Incoming message = new Incoming(timestamp, uid, content, role);
                message.setRead(read);
                return message;
            }
        }

        public static final class OutgoingBuilder extends Message.MessageBuilder {

            private boolean read;

            @Override
            public OutgoingBuilder setUid(String uid) {
                super.setUid(uid);
                return this;
            }

            @Override
            public OutgoingBuilder setContent(String content) {
                super.setContent(content);
                return this;
            }

            public OutgoingBuilder setRole(String role) {
                this.role = role;
                return this;
            }

            public OutgoingMessage build() {
                final OutgoingMessage message = new OutgoingMessage(timestamp, uid, content, role);
                message.read = read;
                return message;
            }
        }
    }

    public static final class OutgoingMessage extends Message {

        private boolean read;

        public void setRead(boolean read) {

        }

        private OutgoingMessage(long timestamp, String uid, String content, String role) {
            super(timestamp, uid, content, role);
        }
    }

    public static final class Incoming extends Message {

        private boolean read = false;

        /**
         * Unlike the other fields, this one is mutable; the messaging dialog sets it to true for
         * messages received while it exists.
         */
        public void setRead(boolean read) {
            this.read = read;
        }

        public boolean isRead() {
            return read;
        }

        @Override
        public String toString() {
            return "Incoming{" +
                    "timestamp=" + timestamp +
                    ", role=" + role + "'" +
                    ", content='" + content + '\'' +
                    ", uid='" + uid + '\'' +
                    ", read=" + read +
                    '}';
        }

        private Incoming(long timestamp, String uid, String content, String role) {
            super(timestamp, uid, content, role);
        }
    }
}
