/*
 * Declares an abstract Runnable with no members of its own.
 */
package com.lanmezo.universal.media;

abstract class NoopRunnable implements Runnable {
}
