/*
 * Stand-in for com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException of ARCore
 * (com.google.ar:core), which is not served: ARCore is not installed.
 */
package com.google.ar.core.exceptions;

public class UnavailableArcoreNotInstalledException extends UnavailableException {
}
