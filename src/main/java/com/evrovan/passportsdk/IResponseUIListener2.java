package com.evrovan.passportsdk;

import org.json.JSONObject;

/**
 * 返回结果的回调
 *
 */
public interface IResponseUIListener2 {
	void onSuccess(JSONObject jObj);

	void onFail(int errorCode, String errorMsg);

    /**
     * Reports cancellation separately from onFail, without an error code.
     */
    void onCancel();
}
