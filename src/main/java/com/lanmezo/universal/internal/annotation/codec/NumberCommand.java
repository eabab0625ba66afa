/*
 * Carries a stroke's mode number, written as "N" then its digits. parse reads from offset up to
 * the next command letter and returns the token length. Non-digit text makes Integer.valueOf
 * throw. AnnotationController keeps the number per stroke: 0 replays as a pointer and 1 as a drop.
 */
package com.lanmezo.universal.internal.annotation.codec;

import java.util.Scanner;

public class NumberCommand implements CommandParser {

    public static String encode(int number){
        return "N"+number;
    }
    private int number;
    @Override
    public int parse(String command, int offset) throws Exception {
        Scanner scanner = new Scanner(command.substring(offset));
        scanner.useDelimiter("[NDTPSRCL]");
        String token = scanner.next();
        scanner.close();
        number = Integer.valueOf(token);

        return token.length() ;
    }

    /** stroke mode: 0 for a pointer, 1 for a drop **/
    public int getNumber(){
        return number;
    }

    @Override
    public String toString() {
        return "N"+number;
    }
}
