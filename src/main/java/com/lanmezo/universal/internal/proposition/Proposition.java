/*
 * Holds a proposition record that is read from JSON and passed between Android components as a
 * Parcelable. fromJson parses it and attaches the usecase's Options as a template. The transient
 * fields (isAccepted, isDenied, template) are skipped by JSON and are also left out of
 * writeToParcel. After a parcel round trip the flags are therefore false and the template is null.
 * The state is parceled by enum ordinal, with -1 standing for null.
 */
package com.lanmezo.universal.internal.proposition;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.m.JsonMapper;
import com.lanmezo.universal.internal.model.Options;

import com.squareup.moshi.Json;

@Keep
public class Proposition implements Parcelable {

    @Json(name = "id")
    String id;

    @Json(name = "usecase_proposition")
    int parentId;

    @Json(name = "guest_uid")
    String guestUid;

    @Json(name = "regular_fields")
    KeyValuePair[] fields;

    @Json(name = "extra_fields")
    KeyValuePair[] extras;

    @Json(name = "state")
    State state;

    /**
     * These fields are neither JSON-mapped nor parceled, so they live only on the instance where
     * they were set.
     */
    transient boolean isAccepted, isDenied;

    /**
     * Set only by fromJson; it is null after default construction or after unparceling.
     */
    transient Options template;

    /**
     * Holds one name and value pair from the JSON; the two strings are parceled in a fixed order.
     */
    @Keep
    static class KeyValuePair implements Parcelable {
        @Json(name = "name")
        String key;
        @Json(name = "value")
        String value;

        public KeyValuePair() { }

        // PARCELABLE =================================================================================
        @Override
        public int describeContents() {return 0;}

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.key);
            dest.writeString(this.value);
        }

        /**
         * Reads key and then value, matching the order used in writeToParcel; changing one order
         * without the other would swap them.
         */
        protected KeyValuePair(Parcel in) {
            this.key = in.readString();
            this.value = in.readString();
        }

        public static final Parcelable.Creator<KeyValuePair> CREATOR = new Parcelable.Creator<KeyValuePair>() {
            @Override public KeyValuePair createFromParcel(Parcel source) {return new KeyValuePair(source);}
            @Override public KeyValuePair[] newArray(int size) {return new KeyValuePair[size];}
        };
    }

    public enum State {
        @Json(name = "created")
        CREATED,
        @Json(name = "accepted")
        ACCEPTED,
        @Json(name = "canceled")
        CANCELED,
        @Json(name = "deleted")
        DELETED;
    }

    public String id() {return id;}

    /**
     * Passing null matches a proposition whose state is null, which happens when JSON has no state
     * or a null ordinal was parceled.
     */
    public boolean is(State state) {return this.state == state;}

    public Proposition() {}

    // JSON =======================================================================================
    public static Proposition fromJson(String json, Usecase usecase) {
        if (usecase == null) {return null;}
        Options template = usecase.options;
        if (template == null) {return null;}
        Proposition item = JsonMapper.fromJson(Proposition.class, json);
        if (item != null) { item.template = template; }
        return item;
    }

    // PARCELABLE =================================================================================

    @Override
    public int describeContents() {return 0;}

    /**
     * The write order must match the Parcel constructor field by field. The state is written as
     * its ordinal, so the parceled value depends on the declaration order of State.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeInt(this.parentId);
        dest.writeString(this.guestUid);
        dest.writeTypedArray(this.fields, flags);
        dest.writeTypedArray(this.extras, flags);
        dest.writeInt(this.state == null ? -1 : this.state.ordinal());
    }

    protected Proposition(Parcel in) {
        this.id = in.readString();
        this.parentId = in.readInt();
        this.guestUid = in.readString();
        this.fields = in.createTypedArray(KeyValuePair.CREATOR);
        this.extras = in.createTypedArray(KeyValuePair.CREATOR);
        // -1 maps back to null; any other value indexes State.values(), for example 1 gives
        // ACCEPTED.
        int tmpState = in.readInt();
        this.state = tmpState == -1 ? null : State.values()[tmpState];
    }

    public static final Parcelable.Creator<Proposition> CREATOR = new Parcelable.Creator<Proposition>() {
        @Override public Proposition createFromParcel(Parcel source) {return new Proposition(source);}
        @Override public Proposition[] newArray(int size) {return new Proposition[size];}
    };
}
