/*
 * Mutable record of one request's timing and outcome. ApiRequest creates one per instance and
 * hands it to HttpRequester.setTimeTracker. In onResponse it writes the HTTP code and envelope
 * status into it as strings.
 */
package com.evrovan.passportsdk.http;

public class RequestStats {

    private long startTime;
    private long endTime;
    /**
     * Stored as given; setCostTime does not derive it from startTime and endTime.
     */
    private long costTime;
    private String stage;
    /**
     * Holds the HTTP status as a decimal string, e.g. 200 becomes "200".
     */
    private String code;
    /**
     * Holds the envelope's status text as read, e.g. "0" for success; it stays null when the body
     * has no status.
     */
    private String status;
    private String url;

    public RequestStats() {

    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCostTime(long costTime) {
        this.costTime = costTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
