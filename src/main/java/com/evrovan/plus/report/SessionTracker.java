/*
 * Turns activity resume and pause calls, custom events and activity checks into typed
 * EventRecords: 0 and 1 for session start and end, 2 and 3 for page start and end, 5 for hourly
 * counts, 9 for active times and 10 for events with attributes. Session state lives in default
 * SharedPreferences, so a session can outlast the process. A resume that comes more than the
 * session timeout after the last pause closes the old session and opens a new one. Session records
 * go to the EventReporter singleton and all others go to the RealtimeEventReporter singleton. A
 * pause arms a 3-second timer on its own handler thread that flushes event counts and the realtime
 * reporter, and a quick resume cancels it.
 */
package com.evrovan.plus.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.evrovan.plus.SogouPlus;
import com.evrovan.plus.model.EventRecord;
import com.evrovan.plus.model.report.ActiveTimes;
import com.evrovan.plus.model.report.ActivityRecord;
import com.evrovan.plus.model.report.CountInfo;
import com.evrovan.plus.model.report.EventInfo;
import com.evrovan.plus.model.report.PageStat;
import com.evrovan.plus.model.report.SessionInfo;
import com.evrovan.plus.util.AppUtil;
import com.evrovan.plus.util.DeviceHelper;
import com.evrovan.plus.util.JsonUtils;
import com.evrovan.plus.util.Logger;
import com.evrovan.plus.util.PrefsUtils;
import com.evrovan.plus.util.TaskExecutor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionTracker {
    private static final String TAG = SessionTracker.class.getCanonicalName();
    private EventReporter sessionReporter;
    private EventReporter reporter;
    private final Map<String, Long> activityStarts = new HashMap<>();
    /**
     * A pause followed by a resume within this many milliseconds cancels the pending flush and
     * keeps the same session.
     */
    private static long pauseThreshold = 3000; // 3s
    /**
     * End of the current hourly counting bucket in epoch milliseconds; it is 0 until the first
     * resume or flush sets it.
     */
    private static long countsDeadline = 0;
    private Map<String, Integer> eventCounts = new HashMap<>();
    /**
     * Both are 0 until loadActiveTimes reads them from preferences, and they are shared by the
     * class as static fields.
     */
    private static long activeDeadline = 0;
    private static long lastActiveTime = 0;
    /**
     * Null until loadActiveTimes first runs, then replaced with a fresh list each time it is
     * flushed.
     */
    private List<Long> activeTimes = null;

    private String appVersion;
    private static SessionTracker instance;
    // 是否记录用户在Activity的访问情况
    private boolean recordActivities = false;

    /**
     * Lazily creates the single tracker; the context is only used during construction.
     */
    public static synchronized SessionTracker getInstance(Context context) {
        if (instance == null) {
            instance = new SessionTracker(context);
        }
        return instance;
    }

    private SessionTracker(Context context) {
        appVersion = DeviceHelper.getInfo(context).getAppVer();
        this.sessionReporter = EventReporter.getInstance(context);
        this.reporter = RealtimeEventReporter.getInstance(context);
        // The field initializer that sets timerHandler to null runs before this constructor body,
        // so the handler assigned here is the one that stays.
        HandlerThread handlerThread = new HandlerThread("RTReportTimer");
        handlerThread.start();
        timerHandler = new Handler(handlerThread.getLooper());
    }

    private void handleResume(Context context, long now) {
        ensureCountsDeadline(now);
        // The class name of the given context serves as the page name, so callers pass the
        // activity itself.
        String activityName = context.getClass().getName();
        SharedPreferences prefs = PrefsUtils.getDefaultPrefs(context);
        if (prefs == null) {
            throw new RuntimeException("pref == null in " + activityName + " at " + now);
        }

        activityStarts.put(activityName, now);
        Logger.debug(TAG, "onResume for " + activityName);

        SharedPreferences.Editor edit = prefs.edit();
        // activate_time is written only once, on the first resume ever recorded.
        long activateTime = prefs.getLong("activate_time", 0);

        if (activateTime == 0) {
            edit.putLong("activate_time", now);
        }

        int lastVersionCode = prefs.getInt("version_code", 0);
        int currentVersionCode = AppUtil.getVersionCode(context);

        // After a version change, the session keys are removed and committed right away, so the
        // reads below see start and pause as 0. That starts a new session without an end event.
        if ((lastVersionCode != 0) && (currentVersionCode != lastVersionCode)) {
            Logger.info(TAG, "restart session after upgrade in " + activityName);

            edit.putInt("version_code", currentVersionCode);
            edit.remove("session_start_time");
            edit.remove("last_resume_time");
            edit.remove("last_pause_time");
            if (recordActivities) {
                edit.remove("session_activities");
            }
            edit.commit();
        }

        long sessionStart = prefs.getLong("session_start_time", 0);
        long lastPauseTime = prefs.getLong("last_pause_time", 0);

        // Uses the previous pause time before it is overwritten below, so the page interval is the
        // time since the last pause.
        reportPageStart(activityName, now, lastPauseTime);

        // Example with a timeout of 30000 ms and a last pause at 10000: a resume at 12000 cancels
        // the timer, one at 25000 continues the session, and one at 50000 starts a new session
        // with interval 40000. On first run lastPauseTime is 0, so a new session starts with no
        // end event.
        if (lastPauseTime + pauseThreshold > now) {
            timerHandler.removeCallbacks(pauseTimer);
        } else if (lastPauseTime + SogouPlus.getSessionTimeout() < now) {
            if (lastPauseTime > 0) {
                // Duration runs from session start to last pause, so time spent in the background
                // is not counted.
                long sessionDuration = lastPauseTime - sessionStart;
                Logger.debug(TAG, "End last session in " + activityName + ". last session time: " + sessionDuration / 1000 + "s");
                SessionInfo sessionInfo = new SessionInfo();
                sessionInfo.start = sessionStart;
                sessionInfo.duration = sessionDuration;
                if (recordActivities) {
                    sessionInfo.activities = new ArrayList<>();
                    String activities = prefs.getString("session_activities", "");
                    if (!TextUtils.isEmpty(activities)) {
                        edit.remove("session_activities");
                        // The stored list is comma-joined JSON objects, and the brackets turn it
                        // into a JSON array for parsing.
                        String allActivities = "[" + activities + "]";
                        sessionInfo.activities = JsonUtils.fromJsonType(allActivities,
                                new TypeToken<List<ActivityRecord>>() {
                                }.getType());
                    }
                }
                // event type 1: session end
                sessionReporter.addEvent(new EventRecord(1, now, appVersion, sessionInfo));
            }

            Logger.debug(TAG, "Start new session in " + activityName + ". start at: " + now / 1000 + "s");

            edit.putLong("session_start_time", now);
            SessionInfo sessionInfo = new SessionInfo();
            sessionInfo.start = now;
            if (lastPauseTime > 0) {
                sessionInfo.interval = now - lastPauseTime;
            } else {
                sessionInfo.interval = 0;
            }
            // event type 0: session start
            sessionReporter.addEvent(new EventRecord(0, now, appVersion, sessionInfo));
        } else {
            Logger.debug(TAG, "Continue last session in " + activityName + ", start from " + sessionStart);
        }

        // On first run the version code is recorded so that a later upgrade can be detected.
        if (lastVersionCode == 0) {
            edit.putInt("version_code", currentVersionCode);
        }

        // Resume also writes the pause time, so a process that ends without onPause still leaves a
        // time for the next timeout check.
        edit.putLong("last_resume_time", now);
        edit.putLong("last_pause_time", now);
        edit.commit();

        sessionReporter.sendIfDue(now);
    }

    private void handlePause(Context context, long now) {
        // Armed before anything else, so the counts and realtime flush happen 3 s later unless a
        // resume removes the callback first.
        timerHandler.postDelayed(pauseTimer, pauseThreshold);
        String activityName = context.getClass().getName();

        SharedPreferences prefs = PrefsUtils.getDefaultPrefs(context);
        if (prefs == null) {
            throw new RuntimeException("pref == null in " + activityName + " at " + now);
        }
        // Defaults to now, which gives a zero-length page end when no resume time is stored.
        long lastResumeTime = prefs.getLong("last_resume_time", now);
        reportPageEnd(activityName, now, lastResumeTime);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("last_resume_time", now);
        edit.putLong("last_pause_time", now);
        edit.commit();

        // Start times are kept only in memory, so after a process restart the matching pause logs
        // an error and records no activity.
        Long startTime = activityStarts.remove(activityName);
        if (startTime == null) {
            Logger.error(TAG, "activity start time not set in " + activityName);
            return;
        }
        long duration = now - startTime;
        Logger.debug(TAG, "onPause for " + activityName + ", duration:" + duration / 1000);


        if (recordActivities) {
            ActivityRecord activityRecord = new ActivityRecord(activityName, duration);
            // Appends one JSON object to the comma-joined string that handleResume later wraps
            // into an array.
            String activities = prefs.getString("session_activities", "");
            if (!TextUtils.isEmpty(activities)) {
                activities += ",";
            }

            activities += JsonUtils.toJson(activityRecord);

            // Both changes go through one editor, so the new string is what gets committed.
            edit.remove("session_activities");
            edit.putString("session_activities", activities);
            edit.commit();
        }
    }

    /**
     * Runs on the RTReportTimer thread and shares eventCounts with onEvent through the lock on
     * this.
     */
    private TaskExecutor.SafeTask pauseTimer = new TaskExecutor.SafeTask() {
        @Override
        public void doWork() {
            long now = System.currentTimeMillis();
            flushEventCounts(now);
            reporter.flush();
        }
    };

    private Handler timerHandler = null;

    public void onResume(Context context, long now) {
        handleResume(context, now);
    }

    public void onPause(Context context, long now) {
        handlePause(context, now);
    }

    private void reportPageStart(String name, long now, long lastPauseTime) {
        PageStat page = new PageStat();
        page.start = now;
        if (lastPauseTime > 0) {
            page.interval = now - lastPauseTime;
        } else {
            page.interval = 0;
        }
        page.page = name;
        reporter.addEvent(new EventRecord(2, now, appVersion, page));
        reporter.flush();
    }

    private void reportPageEnd(String name, long now, long startTime) {
        PageStat page = new PageStat();
        page.start = startTime;
        page.duration = now - startTime;
        page.page = name;
        reporter.addEvent(new EventRecord(3, now, appVersion, page));
        reporter.flush();
    }

    public void logMessage(Context context, int level, String tag, String message, long now) {
        Map<String, String> attribs = new HashMap<>();
        attribs.put("level", String.valueOf(level));
        attribs.put("tag", tag);
        attribs.put("msg", message);
        onEventWithAttribs(context, "pluslog", attribs, now);
    }

    public void onEventWithAttribs(Context context, String eventId, Map<String, String> attribs, long now) {
        String activityName = context.getClass().getName();
        Logger.debug(TAG, "onEvent with " + eventId + " in " + activityName + ". at: " + now / 1000 + "s");

        EventInfo event = new EventInfo();
        event.id = eventId;
        event.attribs = attribs;

        reporter.addEvent(new EventRecord(10, now, appVersion, event));
        reporter.flush();
    }

    public void onEvent(Context context, String eventId, long now) {
        String activityName = context.getClass().getName();
        Logger.debug(TAG, "onEvent with " + eventId + " in " + activityName + ". at: " + now / 1000 + "s");

        // A deadline still at 0 also triggers this, so the first call sets an hourly bucket even
        // when there is nothing to send.
        if (now >= countsDeadline) {
            flushEventCounts(now);
        }
        synchronized (this) {
            Integer count = eventCounts.get(eventId);

            if (count == null) {
                count = 1;
            } else {
                count++;
            }
            eventCounts.put(eventId, count);
        }
    }

    private void ensureCountsDeadline(long now) {
        if (countsDeadline == 0) {
            countsDeadline = nextHourEnd(now);
        }
    }

    /**
     * Swaps the map under the lock so that counting continues into a fresh map while the old one
     * is reported. The start is one hour before the deadline; for example, a deadline of 15:00
     * gives a start of 14:00.
     */
    private void flushEventCounts(long now) {
        Map<String, Integer> counts = null;
        synchronized (this) {
            if (eventCounts.size() > 0) {
                counts = eventCounts;
                eventCounts = new HashMap<>();
            }
        }

        if (counts != null) {
            CountInfo countInfo = new CountInfo();
            countInfo.counts = counts;
            countInfo.start = countsDeadline - 3600 * 1000;
            // event type 5: hourly event counts
            reporter.addEvent(new EventRecord(5, now, appVersion, countInfo));
        }

        // Recomputed even when nothing was counted, which moves the deadline forward once the hour
        // has passed.
        countsDeadline = nextHourEnd(now);
        Logger.debug(TAG, "endEventCounts at: " + now);
    }

    /**
     * Rounds down to the hour in the local time zone and adds one hour. For example, 14:37:12.500
     * gives 15:00:00.000, and exactly 15:00 gives 16:00.
     */
    static long nextHourEnd(long now) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        calendar.add(Calendar.HOUR_OF_DAY, 1);

        return calendar.getTimeInMillis();
    }

    /**
     * Records a time only when the hourly deadline has passed or the clock has moved backwards, so
     * repeated calls within an hour add nothing. Every call still flushes whatever has been
     * recorded.
     */
    public void checkSession(Context context, long now) {
        String activityName = context.getClass().getName();
        Logger.debug(TAG, "onActive in " + activityName + ". at: " + now / 1000 + "s");
        loadActiveTimes(context);

        if (now >= activeDeadline || now < lastActiveTime) {
            activeDeadline = nextHourEnd(now);
            activeTimes.add(now);
            PrefsUtils.putString(context, "active_time", JsonUtils.toJson(activeTimes));
        }

        lastActiveTime = now;
        PrefsUtils.putLong(context, "last_active_time", lastActiveTime);
        flushActiveTimes(context, now);
    }

    private void loadActiveTimes(Context context) {
        // Lazily loads the statics. With no stored time, the deadline becomes nextHourEnd(0), so
        // the first real call always records a time.
        if (lastActiveTime == 0) {
            lastActiveTime = PrefsUtils.getLong(context, "last_active_time", 0);
        }
        if (activeDeadline == 0) {
            activeDeadline = nextHourEnd(lastActiveTime);
        }
        if (activeTimes == null) {
            String json = PrefsUtils.getString(context, "active_time", null);
            if (json != null) {
                activeTimes = JsonUtils.fromJsonType(json, new TypeToken<ArrayList<Long>>() {
                }.getType());
            }
            if (activeTimes == null) {
                activeTimes = new ArrayList<>();
            }
        }
    }

    private void flushActiveTimes(Context context, long now) {
        List<Long> fixedTimes = null;
        // Locks the current list object, which is then replaced, and clears the stored copy so
        // that a time is sent only once.
        synchronized (activeTimes) {
            if (activeTimes.size() > 0) {
                fixedTimes = activeTimes;
                activeTimes = new ArrayList<>();
                PrefsUtils.remove(context, "active_time");
            }
        }
        if (fixedTimes != null) {
            ActiveTimes activeTimes = new ActiveTimes();
            activeTimes.active = fixedTimes;
            // event type 9: active times
            reporter.addEvent(new EventRecord(9, now, appVersion, activeTimes));
        }

        // Called on every check, even when no active-time record was added.
        reporter.flush();
    }
}
