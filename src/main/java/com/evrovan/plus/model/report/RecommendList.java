/*
 * Wraps one public list of strings under the field name recommend.
 */
package com.evrovan.plus.model.report;

import java.util.List;

/**
 * HttpDNS为一个域名推荐的IP列表
 */
public class RecommendList {
    public List<String> recommend;
}
