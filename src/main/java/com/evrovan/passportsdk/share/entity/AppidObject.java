/*
 * Holds the platform appid and the Weibo authorization settings that createShareManager reads.
 */
package com.evrovan.passportsdk.share.entity;

public class AppidObject {

    public String appid;//微信，微博，QQ的appid
    public String scope;//微博，授权的类型
    public String redirectUrl;//微博重定向地址
}
