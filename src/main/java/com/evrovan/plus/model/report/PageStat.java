/*
 * Four public fields: a page name and its start, interval and duration numbers.
 */
package com.evrovan.plus.model.report;

public class PageStat {
    public long start;
    public long interval;
    public long duration;
    public String page;
}
