/*
 * Holds the parameters of one update download and starts it on a ContextThread running
 * UpdateDownloader, which reads the package-private fields directly. startDownload also sets the
 * static updateDir, which all instances and the downloader share.
 */
package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.sso.authn.ContextThread;
import com.cmcc.sso.config.SdkInfo;

import java.io.File;

/**
 * 升级管理
 * 
 */
public final class UpdateManager {
	Context context;
	String version;
	String expectedHash;
	String serverUrl;
	private String timestamp;
	private String fileDir;
	private String appId;
	/**
	 * Stays null until startDownload runs; the downloader builds its file paths from it.
	 */
	public static String updateDir = null;

	public UpdateManager(Context context, String fileDir, String timestamp, String appId, String serverUrl, String version,
			String expectedHash) {
		this.fileDir = fileDir;
		this.timestamp = timestamp;
		this.serverUrl = serverUrl;
		this.appId = appId;
		this.context = context;
		this.version = version;
		this.expectedHash = expectedHash;
	}


	/**
	 * 开始下载
	 */
	public final void startDownload() {
		updateDir = SdkInfo.resolveUpdateDir(context.getFilesDir().getPath());
		final File dir = new File(updateDir);
		if (!dir.exists() || !dir.isDirectory()) {
			// mkdir creates only the last directory level of the path.
			dir.mkdir();
		}
		new ContextThread(context, new UpdateDownloader(this, fileDir,
				appId, timestamp, dir)).start();
	}
}
