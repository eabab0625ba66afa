/*
 * Stand-in for com.google.ar.core.exceptions.UnavailableSdkTooOldException of ARCore
 * (com.google.ar:core), which is not served: the app's ARCore is older than the installed one.
 */
package com.google.ar.core.exceptions;

public class UnavailableSdkTooOldException extends UnavailableException {
}
