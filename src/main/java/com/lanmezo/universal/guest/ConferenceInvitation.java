/*
 * Decodes a conference invitation response that holds the invitation and two side arrays,
 * conferences and members. Each getter finds the conference whose id equals the invitation's
 * conferenceId and then reads its fields. The host login is found by a second lookup of the
 * conference's host id in members.
 */
package com.lanmezo.universal.guest;

import android.text.TextUtils;

import com.squareup.moshi.Json;

public class ConferenceInvitation {

    private static class Member {
        @Json(name = "id")
        int id;

        @Json(name = "login")
        String login;
    }

    public static class Conference {

        @Json(name = "id")
        int id;

        @Json(name = "host")
        int hostId;

        /**
         * Only emptiness matters: isExpired treats any non-empty text here as expired, whatever it
         * says.
         */
        @Json(name = "expired")
        String expired;

        @Json(name = "mpi")
        String mpi;

        @Json(name = "case_id")
        String caseReportId;
    }

    private static class Invitation {

        @Json(name = "id")
        int id;

        @Json(name = "suffix")
        String suffix;

        @Json(name = "conference")
        int conferenceId;
    }

    @Json(name = "conferenceInvitation")
    private Invitation data;

    @Json(name = "conferences")
    private Conference[] conferences;

    @Json(name = "members")
    private Member[] members;

    public String getCaseReportId() {
        Conference conference = findConference();

        if (conference == null) {
            return null;
        } else {
            return conference.caseReportId;
        }
    }

    /**
     * Linear search through conferences. It returns null when the array is null or empty or when
     * no id matches, so the callers that depend on it return null or, for isExpired, true.
     */
    public Conference findConference() {
        int id = data.conferenceId;
        Conference[] conferences = this.conferences;
        if ((conferences == null) || (conferences.length == 0)) {
            return null;
        }
        for (Conference conference : conferences) {
            if (conference.id == id) {
                return conference;
            }
        }
        return null;
    }

    /**
     * An invitation without a matching conference counts as expired. For example, conferenceId 5
     * with conferences holding only id 3 gives true.
     */
    public boolean isExpired() {
        Conference conference = findConference();

        return (conference == null) || !TextUtils.isEmpty(conference.expired);
    }

    public String getMpi() {
        Conference conference = findConference();
        return conference != null ? conference.mpi : null;
    }

    public String getSuffix() {
        return data.suffix;
    }

    /**
     * Two steps: conference, then the member whose id equals hostId. It returns null when either
     * lookup misses.
     */
    public String getHostLogin() {
        Conference conference = findConference();

        if (conference == null) {
            return null;
        }

        int id = conference.hostId;

        for (Member member : members) {
            if (member.id == id) {
                return member.login;
            }
        }

        return null;
    }

}
