/*
 * Holds one drawing point in thousandths of the view size, written by toString as "L" then x_y.
 * parse reads from offset up to the next command letter, splits at the underscore and returns the
 * token length. For example "250_500C..." gives x 250, y 500 and returns 7. A token with no
 * underscore throws on coords[1].
 */
package com.lanmezo.universal.internal.annotation.codec;

import java.util.Scanner;

/**
 * Line data transfer object
 */

public class LineCommand implements CommandParser {
    private int x;
    private int y;

    public LineCommand(){}
    public LineCommand(int x, int y){
        this.x = x; this.y = y;
    }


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
        return "L"+x+"_"+y;
    }
}
