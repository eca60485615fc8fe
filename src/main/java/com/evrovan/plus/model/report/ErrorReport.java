/*
 * Plain public-field record; traces and device are wildcard maps, ts is a boxed Long that may be
 * null, and counts maps Long to Long.
 */
package com.evrovan.plus.model.report;

import java.util.Map;

/**
 * 一次异常的报告，counts为按小时统计的发生次数
 */
public class ErrorReport {
    public String id;
    public String name;
    public String thread;
    public Map<String, ?> traces;
    public Map<String, ?> device;
    public String logcat;
    public Long ts;
    public String appVer;
    public Map<Long, Long> counts;
}
