/*
 * Enumerates the connection states a status value can hold.
 */
package com.lanmezo.universal.internal.status;

public enum ConnectionStatus {
    OFFLINE, ONLINE, INCALL, AWAY, SIPOK
}
