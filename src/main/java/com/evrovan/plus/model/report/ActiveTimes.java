/*
 * Wraps a public list of Long values named active, with no behaviour.
 */
package com.evrovan.plus.model.report;

import java.util.List;

public class ActiveTimes {
    public List<Long> active;
}
