/*
 * Builds the JSON body that opens a session. The constructor gathers the usecase, product, device
 * class, current SDK user, queue name and room name, and serialize writes the fields under their
 * @Json keys.
 */
package com.lanmezo.universal.internal.model;

import android.content.Context;

import com.lanmezo.universal.internal.status.Scenario2;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.m.JsonMapper;
import com.squareup.moshi.Json;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;

public final class SessionRequest {

    /**
     * isMobile and clientMode are fixed constants, the same in every request.
     */
    @Json(name = "isMobile")
    private final boolean isMobile = true;

    @Json(name = "product")
    private final Integer product;

    @Json(name = "os")
    private final String os;

    @Json(name = "clientMode")
    private final String clientMode = "mobileApp";

    @Json(name = "usecase")
    private final String usecaseId;

    @Json(name = "displayname")
    private final String displayName;

    @Json(name = "ip")
    private final String ip;

    @Json(name = "sixDigits")
    private final String pincode;

    @Json(name = "caseAttendee")
    private final String caseReportId;

    public SessionRequest(Context context, CallContext callContext) {
        this.usecaseId = callContext.usecase.getId();

        Scenario2.Product settings = callContext.usecase.settings;
        // Product stays null when the usecase has no settings.
        this.product = (settings != null) ? settings.productId : null;


        // The smallest screen width picks the device class: 411 dp gives "aphone", while 600 dp or
        // more gives "apad".
        this.os = (context.getResources().getConfiguration().smallestScreenWidthDp < 600) ?
                "aphone" : "apad";

        // With no current user, both displayName and ip are null; ip carries the user's session
        // id.
        User user = Rtcc.instance().user();
        this.displayName = (user != null) ? user.getDisplayName() : null;
        this.ip = (user != null) ? user.getSessionId() : null;

        this.pincode = callContext.params.getQueueName();

        this.caseReportId = callContext.getRoomName();
    }

    public String serialize() {
        return JsonMapper.toJson(SessionRequest.class, this);
    }
}
