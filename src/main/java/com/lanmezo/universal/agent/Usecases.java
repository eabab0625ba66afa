/*
 * Wraps a retrieved list of usecases so it is always read-only and never null.
 */
package com.lanmezo.universal.agent;

import java.util.Collections;
import java.util.List;

public class Usecases {

    private static final List<Usecase> EMPTY = Collections.emptyList();

    private final List<Usecase> usecases;

    /**
     * A null list becomes a shared empty list. Any other list is wrapped in an unmodifiable view,
     * so later changes made through the caller's list still show through.
     */
    Usecases(List<Usecase> retrieved) {
        if (retrieved == null) {
            retrieved = EMPTY;
        } else {
            retrieved = Collections.unmodifiableList(retrieved);
        }
        this.usecases = retrieved;
    }

    /**
     * Read-only; never null.
     */
    public List<Usecase> getUsecases() {
        return usecases;
    }

}
