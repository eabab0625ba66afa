/*
 * Stand-in for com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException of ARCore
 * (com.google.ar:core), which is not served: the device can't run ARCore.
 */
package com.google.ar.core.exceptions;

public class UnavailableDeviceNotCompatibleException extends UnavailableException {
}
