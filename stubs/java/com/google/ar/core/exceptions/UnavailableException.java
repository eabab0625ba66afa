/*
 * Stand-in for com.google.ar.core.exceptions.UnavailableException of ARCore (com.google.ar:core),
 * which is not served: ARCore can't be used; the subclasses say why.
 */
package com.google.ar.core.exceptions;

public class UnavailableException extends Exception {

    public UnavailableException() {
    }
}
