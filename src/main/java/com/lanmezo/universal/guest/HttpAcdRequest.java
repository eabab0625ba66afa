/*
 * Immutable holder for one ACD request: its id, optional URL, estimated time and status. The raw
 * status text is mapped to a Status constant once, in the constructor. isActive groups the
 * constants into still-pending and finished, and cancelRequest in GuestManager reads the id and
 * URL.
 */
package com.lanmezo.universal.guest;

public class HttpAcdRequest {

    public enum Status {
        UNKNOWN(""),
        ATTENDEE_REQUEST("attendee_request"),
        SERVICE_CLOSED("service_closed"),
        SERVICE_UNAVAILABLE("service_unavailable"),
        AGENT_UNAVAILABLE("agent_unavailable"),
        WAITING_TIME("waiting_time");

        private final String value;

        Status(String value) {
            this.value = value;
        }

        /**
         * Exact, case-sensitive match on the wire value. null, unrecognised text and "" all give
         * UNKNOWN; for example, "Waiting_time" gives UNKNOWN.
         */
        public static Status fromValue(String value) {
            for (Status status : Status.values()) {
                if (status.value.equals(value)) {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * The original text is kept so toString shows values that fromValue could not map.
     */
    private final String rawStatus;
    private final Status status;
    private final String id;
    private final String url;
    private final int estimatedTime;

    public HttpAcdRequest(String id, String url, int estimatedTime, String status) {
        this.id = id;
        this.url = url;
        this.estimatedTime = estimatedTime;
        this.rawStatus = status;
        this.status = Status.fromValue(status);
    }

    public int getEstimatedTime() {
        return this.estimatedTime;
    }

    public String getId() {
        return this.id;
    }

    /**
     * UNKNOWN counts as active together with ATTENDEE_REQUEST and WAITING_TIME. Only
     * SERVICE_CLOSED, SERVICE_UNAVAILABLE and AGENT_UNAVAILABLE return false.
     */
    public boolean isActive() {
        switch (this.status) {
            case ATTENDEE_REQUEST:
            case WAITING_TIME:
            case UNKNOWN:
                return true;
            default:
                return false;
        }
    }

    public String getUrl() {
        return url;
    }

    public Status getStatus() {
        return this.status;
    }

    @Override
    public String toString() {
        return "HttpAcdRequest{" +
                "id='" + id + '\'' +
                ", estimatedTime=" + estimatedTime +
                ", rawStatus='" + rawStatus + '\'' +
                ", status=" + status +
                '}';
    }

}
