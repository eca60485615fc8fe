/*
 * Keeps event payloads as files named sce_<ms>.dat in a directory under the app's files dir,
 * mirrored by an in-memory list whose head is the next to send. Loading sorts the files by name
 * and deletes all but the last 10. save appends a new file, peekFirst returns the head, and
 * release deletes a file and drops it from the list.
 */
package com.evrovan.plus.report;

import android.content.Context;

import com.evrovan.plus.util.IoUtils;
import com.evrovan.plus.util.Logger;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 负责缓存Event实例。加载时最多保留10条缓存文件
 *
 */
public class EventFileCache {
	private static final String TAG = EventFileCache.class.getCanonicalName();

	/**
	 * Wraps one cache file. The bytes are either given at save time or read lazily on the first
	 * getData.
	 */
	public static class CacheEntry {
		public CacheEntry(File _file) {
			file = _file;
		}

		public CacheEntry(File _file, byte[] data) {
			file = _file;
			_data = data;
		}

		public File file;
		public byte[] _data;

		public String getFileName() {
			if (file != null) {
				return file.getName();
			}
			return "?";
		}

		/**
		 * Entries are equal when their files have the same absolute path; release relies on this
		 * to remove the entry from the list.
		 */
		@Override
		public boolean equals(Object _other) {
			if (_other instanceof CacheEntry) {
				CacheEntry other = (CacheEntry) _other;
				return file.getAbsolutePath().equals(
						other.file.getAbsolutePath());
			}
			return super.equals(_other);
		}

		public byte[] getData() {
			// A failed read is logged and leaves _data null, so the caller sees null and the next
			// call reads again.
			if (_data == null) {
				try {
					_data = IoUtils.readFile(file);
				} catch (Exception e) {
					Logger.logError(TAG, "error read file " + file.getAbsolutePath(), e);
				}
			}
			return _data;
		}
	}

	private File directory;
	private List<CacheEntry> cachedEntries;

	private FilenameFilter fileFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String name) {
			return name.startsWith("sce_");
		}
	};

	public EventFileCache(Context context, String dirName) {
		directory = new File(context.getFilesDir(), dirName);

		if (!directory.exists() || !directory.isDirectory()) {
			directory.mkdir();
		}

		cachedEntries = loadCachedFiles();
	}

	/**
	 *  加载缓存文件，删除超过10条的旧文件
	 */
	private List<CacheEntry> loadCachedFiles() {
		List<CacheEntry> result = new ArrayList<CacheEntry>();

		File[] files = directory.listFiles(fileFilter);
		if (files != null && files.length > 0) {
			// Names carry the save time in ms, so sorting them puts the oldest first.
			Arrays.sort(files);
			for (File file : files) {
				result.add(new CacheEntry(file));
			}

			// At most 10 files are kept. Surplus entries are dropped from the front, oldest first,
			// and each file is deleted first. With 13 files, the first 3 go.
			while (result.size() > 10) {
				result.get(0).file.delete();
				result.remove(0);
			}
		}

		Logger.debug(TAG, "load " + result.size() + " cached event files");
		return result;
	}

	public CacheEntry peekFirst() {
		if (cachedEntries.isEmpty()) {
			return null;
		}
		return cachedEntries.get(0);
	}

	public boolean save(byte[] data) {
		// Null or empty data counts as saved without writing a file.
		if (data == null || data.length == 0) {
			return true;
		}
		String name = String.format(Locale.US, "%s%d.dat", "sce_", System.currentTimeMillis());
		File file = new File(directory, name);
		try {
			IoUtils.writeFile(file, data);
		} catch (Exception e) {
			Logger.logError(TAG, "error save file " + file.getAbsolutePath(), e);
			return false;
		}
		// The entry is added only after the write succeeds, and at the end of the list, so the
		// head stays the oldest.
		cachedEntries.add(new CacheEntry(file, data));
		Logger.debug(TAG, "save event to " + name + ", total cache count: " + cachedEntries.size());
		return true;
	}

	public void release(CacheEntry entry) {
		entry.file.delete();
		cachedEntries.remove(entry);
		Logger.debug(TAG, "release event " + entry.file.getName() + ", cached:" + cachedEntries.size());
	}
}
