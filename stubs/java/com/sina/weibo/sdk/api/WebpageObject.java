/*
 * Stand-in for the Weibo SDK's WebpageObject (com.sina.weibo.sdk.api.WebpageObject).
 */
package com.sina.weibo.sdk.api;

public class WebpageObject extends BaseMediaObject {
}
