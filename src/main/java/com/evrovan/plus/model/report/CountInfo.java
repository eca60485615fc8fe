/*
 * Public map of per-key Integer counts plus a start value, with no behaviour.
 */
package com.evrovan.plus.model.report;

import java.util.Map;

/**
 * 一小时内各事件的发生次数，start为该小时的开始时间
 */
public class CountInfo {
    public Map<String, Integer> counts;
    public long start;
}
