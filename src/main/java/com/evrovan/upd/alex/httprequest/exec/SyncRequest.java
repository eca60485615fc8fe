/*
 * Runs one HTTP request on the calling thread with the same retry loop and error codes as the
 * async variant, but calls the listener directly at each exit instead of storing results for a
 * later step. Success, a null response (-3) and a null entity (-4) are reported at once. Once
 * retries run out, the code of the last failure is reported together with a fixed message string.
 */
package com.evrovan.upd.alex.httprequest.exec;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import com.evrovan.upd.alex.httprequest.request.ResponseListener;

public class SyncRequest {

	private AbstractHttpClient httpClient = null;
	private HttpContext httpContext = null;
	private ResponseListener listener = null;
	private HttpRequestBase request = null;
	private int requestType = 0;

	private int statusCode;
	private HttpResponse response;
	private HttpEntity entity;
	private String responseBody;

	private int attemptCount;
	private boolean retrying;
	private RetryHandler retryHandler;
	
	public SyncRequest(AbstractHttpClient httpClient, HttpContext httpContext,
			ResponseListener listener, HttpRequestBase request, int requestType) {
		this.httpClient = httpClient;
		this.httpContext = httpContext;
		this.request = request;
		this.requestType = requestType;
		this.listener = listener;

		// Its own handler, so the limit is the stored retry setting and not one set through
		// HttpRequester.setMaxRetries.
		this.retryHandler = new RetryHandler();
	}

	public void execute() {

		retrying = true;
		

		while (retrying) {

			attemptCount++;
			
			

			try {

				response = httpClient.execute(request, httpContext);

				if (response == null) {

				    // Each exit calls the listener and returns, so the result is never reported
				    // twice.
				    listener.onResult(-3, null);
					return;
				}

				entity = response.getEntity();
				if (entity == null) {

					listener.onResult(-4, null);
					return;
				}

				statusCode = response.getStatusLine().getStatusCode();
				// An IOException while reading the body lands in the I/O catch, so the request may
				// be sent again.
				responseBody = EntityUtils.toString(entity, "utf-8");
				
				listener.onResult(statusCode, responseBody);
				retrying = false;
				return;
			} catch (ConnectTimeoutException cte) {

			    retrying = retryHandler.retryRequest(cte, attemptCount,
						httpContext);
				cte.printStackTrace();
				statusCode = -15;
				// responseBody is reused for a fixed message that the final onResult delivers in
				// place of a body; unlike the async variant, no stack trace is included.
				responseBody = "服务器请求超时";
			} catch (SocketTimeoutException se) {

			    retrying = retryHandler.retryRequest(se, attemptCount,
						httpContext);
				se.printStackTrace();
				statusCode = -15;
				responseBody = "服务器请求超时";

			} catch (ClientProtocolException protocolex) {

			    retrying = retryHandler.retryRequest(protocolex, attemptCount,
						httpContext);
				protocolex.printStackTrace();

				statusCode = -14;
				responseBody = "客户端协议异常";
			} catch (IOException ioException) {
			    retrying = retryHandler.retryRequest(ioException, attemptCount,
						httpContext);
			    ioException.printStackTrace();

				statusCode = -13;
				responseBody = "请求错误";

			}

		}

		// Reached only after retryRequest returned false, and reports the last failure's code and
		// message.
		listener.onResult(statusCode, responseBody);
	}

}
