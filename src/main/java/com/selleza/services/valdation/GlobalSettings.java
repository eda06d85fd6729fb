/*
 * Interface that declares no methods for implementers to provide.
 */
package com.selleza.services.valdation;

public interface GlobalSettings {
}
