/*
 * Configures an Apache HttpClient with timeouts, connection limits and a retry handler, gathers
 * headers and parameters, and sends a GET or POST. The request runs either on a shared thread pool
 * or synchronously on the caller's thread. The constructor normalises the URL and builds the
 * client. Callers may then set headers, form parameters, a retry limit or a tracker before calling
 * execute. execute builds the request and hands it to AsyncRequest or SyncRequest, which report to
 * the listener.
 */
package com.evrovan.upd.alex.httprequest.request;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;

import com.evrovan.passportsdk.http.RequestStats;
import com.evrovan.upd.alex.httprequest.exec.AsyncRequest;
import com.evrovan.upd.alex.httprequest.exec.RetryHandler;
import com.evrovan.upd.alex.httprequest.exec.SyncRequest;
import com.evrovan.upd.alex.httprequest.params.HeaderMap;
import com.evrovan.upd.alex.httprequest.params.UrlQueryBuilder;

public class HttpRequester {

	/**
	 * Names threads "HttpRequest #1", "#2" and so on, at one priority step below normal.
	 */
	private static final ThreadFactory threadFactory = new ThreadFactory() {

		private final AtomicInteger threadCounter = new AtomicInteger(1);
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "HttpRequest #"
			          + threadCounter.getAndIncrement());
			thread.setPriority(Thread.NORM_PRIORITY - 1);
			 
			return thread;
		}
	};
	
	/**
	 * Static, so every requester shares these three threads; further async requests wait in the
	 * pool's queue until a thread frees up.
	 */
	private static final Executor executor = Executors.newFixedThreadPool(3,
			threadFactory);

	private static String charset = "UTF-8";
	
	private HeaderMap headers;
	/**
	 * Filled by setFormParams and used both for the query of GET URLs and as the POST body.
	 */
	private UrlQueryBuilder getParams;
	/**
	 * Supplies only the query string of POST URLs.
	 */
	private UrlQueryBuilder postParams;

	/**
	 * Milliseconds, applied alike to waiting for a pooled connection, connecting and reading.
	 */
	private int timeout = 10000;
	private int maxConnectionsPerRoute = 5;
	private int bufferSize = 8192;

	private AbstractHttpClient httpClient;
	private HttpContext httpContext;

	/**
	 * 0 runs the request on the shared executor; any other value runs it synchronously on the
	 * caller's thread.
	 */
	private int asyncMode;
	/**
	 * 10 is a tracked GET, 11 a POST, 12 a GET without tracking; for any other value execute does
	 * nothing and the listener is never called.
	 */
	private int requestType;
    private String url;
    
    private AsyncRequest asyncRequest;
    private SyncRequest syncRequest;
	
    private ResponseListener listener;
    private RetryHandler retryHandler;
    
    private RequestStats timeTracker;
    
	public HttpRequester(int asyncMode, int requestType, String url, ResponseListener listener) {

		this.requestType = requestType;
		this.asyncMode = asyncMode;
		this.url = url;

		
		if (this.url.startsWith("http") == false) {
			this.url = "http://" + this.url;
		}

		// Substituting a no-op listener lets the request classes call onResult without null
		// checks.
		if (listener == null) {
			this.listener = new DefaultResponseListener();
		} else {
			this.listener = listener;
		}

		initClient();
	}

	public HttpRequester setMaxRetries(int maxRetries){
		
		// Changes only the handler installed on the client; AsyncRequest and SyncRequest build
		// their own handlers.
		this.retryHandler.setMaxRetries(maxRetries);
		return this;
	}
	
	public HttpRequester setTimeTracker(RequestStats timeTracker){
	    
	    this.timeTracker = timeTracker;
	    return this;
	}
	
	private void initClient() {
		
		this.headers = new HeaderMap();
		this.getParams = new UrlQueryBuilder();
		this.postParams = new UrlQueryBuilder();
		
		HttpParams params = new BasicHttpParams();
		ConnManagerParams.setTimeout(params, timeout);
		ConnManagerParams.setMaxConnectionsPerRoute(params,
				new ConnPerRouteBean(maxConnectionsPerRoute));
		// At most 10 connections overall and 5 to any one host route.
		ConnManagerParams.setMaxTotalConnections(params, 10);
		HttpConnectionParams.setSoTimeout(params, timeout);
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setTcpNoDelay(params, true);
		HttpConnectionParams.setSocketBufferSize(params, bufferSize);

		// Use HTTP/1.1 and register the standard protocols.
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

		final SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		// If registration fails, the error is printed and only the http scheme stays registered.
		try {
			schemeRegistry.register(new Scheme("https",
					SSLSocketFactory.getSocketFactory(), 443));
		} catch (Exception e) {
			e.printStackTrace();
		}

		final ClientConnectionManager manager = new ThreadSafeClientConnManager(
				params, schemeRegistry);

		// The client consults this for retries inside each execute call, and the request loops
		// then apply their own handlers on top.
		this.retryHandler = new RetryHandler();
		
		this.httpClient = new DefaultHttpClient(manager, params);
		this.httpClient.setHttpRequestRetryHandler(retryHandler);
		// A single context shared by every attempt of this requester; RetryHandler reads the sent
		// flag and the current request from it.
		this.httpContext = new SyncBasicHttpContext(new BasicHttpContext());
		
		this.addDefaultHeaders();
	}

	private void addDefaultHeaders() {

		headers.addHeader("accept-charset", "utf-8");

		headers.addHeader("user-agent", "com.evrovan.upd.sdk");
	}
	
	/**
	 * Copies stored headers onto the request, skipping null or empty values.
	 */
	private void addHeaders(HttpRequestBase base) {

		Iterator it = headers.getHeaders().keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();

			String value = headers.getHeaders().get(key);
			if (value != null && !value.equals("")) {

				base.addHeader(key, value);
			}

		}

	}
	
	public void setHeaders(HashMap<String, String> headers){
		
		this.headers.setHeaders(headers);
	}

	public void setFormParams(HashMap<String, String> params){
		
		this.getParams.setParams(params);
	}
	
	public void execute() {
		switch (requestType) {

			// for get
			case 10:
				String getUrl = getParams.buildUrl(url);
				if(timeTracker != null){
				    timeTracker.setUrl(getUrl);
				}
				HttpGet request = new HttpGet(getUrl);
				this.addHeaders(request);
				if (asyncMode == 0) {

					asyncRequest = new AsyncRequest(this.httpClient,
							this.httpContext, listener, request, requestType);
					asyncRequest.setTimeTracker(timeTracker)
							.executeOnExecutor(executor, request);
					
				} else {

					syncRequest = new SyncRequest(this.httpClient,
							this.httpContext, listener, request, requestType);
					syncRequest.execute();
				}
				break;

			// for post
			case 11:
				// The URL query comes from postParams, while the body is built from getParams, the
				// map setFormParams fills.
				String postUrl = postParams.buildUrl(url);
				if(timeTracker != null){
                    timeTracker.setUrl(postUrl);
                }
                HttpPost post = new HttpPost(postUrl);
				this.addHeaders(post);
				
				HttpEntity entity = this.buildEntity(getParams);
				
				post.setEntity(entity);
				
				if (asyncMode == 0) {

					asyncRequest = new AsyncRequest(this.httpClient,
							this.httpContext, listener, post, requestType);
					asyncRequest.setTimeTracker(timeTracker).executeOnExecutor(executor, post);
					
				} else {

					syncRequest = new SyncRequest(this.httpClient,
							this.httpContext, listener, post, requestType);
					syncRequest.execute();
				}
				break;
			case 12:
				// This case neither records the URL nor passes the tracker to AsyncRequest, so no
				// timings are kept.
				String plainGetUrl = getParams.buildUrl(url);

			    HttpGet getRequest = new HttpGet(plainGetUrl);
				this.addHeaders(getRequest);
				
				if (asyncMode == 0) {

					asyncRequest = new AsyncRequest(this.httpClient,
							this.httpContext, listener, getRequest, requestType);
					asyncRequest.executeOnExecutor(executor, getRequest);
				} else {

					syncRequest = new SyncRequest(this.httpClient,
							this.httpContext, listener, getRequest, requestType);
					syncRequest.execute();
				}
				break;

		}
	}

	/**
	 * When the builder reports isEnabled, its stored entity is sent unchanged. Otherwise each pair
	 * becomes a UTF-8 form field in map iteration order, e.g. a=1 and b="x y" give a=1&b=x+y.
	 * Returns null if encoding fails.
	 */
	public HttpEntity buildEntity(UrlQueryBuilder params) {

		HttpEntity entity = null;
		if (params.isEnabled()) {
			entity = params.getStore();
		} else {
			List<NameValuePair> formParams = new ArrayList<NameValuePair>();
			Iterator it = params.getParams().keySet().iterator();
			while (it.hasNext()) {

				String key = (String) it.next();
				String value = params.getParams().get(key);
				formParams.add(new BasicNameValuePair(key, value));
			}

			try {
				entity = new UrlEncodedFormEntity(formParams, charset);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return entity;
	}

}
