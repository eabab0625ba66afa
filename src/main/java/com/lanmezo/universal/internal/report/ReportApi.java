package com.lanmezo.universal.internal.report;

import com.lanmezo.universal.api.BearerAuth;
import com.lanmezo.universal.api.TokenReference;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ReportApi {

    /**
     * Only creation returns a CaseReport. The updates need the report id and return no body.
     */
    @POST("v1.7/external/case-reports")
    Call<CaseReport> createCaseReport(@Header("X-Authorization") TokenReference reference,
                                      @Body CaseReport data);

    @PATCH("v1.7/external/case-reports/{id}")
    Call<Void> updateCaseReport(@Header("X-Authorization") TokenReference reference,
                                @Path("id") String id, @Body CaseReport data);

    /**
     * This uses the same path and header as updateCaseReport, but the body is a RequestBody instead
     * of a CaseReport. Updates through the user endpoint use a BearerAuth in a differently named
     * header.
     */
    @PATCH("v1.7/external/case-reports/{id}")
    Call<Void> updateCaseReportBody(@Header("X-Authorization") TokenReference reference,
                             @Path("id") String id,
                             @Body RequestBody data);

    /* User token endpoint. */
    @PATCH("v1.7/user/case-reports/{id}")
    Call<Void> updateUserCaseReport(@Header("X-Authorization-Token") BearerAuth reference,
                             @Path("id") String id,
                             @Body CaseReport data);

}
