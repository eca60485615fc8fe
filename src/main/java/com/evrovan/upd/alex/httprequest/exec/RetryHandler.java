/*
 * Decides whether a failed HTTP attempt may be tried again, serving both as the HttpClient's
 * built-in retry handler and as the decision step in the request loops. The limit comes from a
 * stored retry setting parsed at construction, or from setMaxRetries. Exceptions are checked
 * against two sets of exact classes, and POST requests are never repeated. A positive answer
 * sleeps one second before returning.
 */
package com.evrovan.upd.alex.httprequest.exec;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

import com.evrovan.passportsdk.prefs.SharedPrefs;

public class RetryHandler implements HttpRequestRetryHandler {

    /**
     * Checked with contains(exception.getClass()), so only exact classes match and subclasses do
     * not.
     */
    private HashSet<Class> retriableExceptions;
    private HashSet<Class> nonRetriableExceptions;

    /**
     * Stays 0 when the stored setting is missing or not numeric; since the first attempt counts as
     * 1, a limit of 0 means no retries.
     */
    private int maxRetries = 0;

    public RetryHandler() {

        retriableExceptions = new HashSet<Class>();
        nonRetriableExceptions = new HashSet<Class>();

        retriableExceptions.add(NoHttpResponseException.class);
        retriableExceptions.add(UnknownHostException.class);
        retriableExceptions.add(SocketException.class);

        nonRetriableExceptions.add(InterruptedIOException.class);
        nonRetriableExceptions.add(SSLHandshakeException.class);
        
        try{
            // Any failure here, including a non-numeric setting, is swallowed and leaves the limit
            // unchanged.
            String config = SharedPrefs.getInstance(null).getRetryConfig();
            maxRetries = Integer.parseInt(config);
        }catch(Exception e){
            
        }
        
    }

    public void setMaxRetries(int maxRetries) {

        this.maxRetries = maxRetries;
    }

    public boolean retryRequest(IOException exception, int executionCount,
            HttpContext context) {
        Boolean b = (Boolean) context
                .getAttribute(ExecutionContext.HTTP_REQ_SENT);
        boolean sent = (b != null && b.booleanValue());

        // retry starts true, so only the count limit and the non-retriable set can turn it off
        // before the method check. Example: limit 2 with SocketTimeoutException, which is only a
        // subclass of InterruptedIOException: counts 1 and 2 retry and count 3 stops.
        boolean retry = true;
        
        if(executionCount > maxRetries){
            retry = false;
        }else if (nonRetriableExceptions.contains(exception.getClass())) {
            retry = false;
        } else if (retriableExceptions.contains(exception.getClass())) {
            retry = true;
        } else if(!sent){
            retry = true;
        }
        
        if (retry) {
            // Uses the request the client recorded in the context; a missing request also stops
            // retries.
            HttpUriRequest currentRequest = (HttpUriRequest) context
                    .getAttribute(ExecutionContext.HTTP_REQUEST);
            if (currentRequest == null
                    || "POST".equals(currentRequest.getMethod())) {
                retry = false;
            }
        }

        if (retry) {

            // Blocks the calling thread, which is the worker thread for async requests and the
            // caller's own thread for sync ones.
            SystemClock.sleep(1000);
        } else {
            exception.printStackTrace();
        }

        return retry;
    }

}
