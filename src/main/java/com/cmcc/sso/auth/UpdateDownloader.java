/*
 * Downloads a signed update archive, checks its hash, installs it as the current version's zip in
 * the update directory and prunes older files. The request query is RSA-signed and the body
 * streams into a fixed temporary file. Only a matching hash lets that file be renamed. Cleanup
 * keeps the current version and one other, and the zip is unpacked when the directory lies under
 * the app's files directory. Any exception removes both the temporary file and the zip. The static
 * UpdateManager.updateDir is read throughout, so startDownload must have set it first.
 */
package com.cmcc.sso.auth;

import com.cmcc.proxy.GbaProxyManager;
import com.cmcc.sso.loader.DynamicLoadCore;
import com.cmcc.sso.utils.CodecUtils;
import com.cmcc.sso.utils.FileUtils;
import com.cmcc.sso.utils.Logger;
import com.cmcc.sso.utils.RSAUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

final class UpdateDownloader implements Runnable {
	
	private UpdateManager manager;
	private String fileDir;
	private String appId;
	private String timestamp;
	private File updateDir;
	
	UpdateDownloader(UpdateManager manager, String fileDir, String appId, String timestamp,
			File updateDir) {
		this.manager = manager;
		this.fileDir = fileDir;
		this.appId = appId;
		this.timestamp = timestamp;
		this.updateDir = updateDir;
	}
	
	@Override
	public final void run() {
		// 构造升级查询Request
		final String clientVersion = "1.0";

		String url = manager.serverUrl + "?";
		String query = "filedir=" + fileDir + "&";
		query += "appid=" + appId + "&";
		query += "timestamp=" + timestamp + "&";
		query += "clientversion=" + clientVersion + "&";
		// sqn is a random value from 0 to 1999.
		query += "sqn=" + new Random().nextInt(2000) + "&";
		query += "Phone_ID=" + GbaProxyManager.getAndroidId(manager.context);
		// The signature covers only the query string, without the server URL or the leading '?'.
		// It is appended as the last parameter.
		String data = query + "&" + "signature" + "="
				+ CodecUtils.encode(RSAUtil.getInstance(manager.context).sign(query.getBytes()));
		url += data;
		Logger.debug("url: " + url);

		// 构造临时下载文件名
		File updateTempFile = new File(UpdateManager.updateDir + "/"
				+ "sso-downing.jar.tmp");
		String zipName = DynamicLoadCore.FILE_NAME_PREFIX + manager.version + ".zip";
		String updateFileName = DynamicLoadCore.FILE_NAME_PREFIX + manager.version + ".jar";
		String soFileName = DynamicLoadCore.soFileName(manager.context, manager.version);

		Logger.debug("start downloading...");
		long startTime = System.currentTimeMillis();
		try {
			URL javaurl = new URL(url);
			URLConnection conn = javaurl
					.openConnection();
			conn.setConnectTimeout(20000);
			// The connect timeout is 20 seconds and the read timeout is 10 minutes (600000 ms).
			conn.setReadTimeout(10 * 60 * 1000);

			int dataLength = 0;
			// 1024 bytes为一个下载包
			byte[] buffer = new byte[1024];
			// 写临时文件
			try (InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(updateTempFile)) {
				// read returns -1 at the end of the stream, which ends the loop.
				while ((dataLength = is.read(buffer)) > 0) {
					fos.write(buffer, 0, dataLength);
				}
				fos.flush();
			}
			
			long endTime = System.currentTimeMillis();
			Logger.debug("download finished, SPENT: " + ((endTime - startTime) / 1000.0) + "s, starting parsing");

			// 校验文件哈希
			boolean isVerified = FileUtils.verifyFileHash(
					updateTempFile, manager.expectedHash);
			// On a hash mismatch the download is deleted and the method stops, leaving earlier
			// installed files untouched.
			if (!isVerified) {
				Logger.debug("download file hash don't match, deleting...");
				// 删除下载文件
				if (updateTempFile.exists())
					updateTempFile.delete();
				return;
			}

			// 重命名临时文件,只保留最新的一份临时文件
			if (new File(updateDir.getAbsolutePath() + "/" + zipName).exists())
				new File(updateDir.getAbsolutePath() + "/" + zipName).delete();
			
			// Any zip already named for this version is deleted first so the renamed download can
			// take its place.
			FileUtils.renameFile(updateDir.getAbsolutePath(), "sso-downing.jar.tmp", zipName);

			// 清除除最新版本外其他老版本临时文件
			String keptVersion = "0.0.0.0";
			File file = new File(UpdateManager.updateDir);
			File[] subFile = file.listFiles();
			if (subFile != null) {
				for (File tempFile : subFile) {
					String temp = tempFile.getName();
					if (!temp.endsWith(".zip"))
						tempFile.delete();
					else if (!temp.startsWith(DynamicLoadCore.FILE_NAME_PREFIX))
						tempFile.delete();
					else {
						// The version text lies between the prefix and ".zip". An empty prefix, or
						// a name that starts with ".zip", deletes the file.
						int begin = DynamicLoadCore.FILE_NAME_PREFIX.length();
						int end = temp.indexOf(".zip");
						if (end <= 0 || begin <= 0)
							tempFile.delete();
						else {
							String ver = temp.substring(begin, end);
							int result = DynamicLoadCore.compareVersion(manager.version, ver);

							int keptResult = DynamicLoadCore.compareVersion(keptVersion, ver);

							if (result != 0 && keptResult < 0)
								keptVersion = ver;
						}
					}
				}
				// In the second pass, matching is by substring: a file survives if its name
				// contains either the kept version or the current version. For example, with
				// current 2.0 and kept 1.5, names holding 1.5 or 2.0 remain and a 1.2 zip is
				// deleted.
				subFile = file.listFiles();
				if (subFile != null) {
					for (File temp : subFile) {
						String name = temp.getName();
						if (name.contains(keptVersion)) {
							continue;
						}
						if (name.contains(manager.version)) {
							continue;
						}
						Logger.debug("deleting old update file: " + temp.getPath());
						temp.delete();
						
					}
				}
			}

			if (updateTempFile.exists())
				updateTempFile.delete();
			
			File newfile = new File(UpdateManager.updateDir + "/" + zipName);
			// Records the installed zip's hash through FileUtils. Then, only when the update
			// directory is inside the app's files directory, unpacks the zip there and records
			// hashes for the jar and native library named for this version.
			FileUtils.updateFileHash(manager.context, newfile);

			// 解压文件
			if (UpdateManager.updateDir.contains(manager.context.getFilesDir().getPath())) {
				GbaProxyManager.unzipFile(newfile.getAbsolutePath(), UpdateManager.updateDir);
				FileUtils.updateFileHash(manager.context, new File(UpdateManager.updateDir + "/" + updateFileName));
				FileUtils.updateFileHash(manager.context, new File(UpdateManager.updateDir + "/" + soFileName));
			} 
		} catch (Exception e) {
			// On any failure, both the temporary download and this version's zip are removed, so a
			// partial install is not left behind.
			e.printStackTrace();
			if (updateTempFile.exists())
				updateTempFile.delete();
			File newfile = new File(UpdateManager.updateDir + "/" + zipName);
			if (newfile.exists())
				newfile.delete();
		} 
	}
	
}
