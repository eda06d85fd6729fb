/*
 * Unchecked exception that carries only a message about a refused deletion.
 */
package com.selleza.exceptions;

public class CannotDeleteException extends RuntimeException {
    public CannotDeleteException(String message) {
        super(message);
    }
}
