/*
 * Queues event records in memory and uploads them from a dedicated handler thread, falling back to
 * files in an EventFileCache when sending fails. Each send run sends the pending cache file if
 * there is one, else the queued events; events taken but not delivered are written to a new cache
 * file. sendTask uses the run's status to stop and call onSendDone, or to post itself again after
 * 1 or 10 seconds. Subclasses change the thread name, cache directory, API path, serialization,
 * report key and interval.
 */
package com.evrovan.plus.report;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.gson.reflect.TypeToken;
import com.evrovan.plus.SogouPlus;
import com.evrovan.plus.model.EventRecord;
import com.evrovan.plus.model.Response;
import com.evrovan.plus.util.DeviceHelper;
import com.evrovan.plus.util.JsonUtils;
import com.evrovan.plus.util.Logger;
import com.evrovan.plus.util.PrefsUtils;
import com.evrovan.plus.util.TaskExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventReporter extends BaseReporter {
	private static EventReporter instance;
	private static final String TAG = EventReporter.class.getCanonicalName();
	/**
	 * Preference key under which each send run stores its start time; subclasses replace it.
	 */
	String lastReportKey = "last_report_time";
	long reportIntervalMs = 0L;
	private List<EventRecord> pendingEvents = new ArrayList<EventRecord>();
	Handler sendHandler;

	private EventFileCache eventCache;
	/**
	 * The cache file the next run sends instead of queued events; null when the cache is empty.
	 */
	private EventFileCache.CacheEntry pendingEntry;

	/**
	 * Sent as request parameters on every upload. doRequest also writes the per-request keys into
	 * this same map.
	 */
	private Map<String, String> commonParams = new HashMap<String, String>();

	// 单例模式，保证EventReporter全局只有一个实例
	EventReporter(Context context) {
		super(context);

        // getThreadName and getCacheDirName are overridable and called here, before subclass constructor
        // bodies run.
        HandlerThread sendHandlerThread =  new HandlerThread(getThreadName());
		sendHandlerThread.start();
		// 设定子线程的优先级为最高
		sendHandlerThread.setPriority(Thread.MAX_PRIORITY);

        sendHandler = new Handler(sendHandlerThread.getLooper());

		// 初始化该Reporter对应的FileCache
		eventCache = new EventFileCache(context, getCacheDirName());
		pendingEntry = eventCache.peekFirst();

		commonParams.put("appId", SogouPlus.getAppId());
		commonParams.put("channel", SogouPlus.getChannel());
		commonParams.put("osName", DeviceHelper.getInfo(context).getOsName());
		commonParams.put("appVer", DeviceHelper.getInfo(context).getAppVer());
		commonParams.put("sdk", DeviceHelper.getInfo(context).getSdk());
	}

	/**
	 *  保证全局只有唯一的一个EventReporter
	 */
	public static synchronized EventReporter getInstance(Context context) {
		if (instance == null) {
			instance = new EventReporter(context);
		}
		return instance;
	}


	/**
	 * 添加事件
	 */
	public void addEvent(EventRecord event) {
		synchronized (pendingEvents) {
			pendingEvents.add(event);
		}
	}

	/**
	 * 到达上报间隔时发送要上报的事件
	 */
	public void sendIfDue(long currentTime) {
		// With the default interval of 0, any call at or after the last run's start posts a send.
		if (lastReportTime + reportIntervalMs <= currentTime) {
			sendHandler.post(sendTask);
		}
	}

	/**
	 * 立即触发发送
	 */
	public void flush() {
		// 在子线程中去执行发送逻辑
		sendHandler.post(sendTask);
	}


	/**
	 * 将事件列表保存到本地缓存文件
	 */
	private void cacheFailedEvents(List<EventRecord> events) {
		if (events == null || events.isEmpty()) {
			return;
		}
		//将相应的数据serialize成String，随后转为字节数组写入本地
		if (!eventCache.save(serialize(events).getBytes())) {
			// Cache失败的，也要重新添加到待上报的队列中
			synchronized (pendingEvents) {
				// Putting them back at the front keeps them ahead of events added since they were
				// taken.
				pendingEvents.addAll(0, events);
			}
			Logger.error(TAG, "failed save events");
		}
	}

	@Override
	protected Response doRequest(String url, Map<String, String> params, byte[] data, String method) {
		// Writes into the map it is given, which from sendPending is commonParams, so these keys
		// are refreshed on each upload.
		params.put("ts", String.valueOf(System.currentTimeMillis()));
		params.put("udId", udId);
		params.put("uid", SogouPlus.getUserId());
		params.put("sgId", SogouPlus.getSgId());
		params.put("token", token);
		return httpClient.postObject(baseUrl + url, params, data, new TypeToken<Response<Object>>() {
		}.getType(), dnsEnabled);
	}

	long lastReportTime = 0;
	private TaskExecutor.SafeTask sendTask = new TaskExecutor.SafeTask() {
		@Override
		public void doWork() {
			// The start time is stored and persisted before sending, so a failed run still counts
			// toward the interval.
			lastReportTime = System.currentTimeMillis();
			PrefsUtils.putLong(context, lastReportKey, lastReportTime);

			int status = sendPending();
			// A status of 0 or 2 stops and calls onSendDone. Status 3 means another cache file
			// remains, so it retries in 1 s. Anything else, including 1 and server statuses,
			// retries in 10 s.
			switch (status) {
			case 0:
			case 2:
				onSendDone();
				break;
			case 3:
				//还有缓存待发送，1秒后继续
				long retryInSec = 1;
				sendHandler.postDelayed(sendTask, retryInSec * 1000);
				break;
			default:
				//出现其他状态，间隔10s，再做上传
				sendHandler.postDelayed(sendTask, 10 * 1000);
			}
		}
	};

	/**
	 * 发送本地缓存文件或待上报的事件
	 * @return 0: 网络不可用, 1: 读取缓存失败, 2: 没有更多事件, 3: 还有缓存待发送, 其他: 服务端返回的状态
	 */
	@SuppressWarnings("rawtypes")
	private int sendPending() {
		List<EventRecord> events = null;
		// Swapping in a fresh list under the lock hands the whole queue to this run while addEvent
		// fills the new list.
		synchronized (pendingEvents) {
			if (!pendingEvents.isEmpty()) {
				events = pendingEvents;
				pendingEvents = new ArrayList<EventRecord>();
			}
		}

		//如果网络不能正常运作
		if (!httpClient.isNetworkAvailable()) {
			Logger.error(TAG, "network not ok");
			cacheFailedEvents(events);

			if (pendingEntry == null) {
				pendingEntry = eventCache.peekFirst();
			}
			return 0;
		}

		byte[] data = null;
		if (pendingEntry != null) {
			// An unreadable file is released and the next first entry becomes pending, and the
			// taken events go to the cache.
			if ((data = pendingEntry.getData()) == null) {
				cacheFailedEvents(events);
				eventCache.release(pendingEntry);
				pendingEntry = eventCache.peekFirst();
				return 1;
			}
			Logger.debug(TAG, "send event@" + pendingEntry.getFileName());
		} else if (events == null || events.isEmpty()) {
			Logger.debug(TAG, "no more events");
			return 2;
		} else {
			data = serialize(events).getBytes();
			Logger.debug(TAG, "send event@realtime");
		}

		Response response = request(getApiPath(), commonParams, data, "POST");
		int status = response.getStatus();
		// Only status 4 counts as delivered. For any other status the taken events go to the cache
		// and the status is returned to sendTask.
		if (status != 4) {
			cacheFailedEvents(events);
			if (pendingEntry == null) {
				pendingEntry = eventCache.peekFirst();
			}
			return status;
		}

		// A sent file did not include the events queued this run, so those are cached and the file
		// is deleted. With one file and five queued events, success removes the file, writes the
		// five to a new file, and returns 3 because that file is now first.
		if (pendingEntry != null) {
			cacheFailedEvents(events);
			eventCache.release(pendingEntry);
			pendingEntry = eventCache.peekFirst();
		}
		//还有缓存文件时稍后继续发送
		return pendingEntry != null ? 3
				: 2;
	}

	/**
	 * Called by sendTask after a run returning 0 or 2; it does nothing in this class.
	 */
	void onSendDone() {
	};

	protected String getThreadName() {
		return "EventReportThread";
	};

	protected String getCacheDirName() {
		return "event_cache";
	}

	protected String getApiPath() {
		return "/api/v1/event";
	}

	@SuppressWarnings("rawtypes")
	protected String serialize(List events) {
		return JsonUtils.toJson(events);
	}
}
