/*
 * Maps app hostnames to IP addresses through an HTTP DNS server, so requests can target an IP
 * while keeping the original host. init must run first: it creates the single instance, loads or
 * fetches the server's IP, and registers for connectivity changes, which clear the cache.
 * resolveUrl and resolveDomain split their input. When enabled through setEnabled, they look up an
 * IP in a per-domain cache that expires after one hour, querying the server on a miss. Any failure
 * falls back to the domain itself. A failed server fetch or query pauses lookups for an hour, and
 * both the pause deadline and the server IP are kept in preferences.
 */
package com.evrovan.plus.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.evrovan.plus.model.report.RecommendList;
import com.evrovan.plus.util.PrefsUtils;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class HttpDnsResolver extends BroadcastReceiver {
    private static HttpDnsResolver instance;
    /**
     * While false, both resolve methods return the domain untouched and make no network query.
     */
    private static boolean useIpOverride = false;

    private HttpClient httpClient;

    private Context appContext;
    /**
     * Volatile so the unlocked null check in queryRecommendedIp sees a value set by another
     * thread.
     */
    private volatile String serverIp;
    /**
     * app域名 -> IP
     */
    private Map<String, String> domainCache;
    /**
     * app域名 -> (IP 过期时间)
     */
    private Map<String, Long> expiryCache;
    /**
     * Epoch milliseconds before which lookupIp skips server queries; 0 means no pause.
     */
    private static volatile long resumeTime = 0;

    private HttpDnsResolver(Context context) {
        appContext = context;
        domainCache = new ConcurrentHashMap<String, String>();
        expiryCache = new ConcurrentHashMap<String, Long>();

        httpClient = new HttpClient(context);
    }

    /**
     * Only the first call creates the instance; later calls, with any context, return true and
     * change nothing. The server IP fetch runs synchronously on the calling thread.
     */
    public static synchronized boolean init(Context context) {
        if (instance == null) {
            instance = new HttpDnsResolver(context);
            instance.refreshServerIp();
            context.registerReceiver(instance, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        return true;
    }

    /**
     * 是否启动dns系统服务, true启用(sdk会把域名转成ip返回), false禁用(sdk什么都不会处理)
     */
    public static void setEnabled(boolean enabled) {
        useIpOverride = enabled;
    }

    /**
     * @return ip, host
     */
    public static String[] resolveDomain(String rawDomain) {
        if (instance == null) {
            throw new RuntimeException("SogouPlus not initialized yet");
        }
        String domain = instance.splitUrl(rawDomain)[1];
        if (domain == null) {
            throw new RuntimeException("invalid domain: " + rawDomain);
        }

        if (!useIpOverride) {
            return new String[]{domain, domain};
        }

        String ip = instance.lookupIp(domain);
        return new String[]{ip, domain};
    }

    /**
     * @return url, host
     */
    public static String[] resolveUrl(String url) {
        if (instance == null) {
            throw new RuntimeException("SogouPlus not initialized yet");
        }

        String[] parts = instance.splitUrl(url);
        String domain = parts[1];
        if (domain == null) {
            throw new RuntimeException("invalid url: " + url);
        }

        if (!useIpOverride) {
            return new String[]{url, domain};
        }

        String ip = instance.lookupIp(domain);
        return new String[]{parts[0] + ip + parts[2], domain};
    }

    /**
     * @return 有可用的IP返回true，否则返回false
     */
    private boolean refreshServerIp() {
        // Also reloads the pause deadline. A stored server IP is preferred; only without one does
        // it fetch a new one, trimming the reply and accepting it only if it looks like a dotted
        // IPv4 address.
        resumeTime = PrefsUtils.getLong(appContext, "httpdns_be_resume_time", 0);
        serverIp = PrefsUtils.getString(appContext, "httpdns_be_ip", null);
        if (isIpAddress(serverIp)) {
            return true;
        }
        // retrieve ip
        String ipServerUrl = "http://dns-resolver.example/";
        String ipResp = null;
        // DNS is off for this request so the fetch does not go through lookupIp, which may call
        // back into refreshServerIp.
        byte[] rawResp = httpClient.requestBytes(ipServerUrl, null, null, "GET", false);
        if (rawResp != null) {
            ipResp = new String(rawResp).trim();
        }
        if (isIpAddress(ipResp)) {
            serverIp = ipResp;
            // store ip
            PrefsUtils.putString(appContext, "httpdns_be_ip", ipResp);
            return true;
        } else {
            pauseResolve();
            return false;
        }
    }

    /**
     * Blocks server queries for one hour (1000*60*60 ms) and forgets the server IP in memory and
     * in preferences, so the first query after the pause fetches a fresh one.
     */
    private void pauseResolve() {
        resumeTime = System.currentTimeMillis() + 1000 * 60 * 60;
        PrefsUtils.putLong(appContext, "httpdns_be_resume_time", resumeTime);
        serverIp = null;
        PrefsUtils.remove(appContext, "httpdns_be_ip");
    }

    private boolean isIpAddress(String ip) {
        return ip != null && ip.matches("([0-9]{1,3}\\.){3}[0-9]{1,3}");
    }

    private String[] splitUrl(String url) {
        String protocol = "http://";
        String host;
        String path;

        int pos = url.indexOf("://");
        if (pos > 0) {
            protocol = url.substring(0, pos + 3);
            url = url.substring(pos + 3);
        }
        host = url.split("[/?:]", 2)[0];
        path = url.substring(Math.min(host.length(), url.length()));

        return new String[]{protocol, host, path};
    }

    /**
     * @return 解析到主机ip，没有解析到返回null
     */
    private String queryRecommendedIp(String host) {
        // Checks again inside the lock so only one thread at a time refreshes while serverIp is
        // null.
        if (serverIp == null) {
            synchronized (this) {
                if (serverIp == null && !refreshServerIp()) {
                    return null;
                }
            }
        }
        String ipQueryUrl = "http://" + serverIp + "/domain/" + host;
        RecommendList recommendList = httpClient.requestObject(ipQueryUrl, null, null,
                RecommendList.class, "GET", false);
        // A null result, from a network or decoding failure, pauses lookups; an empty list returns
        // null without pausing.
        if (recommendList == null) {
            pauseResolve();
        } else if (recommendList.recommend != null && recommendList.recommend.size() > 0) {
            // Picks one recommendation at random, seeded with the current time, so callers are
            // spread over the returned addresses.
            int idx = new Random(System.currentTimeMillis()).nextInt(recommendList.recommend.size());
            return recommendList.recommend.get(idx).toString();
        }
        return null;
    }

    /**
     * Drops an expired entry before use. On a miss it queries the server unless paused, and caches
     * a valid IPv4 result for one hour. Otherwise it returns the domain without caching it, so the
     * next call queries again.
     */
    private String lookupIp(String domain) {
        long now = System.currentTimeMillis();
        String ip = domainCache.get(domain);
        Long expiry = expiryCache.get(domain);
        if (expiry != null && now > expiry.longValue()) {
            ip = null;
            expiryCache.remove(domain);
            domainCache.remove(domain);
        }
        if (ip == null) {
            if (now > resumeTime) {
                ip = queryRecommendedIp(domain);
            }
            if (ip != null && isIpAddress(ip)) {
                domainCache.put(domain, ip);
                expiryCache.put(domain, now + 3600 * 1000);
            } else {
                ip = domain;
            }
        }
        return ip;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any connectivity change clears both caches, so addresses are fetched again for the new
        // network; the server IP and the pause deadline are kept.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // refresh dns
            domainCache.clear();
            expiryCache.clear();
        }
    }
}
