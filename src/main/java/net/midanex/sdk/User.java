package net.midanex.sdk;

import android.annotation.SuppressLint;
import android.os.Bundle;

import java.security.SecureRandom;

import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.camera.ParamPattern;
import net.midanex.sdk.event.presence.RegistrationEvent;
import net.midanex.sdk.labels.Preconditions;

/**
 * Base class of the users that can be attached to an {@link Rtcc} object.
 */

public abstract class User {

    public static final Logger LOG = Logger.getLogger(Logger.Category.USER);
    private final String appId;
    private final String userKey;
    /**
     * The user owns this bundle and it is never replaced. build fills it from the builder, and
     * callers may change it through getExtras.
     */
    private final Bundle extras = new Bundle();
    private final UserBridge bridge;
    private String sessionId;
    /**
     * This changes only through onRegistrationChanged and detach.
     */
    private RegistrationStatus status = RegistrationStatus.NOT_REGISTERED;
    private Rtcc rtcc;
    private boolean autoReconnect;
    private boolean autoRegister;
    private String displayName;


    /**
     * The values are stored as given; the pattern checks live in build.
     */
    User(UserBridge bridge, String appId, String userKey) {
        this.bridge = bridge;
        this.appId = appId;
        this.userKey = userKey;
    }

    /**
     * This method allows you to construct an {@link ExternalUser}.
     *
     * @param appId The application identifier ; see {@link User#getAppId()}
     * @param uid   The user unique identifier ; see {@link ExternalUser#getExternalUid()}
     * @return The builder to use to construct an {@link ExternalUser}.
     */
    public static ExternalUser.ExternalBuilder newExternalBuilder(String appId, String uid) {
        return new ExternalUser.ExternalBuilder(appId, uid);
    }

    /**
     * Returns 16 characters drawn from SYMBOLS and is the default suffix of every External and
     * SixDigits builder. The annotation silences the Android lint check raised on SecureRandom
     * use.
     */
    @SuppressLint("TrulyRandom")
    private static String randomString() {
        // There are 62 symbols: ten digits and 26 letters in each case. Sixteen picks give 62^16
        // possible suffixes, about 95 bits.
        final char[] SYMBOLS = "0123456789azertyuiopqsdfghjklmwxcvbnAZERTYUIOPQSDFGHJKLMWXCVBN".toCharArray();

        SecureRandom secureRandom = new SecureRandom();
        StringBuilder sb = new StringBuilder(16);
        for (int i = 0; i < 16; i++) {
            // nextInt(62) yields 0..61 with equal odds, so every symbol is equally likely and the
            // index always stays in range.
            char c = SYMBOLS[secureRandom.nextInt(SYMBOLS.length)];
            sb.append(c);
        }

        return sb.toString();
    }

    /**
     * This method allows you to construct an {@link InternalUser}.
     *
     * @param appId The application identifier ; see {@link User#getAppId()}
     * @param token The token to use for connecting to the server ; see {@link InternalUser#getToken()}.
     * @return The builder to use to construct an {@link InternalUser}.
     */
    public static InternalUser.InternalBuilder newInternalBuilder(String appId, String token) {
        return new InternalUser.InternalBuilder(appId, token);
    }

    /**
     * This method allows you to construct an {@link SixDigitsUser}.
     *
     * @param appId The application identifier ; see {@link User#getAppId()}
     * @param pin   The six digits user unique identifier ; see {@link SixDigitsUser#getPin()}.
     * @return The builder to use to construct an {@link SixDigitsUser}.
     */
    public static SixDigitsUser.SixDigitsBuilder newSixDigitsBuilder(String appId, String pin) {
        return new SixDigitsUser.SixDigitsBuilder(appId, pin);
    }

    /**
     * Checks a builder and creates the matching user. The checks run in a fixed order: appId, then
     * displayName, then the fields of the concrete builder. The first failure throws
     * IllegalArgumentException naming the pattern and the rejected value, and no user is created.
     * userKey is passed through unchecked.
     */
    @SuppressWarnings("unchecked")
    static <U extends User> U build(UserBuilder<U, ?> builder) throws IllegalArgumentException {
        User user;

        // A null builder fails here with a clear message rather than on the first getter.
        if (builder == null) throw new IllegalArgumentException("[user] must not be null");

        String appId = builder.getAppId();
        if (!ParamPattern.APP_ID.matches(appId))
            throw new IllegalArgumentException(String.format("[appid] must be [%s] but is [%s]", ParamPattern.APP_ID, appId));

        String displayName = builder.getDisplayName();
        if (!ParamPattern.DISPLAY_NAME.matches(displayName))
            throw new IllegalArgumentException(String.format("[displayName] must be [%s] but is [%s]", ParamPattern.DISPLAY_NAME, displayName));

        String userKey = builder.getUserKey();

        if (builder instanceof InternalUser.InternalBuilder) {
            InternalUser.InternalBuilder internalBuilder = (InternalUser.InternalBuilder) builder;

            String token = internalBuilder.getToken();
            if (!ParamPattern.TOKEN.matches(token))
                throw new IllegalArgumentException(String.format("[token] must be [%s] but is [%s]", ParamPattern.TOKEN, token));

            user = new InternalUser(UserBridge.DEFAULT, appId, userKey, token);
        } else if (builder instanceof ExternalUser.ExternalBuilder) {
            ExternalUser.ExternalBuilder externalBuilder = (ExternalUser.ExternalBuilder) builder;

            String uid = externalBuilder.getUid();
            if (!ParamPattern.UID.matches(uid))
                throw new IllegalArgumentException(String.format("[uid] must be [%s] but is [%s]", ParamPattern.UID, uid));

            String suffix = externalBuilder.getSuffix();
            if (!ParamPattern.SUFFIX.matches(suffix))
                throw new IllegalArgumentException(String.format("[suffix] must be [%s] but is [%s]", ParamPattern.SUFFIX, suffix));

            user = new ExternalUser(UserBridge.DEFAULT, appId, userKey, externalBuilder.getUid(), externalBuilder.getSuffix());
        } else if (builder instanceof SixDigitsUser.SixDigitsBuilder) {
            SixDigitsUser.SixDigitsBuilder sixDigitsBuilder = (SixDigitsUser.SixDigitsBuilder) builder;

            String pin = sixDigitsBuilder.getPin();
            if (!ParamPattern.PIN.matches(pin))
                throw new IllegalArgumentException(String.format("[pin] must be [%s] but is [%s]", ParamPattern.PIN, pin));

            String suffix = sixDigitsBuilder.getSuffix();
            if (!ParamPattern.SUFFIX.matches(suffix))
                throw new IllegalArgumentException(String.format("[suffix] must be [%s] but is [%s]", ParamPattern.SUFFIX, suffix));

            user = new SixDigitsUser(UserBridge.DEFAULT, appId, userKey, sixDigitsBuilder.getPin(), sixDigitsBuilder.getSuffix());
        } else {
            // Only instances of the three builder types above get past this point. Any other
            // UserBuilder subclass is rejected, after appId and displayName have already passed.
            throw new IllegalArgumentException(String.format("[%s] class is invalid for a user builder", builder.getClass().toString()));
        }

        // Fields shared by all user types are set after the subtype is constructed, so the subtype
        // constructors never see them.
        user.displayName = builder.getDisplayName();
        // putAll copies the builder's mappings into the user's own bundle. Keys added to the
        // builder afterwards do not reach this user.
        user.extras.putAll(builder.getExtras());
        user.autoRegister = builder.isAutoRegister();
        user.autoReconnect = builder.isAutoReconnect();
        // The cast holds because each concrete builder fixes U to the class built in its branch;
        // for example, InternalBuilder fixes it to InternalUser.
        return (U) user;
    }

    /**
     * This method returns the application identifier of the user.
     *
     * @return The application identifier
     */
    public String getAppId() {
        return appId;
    }

    /**
     * This method returns the display name of the user, null if not set.
     *
     * @return The display name.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * This method sets the display name for the person connected.
     *
     * @param displayName The display name of the user.
     */
    public void setDisplayName(String displayName) {
        LOG.debugFormat("displayName(%s)", displayName);
        // Unlike build, this logs an invalid name and ignores it. No exception is thrown and the
        // previous name is kept.
        if (!ParamPattern.DISPLAY_NAME.matches(displayName)) {
            LOG.errorFormat("[displayName] must be [%s] but is [%s]", ParamPattern.DISPLAY_NAME, displayName);
            return;
        }

        // The name is stored before syncing, so it is kept even when syncDisplayName skips because
        // the user is detached or the engine is not CONNECTED.
        this.displayName = displayName;
        syncDisplayName();
    }

    /**
     * This method returns the extras of the user.
     *
     * @return The extras
     */
    public Bundle getExtras() {
        return extras;
    }

    void onRegistrationChanged(int registrationType, int regiteredAccountsCount) {
        // 1 and 2 mean registered, 0 means not registered; other values keep the current status.
        switch (registrationType) {
            case 1:
            case 2:
                status = RegistrationStatus.REGISTERED;
                break;

            case 0:
                status = RegistrationStatus.NOT_REGISTERED;
                break;
        }

        // The event is posted even for an unknown type, carrying the unchanged status. A detached
        // user posts nothing.
        if (rtcc != null) rtcc.bus.post(new RegistrationEvent(status, regiteredAccountsCount));
    }

    /**
     * This method returns the user unique identifier in your system.
     *
     * @return The user key
     */
    public String getUserKey() {
        return userKey;
    }

    /**
     * This method returns the session unique identifier of your user.
     *
     * @return The session identifier.
     */
    public String getSessionId() {
        return sessionId;
    }

    void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * This method indicates if the user must be automatically reconnected to the server.
     *
     * @return {@code true} whether the user be automatically reconnected, {@code false} otherwise.
     */
    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    /**
     * status is left as is; only detach resets it.
     */
    void attach(Rtcc rtcc) {
        this.rtcc = rtcc;
    }

    /**
     * Resets status without posting a RegistrationEvent, because rtcc is cleared first.
     */
    void detach() {
        rtcc = null;
        status = RegistrationStatus.NOT_REGISTERED;
    }

    /**
     * This method return the {@link Rtcc} object this user is attached if so ; <i>null</i> otherwise.
     *
     * @return The {@link Rtcc} object this user is attached
     */
    public Rtcc getRtcc() {
        return rtcc;
    }

    /**
     * This method returns the sid of the user.
     *
     * @return The sid.
     */
    public String getSid() {
        // Read from the bridge on every call and never cached. The DEFAULT bridge passes no user
        // to the native call, so the value is the engine's current one and is not tied to this
        // instance.
        return bridge.getSid();
    }

    /**
     * This method return the status of the user.
     *
     * @return The user status
     */
    public RegistrationStatus getStatus() {
        return status;
    }

    /**
     * This method returns the uid of the user.
     *
     * @return The uid
     */
    public String getUid() {
        // This is the engine value, like getSid. It differs from getExternalUid, which returns the
        // uid given to the builder.
        return bridge.getUid();
    }

    void syncDisplayName() {
        // Both checks log and return, so the name stays local until a later call made while
        // attached and CONNECTED.
        if (!Preconditions.requireRtcc(LOG, rtcc)) return;
        if (!Preconditions.requireRtccStatus(LOG, rtcc, Rtcc.Status.CONNECTED)) return;

        // A null name is sent as an empty string.
        bridge.setDisplayName(displayName == null ? "" : displayName);
    }

    /**
     * This method indicates if the user must be automatically registered.
     *
     * @return {@code true} whether the user be automatically registered, {@code false} otherwise.
     */
    public boolean isAutoRegister() {
        return autoRegister;
    }

    /**
     * A user authenticated by an external uid and a suffix.
     *
     * @see {@link #getSuffix()}
     */
    public static class ExternalUser extends User {
        private final String uid;
        private final String suffix;

        public ExternalUser(UserBridge bridge, String appId, String userKey, String uid, String suffix) {
            super(bridge, appId, userKey);
            this.uid = uid;
            this.suffix = suffix;
        }

        /**
         * This method returns for a custom user, the uid identifier.
         *
         * @return Uid identifier
         */

        public String getExternalUid() {
            // Returns the uid given to the builder, not the one getUid reads from the engine.
            return uid;
        }

        @Override
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder("External{");
            stringBuilder.append("uid='");
            stringBuilder.append(uid);
            stringBuilder.append("', suffix='");
            stringBuilder.append(suffix);
            stringBuilder.append("'}");

            return stringBuilder.toString();
        }

        /**
         * This method returns for a custom user its suffix.
         *
         * @return The suffix
         */
        public String getSuffix() {
            return suffix;
        }

        /**
         * A builder for an external user.
         *
         */
        public static class ExternalBuilder extends UserBuilder<ExternalUser, ExternalBuilder> {
            protected final String uid;
            /**
             * Each builder gets its own random 16-character suffix at construction. setSuffix
             * overwrites it, and build checks whatever value is left against SUFFIX.
             */
            protected String suffix = User.randomString();

            public ExternalBuilder(String appId, String uid) {
                super(appId);
                this.uid = uid;
            }

            /**
             * This method returns the suffix of the external user.
             *
             * @return The suffix of the external user.
             */
            public final String getSuffix() {
                return suffix;
            }

            /**
             * The suffix of the user.
             *
             * If not provided, a random 16 characters suffix is used.
             *
             * @param suffix The suffix.
             * @return The builder.
             */
            public final ExternalBuilder setSuffix(String suffix) {
                // Not checked here; build checks it against SUFFIX.
                this.suffix = suffix;
                return this;
            }

            /**
             * This method returns the uid of the external user.
             *
             * @return The uid of the external user.
             */
            public final String getUid() {
                return uid;
            }

            @Override
            public String toString() {
                StringBuilder stringBuilder = new StringBuilder("Builder-External{");
                stringBuilder.append("appid='");
                stringBuilder.append(appId);
                stringBuilder.append("', uid='");
                stringBuilder.append(uid);
                stringBuilder.append("', suffix='");
                stringBuilder.append(suffix);
                stringBuilder.append("', displayName='");
                stringBuilder.append(displayName);
                stringBuilder.append("', extras=");
                stringBuilder.append(extras);
                stringBuilder.append("}");

                return stringBuilder.toString();
            }
        }
    }

    /**
     * An internal user.
     *
     * This class encapsulates a user that relies on a token to be authenticated.
     *
     */
    public static class InternalUser extends User {
        private final String token;

        public InternalUser(UserBridge bridge, String appId, String userKey, String token) {
            super(bridge, appId, userKey);
            this.token = token;
        }

        @Override
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder("Internal{");
            stringBuilder.append("token='");
            stringBuilder.append(token);
            stringBuilder.append("'}");

            return stringBuilder.toString();
        }

        /**
         * This method returns for a system user, the token.
         *
         * @return The token
         */
        public String getToken() {
            return token;
        }

        /**
         * A builder for an internal user.
         *
         */
        public static class InternalBuilder extends UserBuilder<InternalUser, InternalBuilder> {
            protected final String token;

            public InternalBuilder(String appId, String token) {
                super(appId);
                this.token = token;
            }

            /**
             * This method returns the token to authenticate the user.
             *
             * It represents the token pass in the builder.
             *
             * @return The token to authenticate the user.
             */
            public final String getToken() {
                return token;
            }

            @Override
            public String toString() {
                StringBuilder stringBuilder = new StringBuilder("Builder-Internal{");
                stringBuilder.append("appid='");
                stringBuilder.append(appId);
                stringBuilder.append("', token='");
                stringBuilder.append(token);
                stringBuilder.append("', displayName='");
                stringBuilder.append(displayName);
                stringBuilder.append("', extras=");
                stringBuilder.append(extras);
                stringBuilder.append("}");

                return stringBuilder.toString();
            }
        }
    }

    /**
     * Base builder of the users.
     *
     * @param <U> The type of user built
     * @param <B> The type of the builder
     */
    public abstract static class UserBuilder<U extends User, B extends UserBuilder<U, B>> {
        /**
         * Callers fill this bundle through getExtras; build copies its mappings into the new user.
         */
        protected final Bundle extras = new Bundle();
        protected final String appId;
        protected String displayName;
        /**
         * Both flags default to false when not set.
         */
        protected boolean autoReconnect;
        protected boolean autoRegister;
        /**
         * Optional and never checked; it stays null unless setUserKey is called.
         */
        protected String userKey;


        public UserBuilder(String appId) {
            this.appId = appId;
        }

        /**
         * This method returns the application identifier of the user.
         *
         * This value is mandatory.
         *
         * @return The application identifier of the user
         */
        public final String getAppId() {
            return appId;
        }

        /**
         * The displayname to use.
         *
         * @return The display name of the user.
         */
        public final String getDisplayName() {
            return displayName;
        }

        /**
         * The display name of the user. Text.
         *
         * @param displayName The displayname
         * @return The builder
         */
        @SuppressWarnings("unchecked")
        public final B setDisplayName(String displayName) {
            this.displayName = displayName;
            // The cast is correct when each subclass names itself as B, as ExternalBuilder,
            // InternalBuilder and SixDigitsBuilder do. This keeps chained calls typed to the
            // concrete builder.
            return (B) this;
        }

        /**
         * Optional user extras.
         *
         * @return The extras of the user
         */
        public final Bundle getExtras() {
            return extras;
        }

        /**
         * This method returns the user unique identifier in your system.
         *
         * @return The user unique identifier
         */
        public final String getUserKey() {
            return userKey;
        }

        /**
         * Sets the user unique identifier in your system.
         *
         * @param userKey The user unique identifier
         * @return The builder
         */
        @SuppressWarnings("unchecked")
        public final B setUserKey(String userKey) {
            this.userKey = userKey;
            return (B) this;
        }

        /**
         * Indicates if the user must be automatically reconnected to the server.
         *
         * @return The autoReconnect flag to true or false
         */
        public boolean isAutoReconnect() {
            return autoReconnect;
        }

        /**
         * Sets if the user must be automatically reconnected to the server.
         *
         * @param autoReconnect The autoReconnect flag to true or false
         * @return The builder
         */
        @SuppressWarnings("unchecked")
        public final B setAutoReconnect(boolean autoReconnect) {
            this.autoReconnect = autoReconnect;
            return (B) this;
        }

        /**
         * This method allows to customize the auto register property of a user.
         *
         * If not explicity set, the user is not automatically registered.
         *
         * @param autoRegister Indicates whether or not this user must automatically be registered to the cloud engine
         * @return The builder
         */
        @SuppressWarnings("unchecked")
        public final B setAutoRegister(boolean autoRegister) {
            this.autoRegister = autoRegister;
            return (B) this;
        }

        /**
         * This method returns whether this user is set to automatically registered.
         *
         * @return {@code true} is the user must be automatically registered, {@code false} otherwise.
         *
         * @see {@link #setAutoRegister(boolean)}

         */
        public boolean isAutoRegister() {
            return autoRegister;
        }
    }

    /**
     * This represents the status of a user.
     *
     */
    public enum RegistrationStatus {
        /**
         * User is registered to the cloud engine.
         */
        REGISTERED,
        /**
         * User is not registered to the cloud engine.
         */
        NOT_REGISTERED;
    }

    /**
     * A user identified by its six digits pin and a suffix.
     *
     * @see {@link #getSuffix()} and {@link SixDigitsBuilder#setSuffix(String)}
     */
    public static class SixDigitsUser extends User {
        private final String pin;
        private final String suffix;

        public SixDigitsUser(UserBridge bridge, String appId, String userKey, String pin, String suffix) {
            super(bridge, appId, userKey);
            this.pin = pin;
            this.suffix = suffix;
        }

        @Override
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder("SixDigits{");
            stringBuilder.append("pin='");
            stringBuilder.append(pin);
            stringBuilder.append("', suffix='");
            stringBuilder.append(suffix);
            stringBuilder.append("'}");

            return stringBuilder.toString();
        }

        /**
         * This method returns the pin of the user.
         *
         * @return The pin
         */
        public String getPin() {
            return pin;
        }

        /**
         * This method returns for a custom user its suffix.
         *
         * @return The suffix
         */
        public String getSuffix() {
            return suffix;
        }

        /**
         * A builder for a six digits user.
         *
         */
        public static class SixDigitsBuilder extends UserBuilder<SixDigitsUser, SixDigitsBuilder> {
            protected final String pin;
            /**
             * Same default as ExternalBuilder: a fresh random 16-character suffix for each
             * builder.
             */
            protected String suffix = User.randomString();

            public SixDigitsBuilder(String appId, String pin) {
                super(appId);
                this.pin = pin;
            }

            /**
             * This method returns the pin identifier.
             *
             * It represents the unique identifier of your user.
             *
             * @return The pin
             */
            public final String getPin() {
                return pin;
            }

            /**
             * This method returns the suffix of the six digits user.
             *
             * @return The suffix of the six digits user
             */
            public final String getSuffix() {
                return suffix;
            }

            /**
             * The suffix of the user.
             *
             * If not provided, a random 16 characters suffix is used.
             *
             * @param suffix the suffix
             * @return the builder
             */
            public final SixDigitsBuilder setSuffix(String suffix) {
                this.suffix = suffix;
                return this;
            }

            @Override
            public String toString() {
                StringBuilder stringBuilder = new StringBuilder("Builder-SixDigits{");
                stringBuilder.append("appid='");
                stringBuilder.append(appId);
                stringBuilder.append("', pin='");
                stringBuilder.append(pin);
                stringBuilder.append("', suffix='");
                stringBuilder.append(suffix);
                stringBuilder.append("', displayName='");
                stringBuilder.append(displayName);
                stringBuilder.append("', extras=");
                stringBuilder.append(extras);
                stringBuilder.append("}");

                return stringBuilder.toString();
            }
        }
    }

    interface UserBridge {

        /**
         * Every user created by build gets this bridge. Each method goes straight to a native call
         * that takes no user argument.
         */
        static UserBridge DEFAULT = new UserBridge() {
            @Override
            public void setDisplayName(String displayName) {
                Jni.nSetDisplayName(displayName);
            }

            @Override
            public String getSid() {
                return Jni.nGetSid();
            }

            @Override
            public String getUid() {
                return Jni.nGetUid();
            }
        };

        void setDisplayName(String displayName);

        String getSid();

        String getUid();
    }

}
