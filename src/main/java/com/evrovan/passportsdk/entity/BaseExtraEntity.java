/*
 * Plain mutable holder for four string values exposed through matching getters and setters.
 * Nothing is validated, and each value stays null until its setter runs. UserEntity stores one as
 * extraEntity, and HuaWeiEntity extends it without adding fields.
 */
package com.evrovan.passportsdk.entity;

public class BaseExtraEntity {

    private String uid;
    private String accessToken;
    private String mobileAppId;
    private String uniqname;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getMobileAppId() {
        return mobileAppId;
    }

    public void setMobileAppId(String mobileAppId) {
        this.mobileAppId = mobileAppId;
    }

    public String getUniqname() {
        return uniqname;
    }

    public void setUniqname(String uniqname) {
        this.uniqname = uniqname;
    }

}
