/*
 * EventReporter variant with a zero interval, so every sendIfDue call posts a send, using its own
 * thread, cache directory and preference key. Its last send time starts at 0 and is not read back.
 */
package com.evrovan.plus.report;

import android.content.Context;

public class RealtimeEventReporter extends EventReporter {
	private static RealtimeEventReporter instance;

	private RealtimeEventReporter(Context context) {
		super(context);

		lastReportKey = "last_report_time_rt";
		reportIntervalMs = 0L;
	}

	public static synchronized RealtimeEventReporter getInstance(Context context) {
		if (instance == null) {
			instance = new RealtimeEventReporter(context);
		}
		return instance;
	}

	@Override
	protected String getThreadName() {
		return "RTEventReportThread";
	}

	@Override
	protected String getCacheDirName() {
		return "rt_event_cache";
	}
}
