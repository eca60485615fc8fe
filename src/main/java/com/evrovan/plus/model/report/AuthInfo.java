/*
 * Holds a udId and token; no code in the class assigns them.
 */
package com.evrovan.plus.model.report;

/**
 * signup/signin返回的设备标识和令牌
 */
public class AuthInfo {
    private String udId;
    private String token;

    public String getUdId() {
        return udId;
    }

    public String getToken() {
        return token;
    }
}
