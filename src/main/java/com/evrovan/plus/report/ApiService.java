/*
 * Sends requests to the project's own service as a single lazily created instance. A request from
 * BaseReporter ends in doRequest, which writes timestamp, device, user and token values into the
 * caller's parameters, overwriting any the caller set under those keys. It then calls the HTTP
 * client with the chosen method and a Map-typed response.
 */
package com.evrovan.plus.report;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.evrovan.plus.SogouPlus;
import com.evrovan.plus.model.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * SogouPlus提供的API服务调用
 * 
 */
public class ApiService extends BaseReporter {

	private static ApiService instance;

	private ApiService(Context context) {
		super(context);
	}
	
	/**
	 * The context is used only on the first call; later calls return the first instance unchanged.
	 */
	public static synchronized ApiService getInstance(Context context) {
		if (instance == null) {
			instance = new ApiService(context);
		}
		return instance;
	}

	@Override
	protected Response doRequest(String url, Map<String, String> params, byte[] data, String method) {
		// A null parameter map is replaced by an empty one, so GET and POST callers may pass null.
		if (params == null) {
			params = new HashMap<String, String>();
		}
		//把udId,uid,sgId, token等常用参数覆盖到params中
		params.put("ts", String.valueOf(System.currentTimeMillis()));
		params.put("udId", udId);
		params.put("uid", SogouPlus.getUserId());
		params.put("sgId", SogouPlus.getSgId());
		params.put("token", token);
		// 访问本项目的服务
		return httpClient.requestObject(baseUrl + url, params, data, new TypeToken<Response<Map>>() {
		}.getType(), method, dnsEnabled);
	}

	public Response post(String url, Map<String, String> params, byte[] data) {
		return request(url, params, data, "POST");
	}

	public Response get(String url, Map<String, String> params) {
		return request(url, params, null, "GET");
	}
}
