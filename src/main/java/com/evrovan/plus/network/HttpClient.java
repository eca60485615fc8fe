/*
 * Sends HTTP requests and returns either the raw response bytes or a JSON-decoded object.
 * requestBytes is the core path: it checks connectivity and adds a "network" parameter. It can
 * swap the host for an IP through HttpDnsResolver, then appends the query and uses a proxy on
 * non-WiFi WAP connections. Finally it writes the body and returns the response only on status
 * 200. requestObject and postObject add JSON decoding on top. Inside the try, every failure yields
 * null instead of throwing. The only state is the Context, which is used for system services and
 * permission checks.
 */
package com.evrovan.plus.network;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.evrovan.plus.util.DeviceHelper;
import com.evrovan.plus.util.JsonUtils;
import com.evrovan.plus.util.Logger;
import com.evrovan.plus.util.ManifestUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;

public class HttpClient {
    private static final String logTag = HttpClient.class.getCanonicalName();
    private Context context;

    public HttpClient(Context context) {
        this.context = context;
    }

    /**
     * Returns url plus an encoded query and skips entries whose value is null. Example: "a?x=1"
     * with {y: "b c"} gives "a?x=1&y=b+c", and "a" with {y: "1"} gives "a?y=1". A null or empty
     * map returns url unchanged.
     */
    public static String appendParams(String url, Map<String, String> params) {
        if (params == null || params.isEmpty()) return url;
        // append query
        StringBuilder sb = new StringBuilder(url);
        int pos = url.indexOf("?");
        // Adds '?' when the URL has none. Adds '&' when a query exists that does not already end
        // in '?' or '&'. Otherwise it adds nothing, so no empty parameter appears.
        if (pos == -1) {
            sb.append("?");
        } else if (pos != url.length() - 1 && !url.endsWith("&")) {
            sb.append("&");
        }

        for (Map.Entry<String, String> entry : params.entrySet()) {
            // filter null value
            String value = entry.getValue();
            if (value == null) continue;
            // generate data (url encoded)
            sb.append(entry.getKey()).append("=");
            // If encoding throws, the raw value is appended unencoded after the stack trace is
            // printed.
            try {
                value = URLEncoder.encode(value, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            sb.append(value).append("&");
        }
        // Removes the trailing separator: normally the last '&'. When every value was null, it
        // removes the '?' or '&' added above, so "a" with {y: null} returns "a".
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * True only when the app holds ACCESS_NETWORK_STATE, an active network exists, that network is
     * not WiFi, and its extra info contains "wap" in any letter case. Any exception gives false.
     */
    private boolean useLocalProxy() {
        if (!ManifestUtils.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            return false;
        }
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info == null || info.getType() == ConnectivityManager.TYPE_WIFI)
                return false;
            String extra = info.getExtraInfo();
            if (null != extra && extra.toLowerCase().contains("wap")) {
                Logger.debug(logTag, "use local proxy");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reports connected or connecting. If the lookup throws, it returns true, so a request is
     * still attempted rather than blocked.
     */
    public boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            return info != null && info.isConnectedOrConnecting();
        } catch (Exception e) {
            Logger.logError(logTag, "error getActiveNetworkInfo", e);
            // assuming that network is ok
            return true;
        }
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1; closing the stream is left to
     * the caller.
     */
    private byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while (-1 != (len = in.read(buffer))) {
            os.write(buffer, 0, len);
        }
        return os.toByteArray();
    }

    private void closeQuietly(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
                Logger.logError(logTag, "error close stream", e);
            }
        }
    }

    public <T> T postObject(String url, Map<String, String> params, byte[] data, Type returnType, boolean dnsEnabled) {
        return requestObject(url, params, data, returnType, "POST", dnsEnabled);
    }

    /**
     * Decodes the body with JsonUtils into returnType, turning the bytes into a String with the
     * platform default charset. A null response returns null without decoding.
     */
    public <T> T requestObject(String url, Map<String, String> params, byte[] data, Type returnType,
                               String method, boolean dnsEnabled) {
        byte[] response = requestBytes(url, params, data, method, dnsEnabled);
        if (response == null) {
            return null;
        }
        return JsonUtils.fromJsonType(new String(response), returnType);
    }

    /**
     * Returns the body only on HTTP 200. It returns null when there is no network, for any other
     * status, or for any exception inside the try.
     */
    public byte[] requestBytes(String url, Map<String, String> params, byte[] data, String method,
                               boolean dnsEnabled) {
        if (!isNetworkAvailable()) {
            Logger.error(logTag, "network not ok");
            return null;
        }

        // A null map is replaced so the network entry can be added. A caller's map is changed in
        // place, and any "network" key it already held is overwritten.
        if (params == null) params = new HashMap<String, String>();
        params.put("network", DeviceHelper.getNetworkType(context));

        HttpURLConnection connection = null;
        String realUrl = url;
        String realHost = null;
        // resolveUrl returns the URL, possibly with its host replaced by an IP, plus the original
        // host. It throws if HttpDnsResolver.init has not run, and because this happens before the
        // try, that exception reaches the caller.
        if (dnsEnabled) {
            String[] result = HttpDnsResolver.resolveUrl(url);
            realUrl = result[0];
            realHost = result[1];
        }
        // Parameters are appended after resolution, so the rewritten URL still carries the full
        // query.
        realUrl = appendParams(realUrl, params);
        try {
            if (useLocalProxy()) {
                // Proxy host and port come from system properties. If either is missing, parseInt
                // or the socket address throws, and the catch below leads to null.
                String proxyHost = System.getProperty("http.proxyHost");
                String proxyPort = System.getProperty("http.proxyPort");
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost,
                        Integer.parseInt(proxyPort)));
                connection = (HttpURLConnection) new URL(realUrl).openConnection(proxy);
            } else {
                connection = (HttpURLConnection) new URL(realUrl).openConnection();
            }
            connection.setRequestProperty("Content-Type", "application/json");
            // For HTTPS to an IP-rewritten URL, the original host is sent in the Host header and
            // used for certificate hostname checks, because the URL itself now names an IP.
            if (realHost != null && realUrl.startsWith("https://")) {
                connection.setRequestProperty("Host", realHost);
                final String finalRealHost = realHost;
                ((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(finalRealHost, session);
                    }
                });
            }
            // Waits 10 seconds to connect and 30 seconds for each read before failing into the
            // catch.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(method);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            // On releases older than FROYO this turns off HTTP keep-alive for the whole process,
            // not just this request.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                System.setProperty("http.keepAlive", "false");
            }

            // Output mode is enabled only when there is a body, so a call with null data sends
            // none.
            if (data != null) {
                connection.setDoOutput(true);
                // write data
                OutputStream ostream = connection.getOutputStream();
                ostream.write(data);
                ostream.flush();
                ostream.close();
            }

            int status = connection.getResponseCode();
            // Only 200 counts as success; other 2xx codes such as 204 also return null.
            if (status == HttpURLConnection.HTTP_OK) {
                //recv resp
                final InputStream instream = connection.getInputStream();
                try {
                    final byte[] respData = readFully(instream);
                    closeQuietly(instream);

                    connection.disconnect();
                    Logger.debug(logTag, "http " + method + " response for " + realUrl + ":\n" + new String(respData));
                    return respData;
                } finally {
                    closeQuietly(instream);
                }
            } else {
                Logger.error(logTag, "response code: " + status + " for " + realUrl);
                return null;
            }
        } catch (SSLHandshakeException e) {
            Logger.logError(logTag, "failed sending message", e);
        } catch (Exception e) {
            Logger.logError(logTag, "failed sending message", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }
}
