package com.lanmezo.universal.internal.annotation.codec;

/**
 * A command this side does not draw (T, S and R). Its value is skipped, so the commands after it
 * are still read.
 */
public class IgnoredCommand implements CommandParser {

    private static final String COMMAND_LETTERS = "NDTPSRCL";

    @Override
    public int parse(String command, int offset) throws Exception {
        // The value runs up to the next command letter: "3P500_250" consumes "3", length 1.
        int end = offset;
        while (end < command.length() && COMMAND_LETTERS.indexOf(command.charAt(end)) < 0) {
            end++;
        }
        return end - offset;
    }
}
