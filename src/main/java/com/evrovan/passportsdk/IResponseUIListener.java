package com.evrovan.passportsdk;

import org.json.JSONObject;

/**
 * 返回结果的回调
 */
public interface IResponseUIListener {
	void onSuccess(JSONObject result);

	void onFail(int errCode, String errMsg);
}
