/*
 * Copies the current logcat buffer once into a file on its own thread. Lines are appended in
 * batches, and logcat is cleared afterwards. The thread ends when the dump has been read through.
 */
package com.cmcc.sso.utils;

import com.cmcc.proxy.GbaProxyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Title: LogCollector.java
 * Description: 日志收集线程
 */
final class LogCollector implements Runnable {
	private File logFile = null;

	//日志记录器，用来把logcat日志记录到文件
	LogCollector(LogManager logManager, File logFile) {
		this.logFile = logFile;
	}

	//日志记录线程
	@Override
	public void run() {
		OutputStream outputStream = null;
		BufferedReader bufferedReader = null;
		StringBuffer logBuffer = null;

		try {
			// Append mode keeps the file's earlier content.
			outputStream = new FileOutputStream(this.logFile, true);
			Process process = GbaProxyManager.execCommand("logcat -d");
			bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			logBuffer = new StringBuffer();
			String log = null;
			int logCount = 0;

			while((log = bufferedReader.readLine()) != null) {
				logBuffer.append(log + "\n");
				// The counter is incremented before the comparison, so a batch is written on every
				// 51st line; leftover lines are written in the finally block.
				if(++logCount > 50) {
					logCount = 0;
					if(logBuffer.toString() != null) {
						outputStream.write(logBuffer.toString().getBytes());
						outputStream.flush();
						logBuffer.delete(0, logBuffer.length());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Runs even when the dump failed, so the logcat buffer is cleared whether or not
				// its lines reached the file.
				GbaProxyManager.execCommand("logcat -c");
				Logger.debug("thread " + Thread.currentThread().getId() + " log thread stopping ...");
				if(outputStream != null) {
					// Writes the final partial batch before closing.
					if(logBuffer != null && logBuffer.toString() != null) {
						outputStream.write(logBuffer.toString().getBytes());
					}

					outputStream.flush();
					outputStream.close();
				}

				if(bufferedReader != null) {
					bufferedReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}
}
