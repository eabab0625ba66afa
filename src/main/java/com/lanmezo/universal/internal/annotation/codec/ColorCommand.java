/*
 * Writes a color as "C" plus its string; parse reads six characters after offset and reports six
 * consumed, throwing if fewer remain.
 */
package com.lanmezo.universal.internal.annotation.codec;

public class ColorCommand implements CommandParser {


    public static String encodeColor(String color){
        // colors are sent as strings
        return "C"+color;
    }

    @Override
    public int parse(String command, int offset) throws Exception {
        String color = command.substring(offset,offset+6);
        return 6;
    }
}
