/*
 * Keeps a JSON array of pending log records in a single string preference and decides when, and
 * how many, are handed out for upload. cacheLogFromBundle and cacheLogs append records.
 * takeCachedLogs and extractLogsBefore remove them by rewriting the preference with the records
 * they did not take. Limits come from a server config that applyUploadConfig saves into separate
 * preferences and loadLimits copies into the static fields. A per-day counter, stored as the day
 * text followed by a count, tracks the upload quota.
 */
package com.cmcc.sso.utils;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.proxy.GbaProxyManager;
import com.cmcc.sso.authn.JsonRequest;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Title: LogCache.java
 * Description: 日志缓存处理工具类
 */
public final class LogCache {
	/**
	 * Daily upload quota; 10 until loadLimits reads "limitm".
	 */
	private static int mobileLimit = 10;
	/**
	 * Age after which cached records are forced out; 604800000 ms is seven days, replaced by
	 * limitN days from the config.
	 */
	private static long retainMillis = 604800000L;
	/**
	 * Cap on the number of cached records; the config value limitX is counted in thousands.
	 */
	private static int maxCacheSize = 20000;
	

	//日志缓存
	public static JSONObject cacheLogFromBundle(Context context, Bundle bundle) {
		// Stays null when the bundle has no log or it fails to parse; otherwise the record is
		// returned even when a full cache keeps it from being stored.
		JSONObject result = null;
		String logForUpload = bundle.getString("logforupload");
		if(TextUtils.isEmpty(logForUpload)) {
			Logger.error("log from sso_sdk is empty, ignore...");
		} else {
			JsonRequest request;
			try {
				request = new JsonRequest(logForUpload);
			} catch (Exception e) {
				e.printStackTrace();
				return result;
			}

			request.setResponseTime("" + System.currentTimeMillis());
			if(bundle.containsKey("passid")) {
				request.setPassId(bundle.getString("passid"));
			}

			request.setTraceId(LogUtils.getTraceId(bundle));
			// Two separate toJson calls: one object is returned, the other is stored in the cache.
			result = request.toJson();
			JSONObject logJson = request.toJson();
			if(logJson != null) {
				Logger.debug("caching: " + logJson.toString());
				JSONArray cacheLog = loadCachedLogs(context);
				// At the cap, the record is dropped only when the sizelimit switch is stored as 0;
				// otherwise it is still appended, so the cache grows past the cap and
				// takeLogsForUpload then forces an upload.
				if(cacheLog.length() >= maxCacheSize) {
					if(!isUploadEnabled(context, "sizelimit", true)) {
						Logger.debug("log cache is fulled, ignoring this log...");
						return result;
					}
					Logger.debug("log cache is fulled, cache for force uploading ...");
				}
				cacheLog.put(logJson);
				Logger.debug("ALL CACHE SIZE: " + cacheLog.length());
				GbaProxyManager.saveStringPref(context, "logforuploadcontent", cacheLog.toString());
			}
		}
		return result;
	}
	
	//缓存日志
	public static void cacheLogs(Context context, JSONArray logArray) {
		if(logArray != null && logArray.length() > 0) {
			Logger.debug("caching: " + logArray.toString());
			JSONArray cacheLog = loadCachedLogs(context);
			// A full cache drops the whole batch regardless of the sizelimit switch, while a cache
			// just under the cap takes the whole batch, e.g. cap 20000 with 19999 cached plus a
			// batch of 10 leaves 20009.
			if(cacheLog.length() >= maxCacheSize) {
				Logger.debug("log cache is fulled, ignoring this log...");
			} else {
				try {
					for(int index = 0; index < logArray.length(); ++index) {
						cacheLog.put(logArray.get(index));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Logger.debug("ALL CACHE SIZE: " + cacheLog.length());
				GbaProxyManager.saveStringPref(context, "logforuploadcontent", cacheLog.toString());
			}
		}
	}
	
	//获取缓存中的日志，可以指定获取缓存中的获取条目个数、获取日期等
	public static JSONArray takeCachedLogs(Context context, int requestCount, boolean isCheckLimit, Date date) {
		if(requestCount <= 0) {
			return new JSONArray();
		} else {
			try {
				JSONArray cachedLogs = loadCachedLogs(context);
				if(requestCount > cachedLogs.length()) {
					requestCount = cachedLogs.length();
				}

				// Records are taken in cache order until requestCount is reached. One qualifies if
				// the day text is empty, it has no requestTime, or its normalized requestTime
				// contains the day text; all others stay cached. Example: requestCount 5 with
				// three matching records gives a count of 3, all three are taken, and an empty
				// array is saved.
				String dateText = LogUtils.formatDay(date);
				Logger.debug("getting cache log for: " + dateText);
				JSONArray remainingLogs = new JSONArray();
				JSONArray result = new JSONArray();

				for(int i = 0; i < cachedLogs.length(); ++i) {
					JSONObject logJson = (JSONObject) cachedLogs.get(i);
					if(result.length() < requestCount) {
						String cacheDate = logJson.optString("requestTime");
						if(TextUtils.isEmpty(dateText) || TextUtils.isEmpty(cacheDate)) {
							result.put(logJson);
							continue;
						}
						if(LogUtils.normalizeTime(cacheDate).contains(dateText)) {
							result.put(logJson);
							continue;
						}
						remainingLogs.put(logJson);
					} else {
						remainingLogs.put(logJson);
					}
				}

				Logger.debug("log count expected: " + requestCount);
				Logger.debug("log count getted: " + result.length());
				Logger.debug("ALL CACHE SIZE: " + remainingLogs.length());
				// Taken records are removed by saving only the rest, so after this call the
				// returned records exist only in the result.
				GbaProxyManager.saveStringPref(context, "logforuploadcontent", remainingLogs.toString());
				return result;
			} catch (Exception e) {
				return new JSONArray();
			}
		}
	}
	
	//读取日志上传配置
	public static void loadLimits(Context context) {
		String limitM = GbaProxyManager.getPrefString(context, "limitm");
		if(!TextUtils.isEmpty(limitM)) {
			// Integer.valueOf throws NumberFormatException on non-numeric text; this method does
			// not catch it, while applyUploadConfig wraps its call.
			mobileLimit = Integer.valueOf(limitM).intValue();
			Logger.debug("limit M: " + limitM);
		}

		String limitX = GbaProxyManager.getPrefString(context, "limitx");
		if(!TextUtils.isEmpty(limitX)) {
			maxCacheSize = Integer.valueOf(limitX).intValue();
			// Only positive values are scaled, e.g. "20" becomes 20000; 0 or a negative value is
			// kept as is, which makes every cache count as full.
			if(maxCacheSize > 0) {
				maxCacheSize *= 1000;
			}

			Logger.debug("limit X: " + limitX);
		}

		String limitN = GbaProxyManager.getPrefString(context, "limitn");
		if(!TextUtils.isEmpty(limitN)) {
			int days = Integer.valueOf(limitN).intValue();
			// Casting to long before multiplying avoids int overflow; 7 days gives 604800000 ms.
			retainMillis = (long) days * 24L * 3600L * 1000L;
			Logger.debug("limit N: " + limitN);
		}

	}
	
	//保存日志配置
	public static void applyUploadConfig(Context context, String logconfig) {
		if(!TextUtils.isEmpty(logconfig)) {
			JSONObject config;
			try {
				config = new JSONObject(logconfig);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			// Missing keys are saved as empty strings; isUploadEnabled then treats that switch as
			// on, and loadLimits leaves the matching static field at its current value.
			String sizeLimit = config.optString("sizelimit", "");
			String norLog = config.optString("norlog", "");
			String crashLog = config.optString("crashlog", "");
			String timeLimit = config.optString("timelimit", "");
			String limitM = config.optString("limitM", "");
			String limitX = config.optString("limitX", "");
			String limitN = config.optString("limitN", "");
			GbaProxyManager.saveStringPref(context, "sizelimit", sizeLimit);
			GbaProxyManager.saveStringPref(context, "norlog", norLog);
			GbaProxyManager.saveStringPref(context, "crashlog", crashLog);
			GbaProxyManager.saveStringPref(context, "timelimit", timeLimit);
			GbaProxyManager.saveStringPref(context, "limitm", limitM);
			GbaProxyManager.saveStringPref(context, "limitx", limitX);
			GbaProxyManager.saveStringPref(context, "limitn", limitN);

			try {
				loadLimits(context);
			} catch (Exception e) {
				Logger.warn("read log upload config failed....");
			}
		}
	}

	/**
	 * Stores the day's total uploaded count as today's text followed by the number, with the new
	 * uploads capped at the remaining quota. Example: limit 10 with 6 already uploaded leaves 4
	 * remaining; uploading 7 is capped to 4, and 10 - 4 + 4 = 10 is stored.
	 */
	public static void recordUploadedCount(Context context, int uploadLogCount) {
		int remainingCount = getRemainingUploadQuota(context);
		String logDate = LogUtils.formatToday();
		int uploaded = uploadLogCount;
		if(uploadLogCount > remainingCount) {
			uploaded = remainingCount;
		}

		uploaded = mobileLimit - remainingCount + uploaded;
		Logger.debug("uploaded in mobile: " + uploaded);
		GbaProxyManager.saveStringPref(context, "uploadedinmobile", logDate + uploaded);
	}

	/**
	 * The first call on a new day, or ever, stores today and returns true; later calls on the same
	 * day return false.
	 */
	public static boolean shouldCheckUploadConfig(Context context) {
		String lastCheckTime = GbaProxyManager.getPrefString(context, "lastcheckuploadconfigtime");
		String checkDate = LogUtils.formatToday();
		boolean shouldCheck = true;
		if(TextUtils.isEmpty(lastCheckTime)) {
			GbaProxyManager.saveStringPref(context, "lastcheckuploadconfigtime", checkDate);
		} else if(lastCheckTime.equals(checkDate)) {
			shouldCheck = false;
		} else {
			GbaProxyManager.saveStringPref(context, "lastcheckuploadconfigtime", checkDate);
		}

		return shouldCheck;
	}
	
	//判断日志是否允许上传
	private static boolean isUploadEnabled(Context context, String key, boolean defaultValue) {
		// Starts true, so a null context, an empty key or an unset preference counts as enabled;
		// any stored number other than 0 enables, and non-numeric text throws
		// NumberFormatException.
		boolean enabled = true;
		if(context != null && !TextUtils.isEmpty(key)) {
			String value = GbaProxyManager.getPrefString(context, key);
			if(!TextUtils.isEmpty(value)) {
				enabled = Integer.valueOf(value).intValue() == 0 ? false: true;
				if(!enabled) {
					Logger.warn(key + " upload is disabled, ignoring...");
				}

				return enabled;
			}
		}

		return enabled;
	}
	
	//判断崩溃日志是否允许上传
	public static boolean isCrashLogEnabled(Context context) {
		return isUploadEnabled(context, "crashlog", true);
	}

	//判断普通日志是否允许上传
	public static boolean isNormalLogEnabled(Context context) {
		return isUploadEnabled(context, "norlog", true);
	}
	
	//获取剩余上传量
	public static int getRemainingUploadQuota(Context context) {
		String uploadedInMobile = GbaProxyManager.getPrefString(context, "uploadedinmobile");
		String currentDay = LogUtils.formatToday();
		int remaining = mobileLimit;
		// The stored count applies only if it begins with today's text, so a count from an earlier
		// day resets to the full limit. Example: limit 10 and today's text followed by "3" give 7;
		// an unparseable count also gives the full limit.
		if(!TextUtils.isEmpty(uploadedInMobile) && uploadedInMobile.startsWith(currentDay)) {
			String uploadedCount = uploadedInMobile.substring(currentDay.length());
			if(TextUtils.isEmpty(uploadedCount)) {
				remaining = mobileLimit;
			} else {
				try {
					remaining = mobileLimit - Integer.valueOf(uploadedCount).intValue();
				} catch (Exception e) {
					remaining = mobileLimit;
				}
			}

			return remaining;
		} else {
			return remaining;
		}
	}
	
	//获取日志缓存，获取字符串形式的json数据，并返回为json形式的array数组，没有内容返回一个空array
	private static JSONArray loadCachedLogs(Context context) {
		// An empty or unparseable preference yields an empty array, so the next save overwrites
		// unparseable content.
		try {
			String cacheLogJsonString = GbaProxyManager.getPrefString(context, "logforuploadcontent");
			if(TextUtils.isEmpty(cacheLogJsonString)) {
				return new JSONArray();
			} else {
				return new JSONArray(cacheLogJsonString);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return new JSONArray();
		}
	}
	
	//缓存超出大小或等待超时时，取出需要强制上传的日志，否则返回null
	public static JSONArray takeLogsForUpload(Context context) {
		JSONArray logs = null;
		Calendar calendar;
		// The size rule fires only when the cache is strictly above the cap, which
		// cacheLogFromBundle can cause; it takes up to 5 records with a null date. Otherwise the
		// age rule takes up to 5 records older than now minus retainMillis. null means nothing
		// needs forcing.
		if(isUploadEnabled(context, "sizelimit", true) && loadCachedLogs(context).length() > maxCacheSize) {
			Logger.warn("ATTENTION: log size reach max size, force uploading....");
			logs = takeCachedLogs(context, 5, false, null);
		} else if(isUploadEnabled(context, "timelimit", true)) {
			calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis() - retainMillis);
			logs = extractLogsBefore(context, 5, calendar.getTime());
			if(logs.length() > 0) {
				Logger.warn("ATTENTION: log time reach max wait time, force uploading....");
			} else {
				logs = null;
			}
		}

		return logs;
	}
	
	//从本地缓存拿到一定数量的日志上传
	private static JSONArray extractLogsBefore(Context context, int count, Date date) {
		JSONArray result;
		if(context != null && date != null) {
			result = new JSONArray();
			JSONArray remainingLogs = new JSONArray();
			Calendar calendar = Calendar.getInstance();
			JSONArray cachedLogs = loadCachedLogs(context);
			int takenCount = 0;

			for(int i = 0; i < cachedLogs.length(); ++i) {
				try {
					JSONObject logJson = cachedLogs.getJSONObject(i);
					String requestTime = logJson.optString("requestTime");
					// The limit is a fixed 5; records without requestTime are taken first-come
					// under that same limit.
					if(TextUtils.isEmpty(requestTime) && takenCount < 5) {
						result.put(logJson);
						++takenCount;
					} else if(TextUtils.isEmpty(requestTime)) {
						remainingLogs.put(logJson);
					} else {
						// requestTime is read as epoch milliseconds; a non-numeric value throws,
						// is printed, and leaves that record out of both arrays, so the save drops
						// it from the cache.
						calendar.setTimeInMillis(Long.valueOf(requestTime));
						if(calendar.getTime().before(date) && takenCount < 5) {
							result.put(logJson);
							++takenCount;
						} else {
							remainingLogs.put(logJson);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			Logger.debug("log count expected: " + 5);
			Logger.debug("log count getted: " + result.length());
			Logger.debug("ALL CACHE SIZE: " + remainingLogs.length());
			GbaProxyManager.saveStringPref(context, "logforuploadcontent", remainingLogs.toString());
		} else {
			result = new JSONArray();
		}

		return result;
	}
}
