/*
 * Enum that declares no constants, so it has no values.
 */
package com.selleza.storage.entities;

public enum RequestStatus {
}
