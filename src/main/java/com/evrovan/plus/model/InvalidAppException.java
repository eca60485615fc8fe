/*
 * Unchecked exception that only hands its message to RuntimeException, so callers need not declare
 * it.
 */
package com.evrovan.plus.model;

public class InvalidAppException extends RuntimeException {
    public InvalidAppException(String detailMessage) {
        super(detailMessage);
    }
}
