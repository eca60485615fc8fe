/*
 * Stores crash reports by id. SharedPreferences map each id to a JSON StoredRecord holding the
 * report file name and hourly occurrence counts, and the full report is written once to a file in
 * the exs directory. save either creates the record and file or only bumps the count for the
 * current hour. loadPending reads records and their files back, deleting both, and attaches the
 * counts to each report.
 */
package com.evrovan.plus.report;

import android.content.Context;
import android.content.SharedPreferences;

import com.evrovan.plus.model.report.ErrorReport;
import com.evrovan.plus.util.IoUtils;
import com.evrovan.plus.util.JsonUtils;
import com.evrovan.plus.util.PrefsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 本地错误异常存储器
 *
 */
public class ExceptionStore {

    private static class StoredRecord {
        String fileName;
        Map<Long, Long> counts = new HashMap<Long, Long>();//按小时统计的发生次数
    }

    SharedPreferences prefs;
    private File directory;
    /**
     * Static, so all instances share the end of the current hourly bucket.
     */
    private static long countsDeadline = 0;

    public ExceptionStore(Context context) {
        directory = new File(context.getFilesDir(), "exs");
        if (!directory.exists() || !directory.isDirectory()) {
            directory.mkdir();
        }
        prefs = PrefsUtils.getPrefs(context, "SOGOUPLUS_EXS");
    }

    private boolean saveNewRecord(ErrorReport ex, StoredRecord record) {
        String fileName = writeEventFile(ex);
        if (fileName == null) {
            return false;
        }
        record.fileName = fileName;
        return updateRecord(ex, record);
    }

    private boolean updateRecord(ErrorReport ex, StoredRecord record) {
        // The deadline moves only when a report's time reaches it; earlier reports fall in the
        // current bucket. The key is the deadline minus one hour: with a deadline of 7,200,000 the
        // key is 3,600,000, and its count goes from null to 1, then 2.
        if (ex.ts >= countsDeadline) {
            countsDeadline = SessionTracker.nextHourEnd(ex.ts);
        }
        Long key = countsDeadline - (1 * 3600) * 1000;
        Long count = record.counts.get(key);
        record.counts.put(key, count == null ? 1 : count + 1);
        return putRecord(ex.id, record);
    }


    /**
     * 读取最多count条待上报的异常，并从存储中移除其记录
     */
    public List<ErrorReport> loadPending(int count) {
        List<ErrorReport> loadedExceptions = new ArrayList<ErrorReport>();
        SharedPreferences.Editor editor = prefs.edit();
        Map<String, ?> entries = prefs.getAll();
        // Every visited id is removed from the preferences, including ones whose record cannot be
        // read. The loop stops once count reports are collected, and all removals are committed
        // together at the end.
        for (Map.Entry<String, ?> e : entries.entrySet()) {
            String id = e.getKey();
            StoredRecord record = getRecord(id);
            editor.remove(id);
            if (record == null) {
                continue;
            }
            ErrorReport ex = readEventFile(record);
            // When the report file is missing or unreadable, a bare report carrying only the id is
            // still returned with its counts.
            if (ex == null) {
                ex = new ErrorReport();
                ex.id = id;
            }
            ex.counts = record.counts;
            loadedExceptions.add(ex);
            count -= 1;
            if (count == 0) {
                break;
            }
        }
        editor.commit();
        return loadedExceptions;
    }

    /**
     * Returns false when the report file could not be written. The first sighting of an id writes
     * the full report file; later ones only bump the hourly count.
     */
    public boolean save(ErrorReport ex) {
        StoredRecord rec = getRecord(ex.id);
        if (rec == null) {
            rec = new StoredRecord();
            return saveNewRecord(ex, rec);
        } else {//作了修改，写入本地
            return updateRecord(ex, rec);
        }
    }

    private String writeEventFile(ErrorReport ex) {
        try {
            // The name comes from the first occurrence's timestamp; ts 1500 gives ex1500.dat.
            String fileName = String.format(Locale.US, "%s%d.dat", "ex", ex.ts);
            String json = JsonUtils.toJson(ex);
            IoUtils.writeFile(new File(directory, fileName), json.getBytes());
            return fileName;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 读取记录对应的异常文件，拿到相对应的ErrorReport
     */
    private ErrorReport readEventFile(StoredRecord record) {
        try {
            File file = new File(directory, record.fileName);
            byte[] bytes = IoUtils.readFile(file);
            String json = new String(bytes);
            // The file is deleted after reading and before parsing.
            file.delete();//同时删除了源文件
            return JsonUtils.fromJson(json, ErrorReport.class);
        } catch (Exception e) {
            return null;
        }
    }

    private boolean putRecord(String id, StoredRecord record) {
        // The commit result is not checked, so this returns true in every case.
        prefs.edit().putString(id, JsonUtils.toJson(record)).commit();
        return true;
    }

    /**
     * 得到StoredRecord对象
     */
    private StoredRecord getRecord(String id) {
        String data = prefs.getString(id, "");
        return JsonUtils.fromJson(data, StoredRecord.class);
    }

}
