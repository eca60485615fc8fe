/*
 * An id and a String-to-String attribute map, both public and unchecked.
 */
package com.evrovan.plus.model.report;

import java.util.Map;

public class EventInfo {
    public String id;
    public Map<String, String> attribs;
}
