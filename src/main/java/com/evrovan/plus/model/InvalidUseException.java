/*
 * Unchecked exception carrying just a message string, so throwing methods need no throws clause.
 */
package com.evrovan.plus.model;

public class InvalidUseException extends RuntimeException {
    public InvalidUseException(String s) {
        super(s);
    }
}
