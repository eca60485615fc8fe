package com.evrovan.passportsdk;

import org.json.JSONObject;

/**
 * 返回结果的回调
 *
 */
public interface IResponseUIListener2 {
	void onSuccess2(JSONObject jObj);

	void onFail2(int errorCode, String errorMsg);

    /**
     * Reports cancellation separately from onFail2, without an error code.
     */
    void onCancel();
}
