/*
 * Stand-in for com.google.ar.core.exceptions.CameraNotAvailableException of ARCore
 * (com.google.ar:core), which is not served: the camera can't be opened.
 */
package com.google.ar.core.exceptions;

public class CameraNotAvailableException extends Exception {
}
