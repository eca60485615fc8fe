/*
 * Empty base type that lets each platform's payload pass through IShareManager.share.
 */
package com.evrovan.passportsdk.share.entity;

public class BaseShareObject {
}
