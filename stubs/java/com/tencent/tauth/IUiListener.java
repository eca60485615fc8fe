/*
 * Stand-in for com.tencent.tauth.IUiListener of the Tencent (QQ) Open SDK: the listener that
 * receives QQ's answer to a login or share.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
