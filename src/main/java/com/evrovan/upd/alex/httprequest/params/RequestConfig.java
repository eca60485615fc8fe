package com.evrovan.upd.alex.httprequest.params;

import org.apache.http.entity.BasicHttpEntity;

/**
 * The entity UrlQueryBuilder keeps as its store: when the builder is enabled, HttpRequester sends
 * it as the POST body as it is (content, length and type set on it through BasicHttpEntity).
 */
public class RequestConfig extends BasicHttpEntity {
}
