package com.lanmezo.universal.media;

import com.lanmezo.universal.api.BearerAuth;

/**
 * Both upload calls post the same UploadRequest2 and differ only in credential header. The same
 * holds for the group calls with UploadRequest.
 */
interface UploadApi {

    /**
     * vnd.api+json is the JSON:API media type that the request body follows.
     */
    @h.y.i({"Accept: application/vnd.api+json", "Content-Type: application/vnd.api+json; charset=UTF-8"})
    @h.y.m("v2/upload-pictures")
    h.b<Void> uploadPictureWithHash(@h.y.h_2("X-Authorization-Hash") BearerAuth hashAuth, @h.y.a UploadRequest2 request);

    @h.y.i({"Accept: application/vnd.api+json", "Content-Type: application/vnd.api+json; charset=UTF-8"})
    @h.y.m("v2/upload-pictures")
    h.b<Void> uploadPictureWithToken(@h.y.h_2("X-Authorization-Token") String token, @h.y.a UploadRequest2 request);

    @h.y.i({"Accept: application/vnd.api+json", "Content-Type: application/vnd.api+json; charset=UTF-8"})
    @h.y.m("v2/upload-picture-groups")
    h.b<GroupResponse.Data> createGroupWithHash(@h.y.h_2("X-Authorization-Hash") BearerAuth hashAuth, @h.y.a UploadRequest request);

    @h.y.i({"Accept: application/vnd.api+json", "Content-Type: application/vnd.api+json; charset=UTF-8"})
    @h.y.m("v2/upload-picture-groups")
    h.b<GroupResponse.Data> createGroupWithToken(@h.y.h_2("X-Authorization-Token") String token, @h.y.a UploadRequest request);
}
