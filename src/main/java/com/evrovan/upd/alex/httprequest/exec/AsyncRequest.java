/*
 * Runs one HTTP request on a worker thread through the BaseAsyncTask hooks, retrying failed
 * attempts as RetryHandler decides, then reports the outcome to a ResponseListener once.
 * doInBackground loops over httpClient.execute and stores either the status code and UTF-8 body or
 * a negative error code in fields. onPostExecute later reads those fields and picks what to hand
 * the listener. An optional RequestStats receives start, end and cost times, plus the name of a
 * timeout type. Because results travel between the two steps through fields, an instance serves a
 * single request.
 */
package com.evrovan.upd.alex.httprequest.exec;

import android.util.Log;

import com.evrovan.passportsdk.PassportInternalConstant;
import com.evrovan.passportsdk.http.RequestStats;
import com.evrovan.upd.alex.task.async.BaseAsyncTask;
import com.evrovan.upd.alex.httprequest.request.ResponseListener;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class AsyncRequest extends BaseAsyncTask<Object, Object, Object> {

	private AbstractHttpClient httpClient = null;
	private HttpContext httpContext = null;
	private ResponseListener listener = null;
	private HttpRequestBase request = null;
	private int requestType = 0;

	/**
	 * HTTP status or a negative code: -3 no response, -4 no entity, -13 I/O error, -14 protocol
	 * error, -15 timeout.
	 */
	private int statusCode;
	private HttpResponse response;
	private HttpEntity entity;
	private String responseBody;

	/**
	 * Starts at 1 on the first pass and is handed to RetryHandler as the execution count that it
	 * compares with the retry limit.
	 */
	private int attemptCount;
	private boolean retrying;
	/**
	 * Built per request, so its limit is the stored retry setting read at construction;
	 * HttpRequester.setMaxRetries never reaches it.
	 */
	private RetryHandler retryHandler;
	/**
	 * Message plus stack trace, prefixed with host lookup details when resolution succeeds; the
	 * listener receives it only for codes of -10 or below.
	 */
	private String errorDetail;
	
	private RequestStats timeTracker;
	
	public AsyncRequest(AbstractHttpClient httpClient, HttpContext httpContext,
	        ResponseListener listener, HttpRequestBase request, int requestType) {
		this.httpClient = httpClient;
		this.httpContext = httpContext;
		this.request = request;
		this.requestType = requestType;
		this.listener = listener;

		this.retryHandler = new RetryHandler();
	}
	
	public AsyncRequest setTimeTracker(RequestStats timeTracker) {
	    this.timeTracker = timeTracker;
	    return this;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
	}
	
	@Override
	protected Object doInBackground(Object... params) {
	    
	    // Each failed attempt overwrites this with RetryHandler's decision, while success and
	    // empty responses return straight from the loop.
	    retrying = true;
	    // Stamped once before the first attempt, so the cost covers every retry and its one-second
	    // sleep.
	    if(timeTracker != null){
	        timeTracker.setStartTime(System.currentTimeMillis());
	    }
	    while (retrying) {

            attemptCount++;

            try {

                response = httpClient.execute(request, httpContext);

                // Stamped as soon as execute returns, even if the response or entity then turns
                // out to be null.
                if(timeTracker != null){
                    timeTracker.setEndTime(System.currentTimeMillis());
                }

                if (response == null) {

                    statusCode = -3;
                    return 0;
                }

                entity = response.getEntity();
                if (entity == null) {

                    statusCode = -4;
                    return 0;
                }

                statusCode = response.getStatusLine().getStatusCode();
                // An IOException while reading the body falls into the generic I/O catch below, so
                // the whole request may be sent again.
                responseBody = EntityUtils.toString(entity, "utf-8");
                retrying = false;
                return 0;
            } catch (ConnectTimeoutException cte) {
                if (timeTracker != null) {
                    timeTracker.setStage(ConnectTimeoutException.class.getSimpleName());
                }
                // A later failed attempt overwrites statusCode and errorDetail, so the listener
                // only sees the last failure.
                retrying = retryHandler.retryRequest(cte, attemptCount, httpContext);
                statusCode = -15;
                logFailure("服务器请求超时", cte);
            } catch (SocketTimeoutException se) {
                if (timeTracker != null) {
                    timeTracker.setStage(SocketTimeoutException.class.getSimpleName());
                }
                retrying = retryHandler.retryRequest(se, attemptCount, httpContext);
                statusCode = -15;

                logFailure("服务器请求超时", se);

            } catch (ClientProtocolException protocolex) {
                retrying = retryHandler.retryRequest(protocolex, attemptCount, httpContext);
                statusCode = -14;
                logFailure("客户端协议异常", protocolex);
            } catch (IOException ioException) {
                retrying = retryHandler.retryRequest(ioException, attemptCount, httpContext);
                statusCode = -13;
                logFailure("请求错误", ioException);
            }
        }

        // Reached only when retries are exhausted, making the end time the moment of giving up.
        if (timeTracker != null) {
            timeTracker.setEndTime(System.currentTimeMillis());
        }
        return null;
	}
	
	/**
	 * The lookup blocks, but it runs on the worker thread because only doInBackground calls this.
	 * If the lookup throws, errorDetail keeps just the message and trace and nothing is logged.
	 */
	private void logFailure(String defaultErrorInfo,Exception e) {
	    
	    StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        
        errorDetail = defaultErrorInfo + "--safe Https\r\n" + writer.toString();
        
        InetAddress inetAddress = null;
        try {
            inetAddress = InetAddress
                    .getByName(PassportInternalConstant.HTTPS_ONLINE_IP);
            StringBuilder sb = new StringBuilder();
            sb.append("CanonicalHostName:" + inetAddress.getCanonicalHostName() + "\r\n");
            sb.append("HostAddress:" + inetAddress.getHostAddress() + "\r\n");
            sb.append("HostName:" + inetAddress.getHostName() + "\r\n");
            
            errorDetail = sb.toString() + errorDetail;
            Log.d("XiaoP",errorDetail);
            
        } catch (Exception e1) {
            e1.printStackTrace();
        }
	}
	
	@Override
	protected void onPostExecute(Object obj) {
	    if (timeTracker != null) {
            // Example: start 1000 and end 3500 give a cost of 2500 ms.
            timeTracker.setCostTime(timeTracker.getEndTime() - timeTracker.getStartTime());

        }
    	// Codes -13, -14 and -15 carry errorDetail; -3, -4 and an untouched 0 pass null; any
    	// positive HTTP status, 4xx and 5xx included, passes the body.
    	if (statusCode <= 0) {
    		if(statusCode <= -10){
    			listener.onResult(statusCode, errorDetail);
    		}else{
    			listener.onResult(statusCode, null);
    		}
			
		} else {
			listener.onResult(statusCode, responseBody);
		}
		
		super.onPostExecute(obj);
	}

	
	
}
