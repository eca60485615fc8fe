/*
 * Unchecked exception that only passes its message to RuntimeException; no extra state is kept.
 */
package com.evrovan.plus.model;

public class InvalidFormatException extends RuntimeException {
    public InvalidFormatException(String message) {
        super(message);
    }
}
