package com.lanmezo.universal.internal.annotation.codec;

public class CommandParserFactory {

    /**
     * T, S and R are read and ignored, so every letter of "NDTPSRCL" has a parser. Unknown letters
     * return null.
     */
    public static CommandParser create(char command) {
        switch(command){
            case 'D' : return new EmptyCommand();
            case 'C' : return new ColorCommand();
            case 'L' : return new LineCommand();
            case 'N' : return new NumberCommand();
            case 'P' : return new PointerCommand();
            case 'T' :
            case 'S' :
            case 'R' : return new IgnoredCommand();
        }
        return null;
    }
}
