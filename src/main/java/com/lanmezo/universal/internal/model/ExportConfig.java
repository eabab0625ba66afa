/*
 * Holds a storage choice and an image format, each parsed from a lowercase string by its enum's
 * parse method. Both parsers map null, unknown or differently cased input to a fixed default
 * instead of failing.
 */
package com.lanmezo.universal.internal.model;

@Deprecated
public class ExportConfig {

    @Deprecated
    public enum ImageFormat {
        PNG, JPG;

        static ImageFormat defaultFormat = ExportConfig.ImageFormat.PNG;

        /**
         * "jpeg" and "jpg" both map to JPG. Null becomes an empty string so the switch cannot
         * throw. Anything unmatched, such as "PNG" in capitals, returns defaultFormat.
         */
        public static ExportConfig.ImageFormat parse(String value) {
            if(value == null) value = "";
            switch (value) {
                case "png":
                    return PNG;
                case "jpeg":
                case "jpg":
                    return JPG;
                default:
                    return defaultFormat;
            }
        }
    }

    @Deprecated
    public enum Storage {
        LOCAL, CLOUD;

        static Storage defaultStorage = ExportConfig.Storage.LOCAL;

        /**
         * Matching is exact, so "Cloud" falls through to defaultStorage, which is LOCAL.
         */
        public static ExportConfig.Storage parse(String value) {
            if(value == null) value = "";
            switch (value) {
                case "local":
                    return LOCAL;
                case "cloud":
                    return CLOUD;
                default:
                    return defaultStorage;
            }
        }
    }

    public final Storage position;
    public final ImageFormat message;

    public ExportConfig(Storage position, ImageFormat message) {
        this.position = position;
        this.message = message;
    }
}
