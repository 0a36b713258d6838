/*
 * Singleton that runs at most one daemon thread at a time to copy logcat into a log file.
 * prepareLogFile picks that file. A missing file or missing lastLogTime records the current time.
 * A lastLogTime outside the current month clears the log files and starts over. A file over 2 MiB
 * switches to the next file name from FileUtils. startLogging does nothing while the previous
 * thread is alive.
 */
package com.cmcc.sso.utils;

import android.content.Context;
import android.text.TextUtils;

import com.cmcc.proxy.GbaProxyManager;
import com.cmcc.sso.config.SdkInfo;

import java.io.File;
import java.io.IOException;

/**
 * Title: LogManager.java
 * Description: 本地日志输出管理器
 */
public final class LogManager {
	private static final LogManager instance = new LogManager();
	private Thread logThread = null;

	public static LogManager getInstance() {
		return instance;
	}

	private static File prepareLogFile(Context context) {
		File logFile = new File(SdkInfo.getLogFilePath(context));
		if(!logFile.exists()) {
			GbaProxyManager.commitStringPref(context, "lastLogTime", "" + System.currentTimeMillis());
		} else {
			String lastLogTime = GbaProxyManager.getStringPref(context, "lastLogTime", "");
			Logger.debug("last log time: " + lastLogTime);
			if(TextUtils.isEmpty(lastLogTime)) {
				GbaProxyManager.commitStringPref(context, "lastLogTime", "" + System.currentTimeMillis());
			} else {
				// 2.097152E6F equals 2 × 1024 × 1024 bytes, compared against the file length in
				// bytes.
				float fileLength = logFile.length();
				if(!GbaProxyManager.isSameMonth(lastLogTime)) {
					FileUtils.clearLogFiles(context);
					GbaProxyManager.commitStringPref(context, "lastLogTime", "" + System.currentTimeMillis());
					logFile = new File(SdkInfo.getLogFilePath(context));
				} else if(fileLength > 2.097152E6F) {
					String nextLogFile = FileUtils.nextLogFile(context);
					Logger.debug(logFile.getName() + " log file is full, changing log file to " + nextLogFile);
					logFile = new File(nextLogFile);
				}
			}
		}

		// If creation fails, null is returned and startLogging starts no thread.
		if(!logFile.exists()) {
			try {
				logFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				logFile = null;
			}
		}

		return logFile;
	}

	/**
	 * Synchronized so two callers cannot both see no live thread and each start a collector.
	 */
	public synchronized void startLogging(Context context) {
		if(this.logThread == null || !this.logThread.isAlive()) {
			if(context != null) {
				File logFile = prepareLogFile(context);
				if(logFile != null) {
					this.logThread = new Thread(new LogCollector(this, logFile));

					try {
						// A daemon thread does not keep the runtime from exiting.
						this.logThread.setDaemon(true);
						if(!this.logThread.isAlive()) {
							this.logThread.start();
						}
					} catch (Exception e) {
						Logger.debug("start log thread failed...");
					}
				}
			}
		}
	}
}
