/*
 * Carries no payload, so parsing consumes zero characters.
 */
package com.lanmezo.universal.internal.annotation.codec;

public class EmptyCommand implements CommandParser {
    @Override
    public int parse(String command, int offset) throws Exception {
        return 0;
    }
}
