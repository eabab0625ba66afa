package com.lanmezo.universal.ocr;

import com.lanmezo.universal.api.BearerAuth;
import com.lanmezo.universal.api.Timeouts;

import f.w;

import h.y.h_2;
import h.y.i;
import h.y.j;
import h.y.m;
import h.y.o;

import java.util.concurrent.TimeUnit;

/**
 * Auth travels in an X-Authorization-Hash header rather than Authorization, and the Void result
 * keeps no response body.
 */
interface OcrApi {
    @Timeouts(read = 20, write = 20, unit = TimeUnit.SECONDS)
    @i("Accept: application/vnd.api+json")
    @j
    @m("v2/ocr")
    h.b<Void> uploadOcr(@h_2("X-Authorization-Hash") BearerAuth authorization, @o w.b metadata, @o w.b file);
}
