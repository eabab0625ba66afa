package com.lanmezo.universal.media.offline;

import f.d0;
import f.w;

import h.y.h_2;
import h.y.i;
import h.y.j;
import h.y.m;
import h.y.o;
import h.y.v;

/**
 * Offline media requests API.
 */

public interface OfflineMediaApi {
    /**
     * Both headers use the JSON:API media type; the body is a SessionRequest whose content sits
     * under "data".
     */
    @i({
            "Accept: application/vnd.api+json",
            "Content-Type: application/vnd.api+json; charset=UTF-8"
    })
    @m("v3/offlineMediaSessions")
    h.b<d0> createSession(@h_2("Authorization") String authorization, @h.y.a SessionRequest requestBody);

    /**
     * Takes a full upload URL on each call rather than a relative path, plus separate metadata and
     * file parts.
     */
    @j
    @m
    h.b<d0> uploadMedia(@v String url, @h_2("Authorization") String authorization, @o w.b metadata, @o w.b file);
}
