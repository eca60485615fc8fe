package com.evrovan.plus.model;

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

    public boolean isFail() {
        return status != 200;
    }

    public boolean isUnauthorized() {
        return status == 401;
    }

    public boolean isForbidden() {
        return status == 403;
    }

    public boolean isNotFound() {
        return status == 404;
    }

    public String getError() {
        return error;
    }

    public T getData() {
        return data;
    }
}
