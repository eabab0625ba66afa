/*
 * Stand-in for com.google.ar.core.exceptions.UnavailableApkTooOldException of ARCore
 * (com.google.ar:core), which is not served: the installed ARCore is older than the app's.
 */
package com.google.ar.core.exceptions;

public class UnavailableApkTooOldException extends UnavailableException {
}
