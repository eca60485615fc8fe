/*
 * Generic envelope holding a status, error text and a payload typed by T. The is checks compare
 * the status with java.net.HttpURLConnection's 200, 401, 403 and 404.
 */
package com.evrovan.plus.model;

import java.net.HttpURLConnection;

/**
 * Answer of the SogouPlus server: {"status": 200, "error": "...", "data": {...}}. The status is an
 * HTTP-like code (200 ok, 401 token expired, 403 app forbidden, 404 device not found); the reporters
 * overwrite it with their own 0/1/4 once the answer is handled.
 */
public class Response<T> {
    private int status;
    private String error;
    private T data;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Any status other than 200 counts as a failure, including 0 when no status was set and a
     * reporter's 0, 1 or 4.
     */
    public boolean isFail() {
        return status != HttpURLConnection.HTTP_OK;
    }

    public boolean isUnauthorized() {
        return status == HttpURLConnection.HTTP_UNAUTHORIZED;
    }

    public boolean isForbidden() {
        return status == HttpURLConnection.HTTP_FORBIDDEN;
    }

    public boolean isNotFound() {
        return status == HttpURLConnection.HTTP_NOT_FOUND;
    }

    public String getError() {
        return error;
    }

    public T getData() {
        return data;
    }
}
