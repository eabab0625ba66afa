package com.lanmezo.universal.fcm.messages;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanmezo.universal.agent.Code;

import com.squareup.moshi.Json;

/**
 * The JSON representation of a Guest call invite sent by push notifications.
 */
public class GuestReady implements Parcelable {

    @Json(name = "pincode")
    private String pincode;

    @Json(name = "usecase")
    private int usecaseId;

    @Json(name = "guest-uid")
    private String guestUid;

    @Json(name = "rtcc-token")
    private String rtccToken;

    @Json(name = "case-report-id")
    private String caseReportId;

    public GuestReady() {
    }

    /**
     * @return The case report identifier of this invite.
     */
    public String getCaseReportId() {
        return caseReportId;
    }

    /**
     * Check if a local reference to an invite matches the one sent by push notifications,
     * based on the code as well as the usecase identifier.
     *
     * @param code A code to verify against the current invite.
     * @return true if the code string and usecase identifier is the identical to those
     * received from push notifications or false if the code is null or does not match.
     */
    public boolean matchesCode(Code code) {
        if (null == code) {
            return false;
        }
        // Requires pincode to be set. usecaseId is compared as decimal text, so 42 matches "42"
        // but not "042".
        return pincode.equals(code.getValue()) && String.valueOf(usecaseId).equals(code.getUsecaseId());
    }

    /**
     * Check if two invites sent by push notifications match,
     * based on the code as well as the usecase identifier.
     *
     * @param inviteFromPush Another invite received by push notification.
     * @return true if both invite parsed from push notification messages are identical and
     * false if the other object is null or they do not match.
     */
    public boolean matches(GuestReady inviteFromPush) {
        if (null == inviteFromPush) {
            return false;
        }
        // Only pincode and usecaseId count. guestUid, rtccToken and caseReportId are ignored.
        return pincode.equals(inviteFromPush.pincode) && usecaseId == inviteFromPush.usecaseId;
    }

    public String getGuestUid() {
        return guestUid;
    }

    public String getPincode() {
        return pincode;
    }

    /**
     * @return The RTCC token of this invite.
     */
    public String getRtccToken() {
        return rtccToken;
    }

    public int getUsecaseId() {
        return usecaseId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in GuestReady(Parcel). Reordering one side
        // shifts every field after it.
        dest.writeString(this.pincode);
        dest.writeInt(this.usecaseId);
        dest.writeString(this.guestUid);
        dest.writeString(this.rtccToken);
        dest.writeString(this.caseReportId);
    }

    protected GuestReady(Parcel in) {
        this.pincode = in.readString();
        this.usecaseId = in.readInt();
        this.guestUid = in.readString();
        this.rtccToken = in.readString();
        this.caseReportId = in.readString();
    }

    public static final Parcelable.Creator<GuestReady> CREATOR = new Parcelable.Creator<GuestReady>() {
        @Override
        public GuestReady createFromParcel(Parcel source) {
            return new GuestReady(source);
        }

        @Override
        public GuestReady[] newArray(int size) {
            return new GuestReady[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }
}
