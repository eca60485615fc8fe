/*
 * Couples an event type code, a timestamp and an app version with a payload of any type, all fixed
 * in the constructor.
 */
package com.evrovan.plus.model;

public class EventRecord<Data> {
    int type;
    long ts;
    String appVer;
    Data data;

    public EventRecord(int type, long ts, String appVer, Data data) {
        this.type = type;
        this.ts = ts;
        this.appVer = appVer;
        this.data = data;
    }
}
