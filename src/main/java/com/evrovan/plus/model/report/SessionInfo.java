/*
 * Session timing numbers plus a list of ActivityRecord, all public and mutable.
 */
package com.evrovan.plus.model.report;

import java.util.List;

public class SessionInfo {
    public long start;
    public long duration;
    public long interval;
    public List<ActivityRecord> activities;
}
