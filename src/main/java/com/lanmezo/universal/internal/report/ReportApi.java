package com.lanmezo.universal.internal.report;

import com.lanmezo.universal.api.BearerAuth;
import com.lanmezo.universal.api.TokenReference;

import f.b0;

import h.y.h_2;
import h.y.l;
import h.y.m;
import h.y.q;

public interface ReportApi {

    /**
     * Only creation returns a CaseReport. The updates need the report id and return no body.
     */
    @m("v1.7/external/case-reports")
    h.b<CaseReport> createCaseReport(@h_2("X-Authorization") TokenReference reference,
                                     @h.y.a CaseReport data);

    @l("v1.7/external/case-reports/{id}")
    h.b<Void> updateCaseReport(@h_2("X-Authorization") TokenReference reference,
                               @q("id") String id, @h.y.a CaseReport data);

    /**
     * This uses the same path and header as updateCaseReport, but the body is a b0 instead of a
     * CaseReport. Updates through the user endpoint use a BearerAuth in a differently named
     * header.
     */
    @l("v1.7/external/case-reports/{id}")
    h.b<Void> updateCaseReportBody(@h_2("X-Authorization") TokenReference reference,
                             @q("id") String id,
                             @h.y.a b0 data);

    /* User token endpoint. */
    @l("v1.7/user/case-reports/{id}")
    h.b<Void> updateUserCaseReport(@h_2("X-Authorization-Token") BearerAuth reference,
                             @q("id") String id,
                             @h.y.a CaseReport data);

}
