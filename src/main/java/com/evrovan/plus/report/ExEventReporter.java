/*
 * Exception-specific EventReporter with its own thread, cache directory and endpoint. It restores
 * its last send time from preferences and allows a send only once an hour has passed and the
 * device is on Wi-Fi. Each payload wraps the events together with device info. Every finished run
 * notifies the listener so that more stored exceptions can be queued.
 */
package com.evrovan.plus.report;

import android.content.Context;

import com.evrovan.plus.util.DeviceHelper;
import com.evrovan.plus.util.JsonUtils;
import com.evrovan.plus.util.PrefsUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExEventReporter extends EventReporter {
	private ReportListener listener;

	public static interface ReportListener {
		void onReady();
	}

	// 单例模式，保证ExEventReporter全局只有一个实例
	private static ExEventReporter instance;

	/**
	 * The base constructor calls getThreadName and getCacheDirName before this body runs. Those
	 * overrides must not depend on fields set here.
	 */
	private ExEventReporter(Context context, ReportListener listener) {
		super(context);
		this.listener = listener;

		lastReportKey = "last_report_time_ex";
		lastReportTime = PrefsUtils.getDefaultPrefs(context).getLong(lastReportKey, 0);
		// 1h
		reportIntervalMs = 60L * 60L * 1000L;
	}

	/**
	 * The listener is kept only from the first call; later calls return the existing instance
	 * unchanged.
	 */
	public static synchronized ExEventReporter getInstance(Context context, ReportListener listener) {
		if (instance == null) {
			instance = new ExEventReporter(context, listener);
		}
		return instance;
	}

	public boolean shouldReport(long currentTime) {
		// The check is strictly later than one hour after the last run. With lastReportTime 0, a
		// call at 3,600,000 gives false and one at 3,600,001 gives true when on Wi-Fi.
		return lastReportTime + reportIntervalMs < currentTime && DeviceHelper.onWIFI(context);
	}

	@Override
	void onSendDone() {
		listener.onReady();
	}

	@Override
	protected String getThreadName() {
		return "ExEventReportThread";
	}

	@Override
	protected String getCacheDirName() {
		return "ex_event_cache";
	}

	@Override
	protected String getApiPath() {
		return "/api/v1/exception";
	}

	/**
	 * 将设备信息和事件列表构建为Map并序列化
	 */
	@Override
	protected String serialize(List events) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("device", DeviceHelper.getInfo(context));
		params.put("events", events);
		return JsonUtils.toJson(params);
	}
}
