/*
 * Public name and duration pair, both set by the constructor and left mutable.
 */
package com.evrovan.plus.model.report;

public class ActivityRecord {
    public String name;
    public long duration;

    public ActivityRecord(String name, long duration) {
        this.name = name;
        this.duration = duration;
    }
}
