/*
 * Wraps the SDK's file work: text reads and writes, log-file rotation, sdcard checks and file-hash
 * bookkeeping. lockedAccess carries every read or write of a path. It holds the FileUtils class
 * monitor and an exclusive OS file lock while it reads the file, passes the text to a
 * ValueResolver callback and writes back whatever the callback returns. readText and
 * updateFileHash build on it with BufferCallback and FileHashUpdater. File hashes are kept in two
 * places: in preferences keyed by the encoded path (saveFileHash, checkStoredHash), and as
 * "key___hash" entries in a JSON array in the config file (updateFileHash, hasFileHashRecord). Log
 * files rotate through ten slots, and the current index is held in a preference.
 */
package com.cmcc.sso.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.cmcc.proxy.GbaProxyManager;
import com.cmcc.sso.authn.ValueResolver;
import com.cmcc.sso.config.SdkInfo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FileUtils extends BaseUtils {

	public static final String EMPTY_TAG = null;

	/**
	 * Reads from the channel's current position to end of file in 1024-byte blocks and appends
	 * each byte as one char, with no charset decoding. A read error returns null, which
	 * lockedAccess treats as failure. An empty file or a null channel gives "".
	 */
	private static String readChannel(FileChannel channel, boolean logError) {
		if (channel == null) {
			return (new StringBuffer()).toString();
		}
		StringBuffer sb = new StringBuffer();
		try {
			ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
			while (channel.read(byteBuffer) != -1) {
				byteBuffer.flip();
				while (byteBuffer.hasRemaining()) {
					sb.append((char) byteBuffer.get());
				}
				byteBuffer.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
			sb = null;
		}
		if (sb == null) {
			return null;
		}
		if (sb.length() <= 0) {
			return "";
		}
		return sb.toString();
	}

	/**
	 * Takes the same class monitor as lockedAccess and updateFileHash, so a config read in this
	 * process never interleaves with an update.
	 */
	private static synchronized String readConfig(Context context) {
		return FileUtils.readText(FileUtils.getConfigPath(context));
	}

	/**
	 * The preference is set to 1 before the probe and reset to 0 only on success. Once a check
	 * fails or stops midway, every later call returns false without probing again; after a
	 * success, each call probes anew. Writability is tested on the storage root first and then on
	 * the SDK directory under it.
	 */
	public static synchronized boolean useSdcard(Context context) {
		boolean usable;
		Logger.debug("starting check sdcard...");
		int flag = GbaProxyManager.getIntPref(context, "useSdcard", -1);
		if (flag == 1) {
			return false;
		}

		GbaProxyManager.saveIntPref(context, "useSdcard", 1);
		File sdcard = Environment.getExternalStorageDirectory();
		if (!sdcard.exists()) {
			Logger.error("sdcard don\'t exists or EXTERNAL_STORAGE privilidge not granted");
		}
		else {
			if (!FileUtils.isDirWritable(sdcard)) {
				Logger.error("sdcard write failed");
			}
			else {
				if (!FileUtils.isDirWritable(new File(SdkInfo.getSdkDir(sdcard.getPath())))) {
					Logger.error("sdcard write failed");
				}
				else {
					Logger.debug("using sdcard...");
					GbaProxyManager.saveIntPref(context, "useSdcard", 0);
					usable = true;
					return usable;
				}
			}
		}

		usable = false;
		return usable;
	}

	/**
	 * Does nothing when the names match, the old file is missing or the new name is taken, so an
	 * existing file is never overwritten. Both names are resolved under dir with "/".
	 */
	public static void renameFile(String dir, String fname,
			String newFname) {
		if (fname.equals(newFname)) {
			Logger.debug("new name is the same with old...");
		}
		else {
			File old = new File(dir + "/" + fname);
			File newFile = new File(dir + "/" + newFname);
			if (old.exists()) {
				if (newFile.exists()) {
					Logger.debug(newFname + "exists!");
				}
				else {
					old.renameTo(newFile);
				}
			}
		}
	}

	/**
	 * Truncates to zero and writes from position 0, so the file ends up holding exactly str. A
	 * null or empty str leaves the file untouched, so a callback that returns "" changes nothing.
	 * The loop repeats write until the buffer is drained.
	 */
	private static void writeChannel(FileChannel channel, String str,
			boolean force) {
		if ((channel != null)
				&& (!TextUtils.isEmpty(str))) {
			try {
				// Sized from the encoded bytes plus 10.
				int len = str.getBytes().length + 10;
				ByteBuffer byteBuffer = ByteBuffer.allocate(len);
				byteBuffer.clear();
				byte[] data = str.getBytes();
				byteBuffer.put(data);
				byteBuffer.flip();
				channel.truncate(0);
				channel.position(0);
				while (byteBuffer.hasRemaining()) {
					channel.write(byteBuffer);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static String nextLogFile(Context context) {
		// Advances the stored index modulo 10: 3 becomes 4 and 9 wraps to 0, so the ten log slots
		// are reused in turn.
		long index = (long) ((GbaProxyManager.getLongPref(context, "currentLogFileIndex", 0L) + 1L) % 10.0f);
		GbaProxyManager.saveLongPref(context, "currentLogFileIndex", index);
		String path = SdkInfo.getLogFilePath(context, (int)index);
		File file = new File(path);
		// The slot's old file is removed so the returned path starts empty. A failed create is
		// only logged, and the path is still returned.
		if (file.exists()) {
			file.delete();
		}
		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return path;
	}

	/**
	 * Compares ignoring case. A missing file, an empty expected hash or a null computed hash all
	 * give false.
	 */
	public static boolean verifyFileHash(File file, String dstHash) {
		boolean result = false;
		if(TextUtils.isEmpty(dstHash)) {
			return result;
		}
		if(!file.exists()) {
			return result;
		}
		String fileHash = Base64Utils.getFileHash(file);
		Logger.debug("file hash: " + fileHash);
		Logger.debug("dst hash: " + dstHash);
		if(dstHash.equalsIgnoreCase(fileHash)) {
			result = true;
		}
		return result;
	}

	public static void saveFileHash(Context context, File file1) {
		if(!file1.exists()) {
			return;
		}
		String hash = Base64Utils.getFileHash(file1);
		if(TextUtils.isEmpty(hash)) {
			return;
		}
		try {
			// The preference key is the path's UTF-8 bytes passed through CodecUtils.encode, the
			// same key that checkStoredHash reads.
			GbaProxyManager.saveStringPref(context, CodecUtils.encode(file1.getPath().getBytes("utf-8")), hash);
		}

		catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	/**
	 * True only when the file's current hash equals the one saved by saveFileHash. The "" default
	 * can never match, because an empty hash returns earlier.
	 */
	public static boolean checkStoredHash(Context context, File file1) {
		boolean has = false;
		if(!file1.exists()) {
			Logger.error("save file hash to sp failed, file don't exist.");
			return has;
		}
		String hash = Base64Utils.getFileHash(file1);
		if(TextUtils.isEmpty(hash)) {
			Logger.error("get file hash failed: " + file1.getPath());
			return has;
		}
		try {
			if(hash.equals(GbaProxyManager.getStringPref(context, CodecUtils.encode(file1.getPath().getBytes("utf-8")), ""))) {
				has = true;
			}
		}
		catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return has;
	}

	/**
	 * A missing file hands BufferCallback "", and a read or lock failure hands it null, which is
	 * not appended. All three cases come back as an empty string.
	 */
	public static String readText(String path) {
		StringBuffer sb = new StringBuffer();
		FileUtils.accessLocked(path, new BufferCallback(sb));
		return sb.toString();
	}

	/**
	 * Resets the index to 0 before deleting slots 0 to 9, so the next nextLogFile call returns
	 * slot 1.
	 */
	public static void clearLogFiles(Context context) {
		GbaProxyManager.saveLongPref(context, "currentLogFileIndex", 0L);
		float index = 0.0f;
		while(index < 10.0f) {
			File file = new File(SdkInfo.getLogFilePath(context, (int)index));
			if(file.exists()) {
				file.delete();
			}
			++index;
		}

	}
	/**
	 * Removes only a plain file. Empty paths, missing paths and directories are left alone.
	 */
	public static void deleteFile(String path) {
		if(!TextUtils.isEmpty(path)) {
			File file = new File(path);
			if((file != null) && (file.exists()) && (!file.isDirectory())) {
				file.delete();
			}
		}
	}

	/**
	 * The config file lives in the app's private files directory, shared by readConfig and
	 * updateFileHash.
	 */
	private static String getConfigPath(Context context) {
		return context.getFilesDir().getPath() + "/cmcc_sso_config.dat";
	}

	/**
	 * Builds the same "key___hash" string that FileHashUpdater stores and looks for an exact match
	 * in the config's JSON array, so a file changed since its last updateFileHash is not found.
	 * Malformed JSON or an entry without FILE_HASH throws, which ends the search with whatever was
	 * found so far.
	 */
	public static boolean hasFileHashRecord(Context context, File file1) {
		boolean has = false;
		try {
			String hashKey = CodecUtils.encode(file1.getPath().getBytes("utf-8"));
			String hashVal = Base64Utils.getFileHash(file1);
			String record = hashKey + "___" + hashVal;
			Logger.debug("fileHash: " + record);
			String configText = FileUtils.readConfig(context);
			if(!TextUtils.isEmpty(configText)) {
				JSONArray jsArray = new JSONArray(configText);
				for (int i = 0; i < jsArray.length(); ++i) {
					JSONObject jsObj = jsArray.getJSONObject(i);
					String tmp = jsObj.getString("FILE_HASH");
					if(record.equals(tmp)) {
						has = true;
						Logger.debug("hash: " + tmp);
						break;
					}
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return has;
	}

	/**
	 * Read-modify-write of the config under the file lock: FileHashUpdater receives the current
	 * text, and its result replaces it. A file whose hash cannot be computed leaves the config
	 * unchanged.
	 */
	public static synchronized void updateFileHash(Context context, File file1) {
		String hashVal = Base64Utils.getFileHash(file1);
		if(TextUtils.isEmpty(hashVal)) {
			Logger.debug("file hash is empty");
			return;
		}
		FileUtils.accessLocked(FileUtils.getConfigPath(context), new FileHashUpdater(file1, hashVal));
	}

	/**
	 * Passes no data, so the callback's return value decides what, if anything, is written.
	 */
	public static boolean accessLocked(String path, ValueResolver callback) {
		return FileUtils.lockedAccess(path, callback, null);
	}

	/**
	 * Probes by creating and deleting a file named after the current time in milliseconds. If that
	 * name is already taken and cannot be removed, or creation fails, the directory counts as not
	 * writable.
	 */
	private static boolean isDirWritable(File dir) {
		boolean writable = false;
		if(dir == null) {
			return writable;
		}
		if(!dir.exists()) {
			return writable;
		}
		if(!dir.isDirectory()) {
			return writable;
		}
		String path = dir.getPath();

		File file = new File(path + "/" + System.currentTimeMillis());
		if(file.exists()) {
			file.delete();
		}

		if(file.exists()){
			return writable;
		}

		try {
			file.createNewFile();
		}catch(IOException ie) {
			return writable;
		}
		if(file.exists()) {
			file.delete();
			writable = true;
		}
		return writable;
	}

	/**
	 * With data null, the callback gets the content and its return value (if non-null) is written
	 * back; with data given, that text overwrites the file. Null path yields callback(null) and
	 * false; a missing file yields callback("") and is created only when there is text to write.
	 * The callback is nulled after each call so it runs at most once.
	 */
	private static synchronized boolean lockedAccess(String path, ValueResolver callback, String data) {
		boolean result = false;
		if(path == null) {
			if(null != callback) {
				callback.resolve(null);
			}
			return result;
		}
		// A missing file is handled before opening, because the "rw" open below would create it.
		// That happens only when there is text to write.
		File file = new File(path);
		if(!file.exists()) {
			if(null != callback) {
				Object value = callback.resolve("");
				callback = null;
				data = (value == null) ? null : value.toString();
			}
			if(TextUtils.isEmpty(data)) {
				result = true;
				return result;
			}
		}
		FileChannel channel = null;
		RandomAccessFile raf= null;
		FileLock fl = null;
		int times = 0;
		try {
			raf = new RandomAccessFile(file, "rw");
			channel = raf.getChannel();
			// retry the lock every 100ms, giving up after 100 retries
			for(; ; ++times) {
				try {
					// times counts finished tries: tries 0 through 100 are made, and each failure
					// sleeps 100 ms. The loop gives up after 101 tries, about 10 s.
					if(times > 100) {
						Logger.error("WARNING: file is using by other process");
						GbaProxyManager.releaseLock(fl);
						GbaProxyManager.closeQuietly(channel);
						GbaProxyManager.closeQuietly(raf);
						if(null != callback) {
							callback.resolve(null);
							callback = null;
						}
						return result;
					}
					// tryLock returns null while another process holds the lock. An overlapping
					// lock already held in this process makes it throw, and the catch counts that
					// as another retry.
					fl = channel.tryLock();
					if(fl != null) {
						break;
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
				finally {
					// Sleeps only after a failed try. An interrupt cuts that one wait short, and
					// the loop goes on.
					if(fl == null) {
						try {
							Thread.sleep(100L);
						}
						catch(InterruptedException e) {
							Logger.error("Lock file failed, WILL RETRY...");
							e.printStackTrace();
						}
					}
				}
			}
			if(times > 0) {
				Logger.debug("wait lock for " + times + "*100MS");
			}
			// Null data marks a callback access: the callback sees the current text, and its
			// result becomes the data to write.
			if(data == null) {
				Object value = null;
				String content = FileUtils.readChannel(channel, true);
				// A read error ends the call with false and nothing written.
				if(null == content) {
					if(null != callback) {
						callback.resolve(null);
						callback = null;
					}
					return result;
				}
				if(content.length() == 0) {
					content = "";
				}
				if(null != callback) {
					value = callback.resolve(content);
				}
				if(null != callback) {
					callback = null;
				}
				data = (value == null) ? null : value.toString();
			}
			// When data was given, no read is done, and writeChannel replaces the whole content.
			if(null != data) {
				FileUtils.writeChannel(channel, data, false);
			}
			result = true;
		}

		catch(Exception e) {
			e.printStackTrace();
			if(null != callback) {
				callback.resolve(null);
				callback = null;
			}
		}
		finally {
			// Releases the lock before closing the channel and the file, on every path that
			// reaches here.
			GbaProxyManager.releaseLock(fl);
			GbaProxyManager.closeQuietly(channel);
			GbaProxyManager.closeQuietly(raf);
		}
		return result;
	}

	/**
	 * Overwrites the file with data. Null or empty data writes nothing but still returns true, as
	 * long as the lock was taken or the file was missing.
	 */
	public static boolean lockedWrite(String path, String data) {
		return FileUtils.lockedAccess(path, null, data);
	}
}
