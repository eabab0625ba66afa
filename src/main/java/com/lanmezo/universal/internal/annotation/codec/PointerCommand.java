/*
 * Carries a pointer or drop position in thousandths of the view size, encoded as "P" then x_y.
 * parse takes the text from offset up to the next command letter and splits it at the underscore.
 * It returns the token length, so "250_500C..." sets 250 and 500 and returns 7.
 */
package com.lanmezo.universal.internal.annotation.codec;

import java.util.Scanner;

/**
 * Pointer data transfer object
 */
public class PointerCommand implements CommandParser {

    public static String encode(int x, int y){
        return "P"+x+"_"+y;
    }
    private int x;
    private int y;

    @Override
    public int parse(String command, int offset) throws Exception {
        Scanner scanner = new Scanner(command.substring(offset));
        scanner.useDelimiter("[NDTPSRCL]");
        String token = scanner.next();
        scanner.close();
        String[] coords = token.split("_");
        x = Integer.valueOf(coords[0]); y = Integer.valueOf(coords[1]);
        return token.length() ;
    }


    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    @Override
    public String toString() {
        return "P"+x+"_"+y;
    }
}
