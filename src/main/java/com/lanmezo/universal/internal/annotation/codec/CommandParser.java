/*
 * Parses one command's payload at an offset and returns how many characters it consumed.
 */
package com.lanmezo.universal.internal.annotation.codec;

public interface CommandParser {
    int parse(String command, int offset) throws Exception;
}
