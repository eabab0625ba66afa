/*
 * Kinds of content a user can share, with static helpers that classify a value; the three image
 * kinds count as image shares, and INVALID matches no helper.
 */
package com.lanmezo.universal.internal.ui;

public enum ShareType {
    INVALID,
    IMAGE_GALLERY,
    IMAGE_CAMERA,
    IMAGE_SNAPSHOT,
    WEB,
    SCREEN;

    static boolean isImageType(ShareType type) {
        return type == IMAGE_GALLERY ||
               type == IMAGE_CAMERA ||
               type == IMAGE_SNAPSHOT;
    }

    static boolean isScreen(ShareType type) {
        return type == SCREEN;
    }

    static boolean isWeb(ShareType type) {
        return type == WEB;
    }
}
