/*
 * Unchecked exception that carries only a message about an entity not found.
 */
package com.selleza.exceptions;

public class EntityNotFoundException extends RuntimeException {
    public EntityNotFoundException(String message) {
        super(message);
    }
}
