/*
 * Holds one presence request: the constructor copies a map of user id to presence value into its
 * own HashMap and keeps a roster flag, and toString prints both, with formatValues rendering the
 * map.
 */
package net.midanex.sdk.event.presence;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Contains details of a presence request.
 */
public final class PresenceRequestEvent {

    //region Fields

    private final Map<String, Integer> values = new HashMap<String, Integer>();

    private final boolean roster;

    //endregion

    /**
     * Presence request.
     *
     * @param values user id, presence value pairs
     * @param roster roster flag
     */
    public PresenceRequestEvent(final Map<String, Integer> values, final boolean roster) {
        // putAll copies the entries, so later changes to the caller's map do not show up here; a
        // null map fails here with NullPointerException.
        this.values.putAll(values);
        this.roster = roster;
    }

    //region User API

    private String formatValues() {

        final Set<Map.Entry<String, Integer>> entries = values.entrySet();
        // Reserves about 16 characters per entry; this is only a starting capacity and the builder
        // grows if entries are longer.
        final StringBuilder builder = new StringBuilder(entries.size() * 16);

        builder.append("{");

        // The flag puts ", " between entries but not before the first, so {a:1, b:2} prints as
        // {a→1, b→2} and an empty map as {}; the order is the HashMap iteration order.
        boolean first = true;
        for(final Map.Entry<String, Integer> entry : entries) {

            if(first) {
                first = false;
            } else {
                builder.append(", ");
            }

            builder
                .append(entry.getKey())
                .append('\u2192')
                .append(entry.getValue())
            ;
        }

        return builder.append("}").toString();
    }

    @Override
    public String toString() {
        return "PresenceRequestEvent{" +
            "values=" + formatValues() +
            ", isRoster=" + roster +
            '}';
    }

    //endregion

}
