package com.lanmezo.universal.internal.annotation.codec;

public class CommandParserFactory {

    /**
     * Unknown letters return null, so callers must check before parsing.
     */
    public static CommandParser create(char command) {
        switch(command){
            case 'D' : return new EmptyCommand();
            case 'C' : return new ColorCommand();
            case 'L' : return new LineCommand();
            case 'N' : return new NumberCommand();
            case 'P' : return new PointerCommand();
        }
        return null;
    }
}
