/*
 * Stand-in for the Weibo SDK's IWeiboHandler (com.sina.weibo.sdk.api.share.IWeiboHandler): what
 * receives Weibo's answer to a share.
 */
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

    interface Response {
        void onResponse(BaseResponse response);
    }
}
