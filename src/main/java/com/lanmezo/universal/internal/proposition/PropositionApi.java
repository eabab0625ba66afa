package com.lanmezo.universal.internal.proposition;

import com.lanmezo.universal.api.TokenReference;

import f.b0;
import f.w;

import h.y.a;
import h.y.h_2;
import h.y.j;
import h.y.l;
import h.y.m;
import h.y.o;
import h.y.q;

/**
 * Both endpoints take the token in the X-Authorization header and the proposition id in the {id}
 * path segment.
 */
interface PropositionApi {

    @j
    @m("v1.7/external/propositions/{id}/signature")
    h.b<Void> uploadSignature(
            @h_2("X-Authorization") TokenReference token,
            @q("id") String id,
            @o w.b file
    );

    @l("v1.7/external/propositions/{id}")
    h.b<Void> updateState(
            @h_2("X-Authorization") TokenReference token,
            @q("id") String id,
            @a b0 body
    );
}
