/*
 * Stand-in for com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException of ARCore
 * (com.google.ar:core), which is not served: the user declined to install ARCore.
 */
package com.google.ar.core.exceptions;

public class UnavailableUserDeclinedInstallationException extends UnavailableException {
}
