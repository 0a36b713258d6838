/*
 * Queues authentication and account requests from the host app and runs them one at a time against
 * a bound SSO service. Most public entries validate their arguments, report bad input to the
 * caller's listener through reportError, and otherwise build a Bundle that fillRequestBundle tags
 * with command ids and app identity. enqueueRequest hands the bundle to a shared single worker,
 * from where it reaches the shared requestQueue. processNextRequest claims the processing flag,
 * pops the next RequestContext and starts a ServiceBindTask; sendRequest then starts the timeout
 * timer and makes the IPC call. Results come back through onSdkCallback or as error codes through
 * handleErrorCode, and finishRequest clears the timer, unbinds, notifies the listener and starts
 * the next request. init must run before any request, and close empties the queue and drops the
 * context.
 */
package com.cmcc.sso.sdk.auth;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.proxy.GbaProxyManager;
import com.cmcc.sso.authn.ContextThread;
import com.cmcc.sso.authn.JsonRequest;
import com.cmcc.sso.authn.RequestContext;
import com.cmcc.sso.config.SdkInfo;
import com.cmcc.sso.service.IPCCallback;
import com.cmcc.sso.service.ISsoService;
import com.cmcc.sso.service.SimpleQuickHttpRequest;
import com.cmcc.sso.service.SsoService;
import com.cmcc.sso.utils.LogManager;
import com.cmcc.sso.utils.LogUtils;
import com.cmcc.sso.utils.Logger;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class AuthnHelperCore implements IAuthHelper {
	/**
	 * Static, so every AuthnHelperCore instance shares one pending-request list. Additions and
	 * removals are done while holding the list's own monitor.
	 */
	final static List requestQueue = new LinkedList();
	/**
	 * One thread for all instances, so queued EnqueueTasks run in submission order and never in
	 * parallel.
	 */
	private final static ExecutorService requestExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Set by init from the context and copied into each bundle built by fillRequestBundle.
	 */
	String packageName = null;
	/**
	 * Null until init and again after close; enqueueRequest treats null as a closed helper.
	 */
	Context context;
	/**
	 * Listener of the request now being processed. processNextRequest sets it from the
	 * RequestContext, and finishRequest takes it and clears it before notifying.
	 */
	private TokenListener tokenListener;
	/**
	 * Used by sendRequest for the IPC call; finishRequest and close reset it to null.
	 */
	ISsoService ssoService = null;
	/**
	 * Created fresh for each request in processNextRequest; finishRequest and close unbind it.
	 */
	SsoServiceConnection serviceConnection = null;
	private boolean processing = false;// 是否正在执行
	private boolean appSignChecked = false;// 是否进行了appsign检查
	/**
	 * Stamp for the current request, set in sendRequest and put into the bundle under the key
	 * reqestNumber; resetRequestNumber sets it to -1.
	 */
	long requestNumber = 0;
	/**
	 * Last app id given to fillRequestBundle or openSecurityCodeActivity. changeAccount and
	 * cleanSSO reuse it, because their bundles skip fillRequestBundle.
	 */
	private String appId;
	/**
	 * Taken from a successful result that contains passid; cleanSSO sends it back to the service.
	 */
	private String passId;
	// 超时计时器
	private Timer overdueTimer = null;
	private final Object lock = new Object();// 请求链锁
	private boolean wapInWifiDisabled = false;// 禁止无线局域网环境下通过wap获取凭据：flase 表示允许，true 表示禁止。
	/**
	 * RequestContext now in flight; processNextRequest releases its params and listener before
	 * taking the next one.
	 */
	private RequestContext currentRequest = null;

	SimpleQuickHttpRequest.Callback sdkCallback = new HttpCallback(this);

	/**
	 * Passed with each IPC call in sendRequest, so the service replies to this helper.
	 */
	IPCCallback ipcCallback = new ServiceIpcCallback(this);

	/**
	 * Turns a code into a result JSON and ends the current request with it, which also moves on to
	 * the next queued request.
	 */
	private void handleErrorCode(int code) {
		finishRequest(GbaProxyManager.errorResult(code));
	}

	/**
	 * Used for argument errors found before queuing. It notifies the given listener on a new
	 * ContextThread and does not touch the queue, timer or processing flag, so a request already
	 * in flight is unaffected. A null listener gets nothing.
	 */
	private void reportError(int errorCode, TokenListener tokenListener) {
		final JSONObject errorObject = GbaProxyManager.errorResult(errorCode);
		if (tokenListener != null) {
			Logger.debug(errorObject.toString());
			new ContextThread(context, new ErrorNotifyTask(this, tokenListener, errorObject)).start();
		}
	}

	/**
	 * Null-safe. It starts LogManager logging only while Logger is enabled, which is why the
	 * public methods call it first.
	 */
	private static void initSdkContext(Context c) {
		if (c == null) {
			return;
		}
		if (Logger.isEnabled()) {
			LogManager.getInstance().startLogging(c);
		}
	}

	/**
	 * The bind and send run on a separate ContextThread, so processNextRequest returns without
	 * waiting for the service.
	 */
	private synchronized void sendBundleToService(final Bundle params) {
		new ContextThread(context, new ServiceBindTask(this, params)).start();
	}

	/**
	 * Only logs the SsoService class name; init must follow before any request can run.
	 */
	public AuthnHelperCore() {
		Logger.debug("reference ssoservice in AuthnHelperCore: "
				+ (SsoService.class.getCanonicalName()));
	}

	/**
	 * Always sets the helper's number to -1 and returns -1, whatever requestNumber is passed in.
	 */
	static long resetRequestNumber(AuthnHelperCore core, long requestNumber) {
		core.requestNumber = -1L;
		return -1L;
	}

	/**
	 * When the helper is closed and a listener is given, that listener is stored and failed with
	 * the unknown-error code instead of being queued.
	 */
	private synchronized void enqueueRequest(final Bundle params, TokenListener tokenListener) {
		if (context == null) {
			Logger.error("!!!!this AuthnHelper Object has alread been closed...");
			if (tokenListener != null) {
				this.tokenListener = tokenListener;
				handleErrorCode(AuthnConstants.CLIENT_CODE_UNKNOWN_ERROR);
				return;
			}
		}
		// The request is handed to a shared single worker thread, which keeps the order of the
		// calls. The EnqueueTask wraps it and adds it to the queue later, so this method returns
		// before anything is queued.
		requestExecutor.execute(new EnqueueTask(this, params, tokenListener));
	}

	/**
	 * The command id is written twice. The final bundle carries 2 under commandid and the caller's
	 * command under nextcommandid, and startOverdueTimer reads both keys. For getAccountList, for
	 * example, commandid ends as 2 and nextcommandid as 7. The app id is also kept in the appId
	 * field for later calls that take none.
	 */
	private void fillRequestBundle(Bundle requestBundle, String argAppId, String argAppkey, int commandId) {
		requestBundle.putInt("commandid", commandId);
		appId = argAppId;
		requestBundle.putInt("commandid", 2);
		requestBundle.putInt("nextcommandid", commandId);
		requestBundle.putString("appkey", argAppkey);
		requestBundle.putString("packagename", packageName);
		Logger.info("procCheckApp, the app packagename is " + packageName);
		requestBundle.putString("appid", appId);
	}

	/**
	 * Static entry that lets other classes end the current request with an error code.
	 */
	static void notifyErrorCode(AuthnHelperCore core, int code) {
		core.handleErrorCode(code);
	}

	/** 启动超时计时器并把请求交给服务 */
	static void sendRequest(AuthnHelperCore core, Bundle params) {
		// A timer still set means a request is already timed, so this send fails with 102204
		// without calling the service.
		if (!core.startOverdueTimer(params)) {
			core.handleErrorCode(102204);
		} else {
			long currentTimeMillis = System.currentTimeMillis();
			// The number is the current time plus 0 to 999 drawn from a Random seeded with that
			// same time; for example 1000000 ms plus a draw of 437 gives 1000437.
			core.requestNumber = currentTimeMillis + new Random(currentTimeMillis).nextInt(1000);
			params.putLong("reqestNumber", core.requestNumber);
			// Any failure of the IPC call ends the request with 102302, and that path also cancels
			// the timer started above.
			try {
				core.ssoService.callback(params, core.ipcCallback);
			} catch (Exception e) {
				e.printStackTrace();
				core.handleErrorCode(102302);
			}
		}
	}

	/** 把请求加入队列，空闲时开始处理 */
	static void addRequest(AuthnHelperCore core, RequestContext request) {
		// The queue lock is released before processing starts: processNextRequest and close take
		// the helper's lock before the queue's, so holding the queue's here could deadlock. Two
		// callers cannot both start, since processNextRequest claims the processing flag itself.
		synchronized (requestQueue) {
			// A null request is dropped and does not start processing.
			if (request == null) {
				return;
			}
			requestQueue.add(request);
			Logger.info("request received, insert to list, current size: " + requestQueue.size());
		}
		if (!core.isProcessing()) {
			core.processNextRequest();
		}
	}

	/**
	 * Shared by the two ByCondition methods, which pass issipApp as 1 for access tokens and 2 for
	 * app passwords.
	 */
	private void startGetTokenByCondition(String argAppId, String argAppkey,
			int authnType, String showuname, String password,
			final String issipApp, TokenListener tokenListener) {
		initSdkContext(context);
		Logger.info("startGetTokenByCondition start.");
		// A null listener ends the call silently, since there is no one to report to.
		if (tokenListener == null) {
			Logger.error("startGetTokenByCondition, listener is null.");
			return;
		}
		if (TextUtils.isEmpty(argAppId) || TextUtils.isEmpty(argAppkey)
				|| TextUtils.isEmpty(showuname)) {
			Logger.error("startGetTokenByCondition, input param is null.");
			reportError(AuthnConstants.CLIENT_CODE_PARAM_ERROR, tokenListener);
			return;
		}
		// The raw check above catches null and empty values; this trimmed check also rejects
		// strings of spaces, and a comma in the user name is refused.
		if (TextUtils.isEmpty(argAppId.trim())
				|| TextUtils.isEmpty(argAppkey.trim())
				|| TextUtils.isEmpty(showuname.trim())
				|| showuname.contains(",")) {
			Logger.error("startGetTokenByCondition, input param contains only white space char.");
			reportError(AuthnConstants.CLIENT_CODE_PARAM_ERROR, tokenListener);
			return;
		}
		int commandid;
		// Maps the authentication type to a command: 1 gives 4, 2 gives 5, 3 gives 6, and any
		// other value is a parameter error.
		switch (authnType) {
		case 1:
			commandid = 4;
			break;
		case 2:
			commandid = 5;
			break;
		case 3:
			commandid = 6;
			break;
		default:
			Logger.info("startGetTokenByCondition, authnType is [" + authnType
					+ "].");
			reportError(AuthnConstants.CLIENT_CODE_PARAM_ERROR, tokenListener);
			return;
		}
		Bundle params = new Bundle();
		params.putString("username", showuname);
		params.putString("showuname", showuname);
		params.putString("issipapp", issipApp);
		// The password goes into the bundle as given, with no trimming or emptiness check.
		params.putString("password", password);
		fillRequestBundle(params, argAppId, argAppkey, commandid);
		enqueueRequest(params, tokenListener);
	}

	/**
	 * Shared by getAccessToken, getAppPassword and getAppPasswordWithoutCache, which pass issipApp
	 * as 1, 2 and 3; the request always goes out with 3 as its next command.
	 */
	private void startGetToken(String argAppId, String argAppkey,
			String username, String logintype, final String issipApp,
			TokenListener tokenListener) {
		Logger.info("startGetToken start.");
		if (tokenListener == null) {
			Logger.error("startGetToken, listener is null.");
			return;
		}
		if (TextUtils.isEmpty(argAppId) || TextUtils.isEmpty(argAppkey)) {
			Logger.error("startGetToken, appid or appkey is null.");
			reportError(AuthnConstants.CLIENT_CODE_PARAM_ERROR, tokenListener);
			return;
		}

		if (TextUtils.isEmpty(argAppId.trim())
				|| TextUtils.isEmpty(argAppkey.trim())) {
			Logger.error("startGetToken, appid or appkey contains only space.");
			reportError(AuthnConstants.CLIENT_CODE_PARAM_ERROR, tokenListener);
			return;
		}
		// An empty type, or any type containing default, becomes gba,wap,datasms.
		if (TextUtils.isEmpty(logintype) || logintype.contains("default")) {
			logintype = "gba,wap,datasms";
		}
		// 未禁用 wap in wifi 时追加该方式
		if (!wapInWifiDisabled && logintype.contains("wap")) {
			logintype += ",wapInWifi";
		}
		Bundle params = new Bundle();
		params.putString("logintype", logintype);
		params.putString("issipapp", issipApp);
		params.putString("username", username);
		params.putString("showuname", username);
		// Unlike the other callers of fillRequestBundle, this one passes the trimmed ids.
		fillRequestBundle(params, argAppId.trim(), argAppkey.trim(), 3);
		enqueueRequest(params, tokenListener);
	}

	/**
	 * Ends the current request: stops the timer, unbinds the service, hands the result to the
	 * listener on a new ContextThread, releases the processing flag and pulls the next request.
	 */
	private void finishRequest(JSONObject responseObject) {
		clearOverdueTimer();
		clearOverdueTimer();
		// Unbind failures are logged and ignored, so the listener is still notified and the queue
		// keeps moving.
		if (serviceConnection != null) {
			try {
				context.getApplicationContext().unbindService(serviceConnection);
			} catch (Exception e) {
				Logger.debug("unbind service failed, ignoring...");
			}
		}
		ssoService = null;
		if (tokenListener != null) {
			// The listener is copied and the field cleared before the thread starts, so a later
			// finish for the same request finds no listener to notify.
			final TokenListener currentListener = tokenListener;
			tokenListener = null;
			Logger.debug(LogUtils.toLogText(responseObject));
			new ContextThread(context, new ResultNotifyTask(this, currentListener,
					responseObject)).start();
		}
		// The flag is released first so that processNextRequest can claim it again for the next
		// request.
		setProcessing(false);
		Logger.debug("request process finished, starting process next request...");
		processNextRequest();
	}

	private void setProcessing(boolean flag) {
		synchronized (lock) {
			processing = false;
		}
	}

	/** 判断是否给服务已经忙：true ，忙碌 ；false，闲散 */
	final boolean isProcessing() {
		synchronized (lock) {
			return processing;
		}
	}

	/** 检查是否执行能够执行new 请求。 ret == false: 不能继续执行，需等待。 ret == true: 可以继续执行。 */
	private boolean tryAcquireProcessing() {
		// Test and set happen under one lock, so only one caller can move processing from false to
		// true.
		synchronized (lock) {
			boolean ret = true;
			if (processing) {
				ret = false;
			} else {
				processing = true;
			}
			return ret;
		}
	}

	/** 启动超时计时器。返回 false 表示计时器已存在。 */
	final synchronized boolean startOverdueTimer(Bundle params) {
		if (overdueTimer != null) {
			return false;
		}
		// Default wait is 55 s. Command 3 requests, whether sent directly or as nextcommandid
		// after fillRequestBundle, get 65 s when their login types include datasms; getAccessToken
		// with the default type gba,wap,datasms is one such case.
		long overdueWaiting = 55000l;
		int commandid = params.getInt("commandid");
		int nextCommand = params.getInt("nextcommandid");
		if (commandid == 3 || nextCommand == 3) {
			String logintype = params.getString("logintype");
			if (!TextUtils.isEmpty(logintype) && logintype.contains("datasms")) {
				overdueWaiting = 65000l;
			}
		}
		// If the timer cannot be created the method still returns true, and the request runs
		// without a timeout.
		try {
			overdueTimer = new Timer();
			overdueTimer.schedule(new OverdueTimerTask(this), overdueWaiting);
		} catch (Exception e) {
			Logger.warn("overdue timer create failed...");
		}
		Logger.debug("overdue timer prepared: " + overdueWaiting + " ms!");
		return true;
	}

	/**
	 * Called from addRequest and finishRequest. It claims the processing flag, releases the
	 * previous request, pops the next non-null entry, writes a request log JSON into the bundle
	 * under logforupload, records the listener and starts the service bind.
	 */
	final synchronized void processNextRequest() {
		if (!tryAcquireProcessing()) {
			Logger.info("processing is running, pause to process next request...");
			return;
		}
		RequestContext requestContext = null;
		if (currentRequest != null) {
			currentRequest.clearParams(null);
			currentRequest.clearListener(null);
			currentRequest = null;
		}
		// An empty queue releases the flag, so the next addRequest can start processing again.
		if (requestQueue.size() <= 0) {
			Logger.info("request size is empty, stoping process...");
			setProcessing(false);
			return;
		}
		Logger.info("processing request, current size: " + requestQueue.size());
		synchronized (requestQueue) {
			// Null entries are skipped until a real request or the end of the list is reached.
			while (requestContext == null && requestQueue.size() > 0) {
				requestContext = (RequestContext) requestQueue.remove(0);
			}
		}
		currentRequest = requestContext;
		if (currentRequest == null) {
			Logger.warn("request readed from list is null, stoping process...");
			setProcessing(false);
			return;
		}
		Bundle requestBundle = currentRequest.getParams();
		JsonRequest jRequest = new JsonRequest();
		jRequest.setTraceId(requestBundle.getString("traceid"));
		jRequest.setRequestTime("" + System.currentTimeMillis());
		jRequest.setAppId("" + requestBundle.get("appid"));
		jRequest.fillFromContext(context, currentRequest);
		String json = "";
		// A JSON build failure is only printed; the bundle then carries an empty logforupload
		// string.
		try {
			json = jRequest.toJson().toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.debug("REQUEST LOG: " + json);
		requestBundle.putString("logforupload", json);
		tokenListener = currentRequest.getListener();
		Logger.info("ServiceConnection, SSO version[" + SdkInfo.VERSION + "].");
		// A new connection object per request, holding that request's bundle.
		serviceConnection = new SsoServiceConnection(this, requestBundle);
		sendBundleToService(requestBundle);
	}

	/**
	 * On success the bundle is converted to JSON, passid is cached when present, and the app sign
	 * counts as checked. Code 102300 also marks it checked and carries the randomsso value into
	 * the result; other failures carry -1.
	 */
	final synchronized void onSdkCallback(Bundle results) {
		int code = results.getInt("resultCode");
		int commandid = results.getInt("commandid");
		Logger.info("SDK CALLBACK: commandid = " + commandid);
		JSONObject jsonObject = null;
		if (AuthnConstants.CLIENT_CODE_SUCCESS == code) {
			appSignChecked = true;
			jsonObject = LogUtils.toJsonResult(results);
			if (jsonObject.has("passid")) {
				passId = jsonObject.optString("passid");
				Logger.debug("set passid: " + passId);
			}
		} else {
			if (102300 == code) {
				appSignChecked = true;
				long randomsso = results.getLong("randomsso");
				jsonObject = GbaProxyManager.newResultJsonWithSession(code,
						results.getString("resultString"), randomsso);
			} else {
				jsonObject = GbaProxyManager.newResultJsonWithSession(code,
						results.getString("resultString"), -1);
			}
			// For command 9 a failure bypasses the session JSON built above and is reported
			// through handleErrorCode from the code alone.
			if (commandid == 9) {// 全部退出业务：直接执行错误回调
				Logger.info(jsonObject.toString());
				handleErrorCode(code);
				return;
			}
		}
		Logger.info(LogUtils.toLogText(jsonObject));
		finishRequest(jsonObject);
	}

	/** 清理超时计时器 */
	final synchronized void clearOverdueTimer() {
		Logger.debug("clearOverdueTimer called!");
		try {
			// With no timer set, cancel throws and the catch absorbs it, so a call when nothing is
			// running, or a second call in a row, is tolerated.
			overdueTimer.cancel();
			overdueTimer.purge();
		} catch (Exception e) {
			Logger.debug("cancel timer failed, ignoring...");
		}
		overdueTimer = null;
	}

	/**
	 * Requires an earlier successful result that set appSignChecked, otherwise it fails with
	 * 102202. The bundle skips fillRequestBundle and reuses the stored appId under command 8.
	 */
	public void changeAccount(String username, TokenListener tokenListener) {
		initSdkContext(context);
		Logger.info("changAccount start.");
		if (tokenListener == null) {
			Logger.info("changAccount, listener is null.");
			return;
		}
		if (!appSignChecked) {
			Logger.info("changAccount, checkappsign failed.");
			reportError(102202, tokenListener);
			return;
		}
		if (TextUtils.isEmpty(username) || username.contains(",")) {
			Logger.info("changAccount, appid or username is null.");
			reportError(AuthnConstants.CLIENT_CODE_PARAM_ERROR, tokenListener);
			return;
		}
		Bundle params = new Bundle();
		params.putString("username", username);
		params.putInt("commandid", 8);
		params.putString("appid", appId);
		enqueueRequest(params, tokenListener);
	}

	public void changePassword(String argAppId, String argAppkey,
			String username, String oldpassword, String newpassword,
			TokenListener tokenListener) {
		initSdkContext(context);
		Logger.info("changePassword start.");
		if (tokenListener == null) {
			Logger.info("changePassword, listener is null.");
			return;
		}
		if (TextUtils.isEmpty(argAppId) || TextUtils.isEmpty(argAppkey)
				|| TextUtils.isEmpty(username) || TextUtils.isEmpty(oldpassword)
				|| TextUtils.isEmpty(newpassword)) {
			Logger.info("changePassword, input param is null.");
			reportError(AuthnConstants.CLIENT_CODE_PARAM_ERROR, tokenListener);
			return;
		}
		Bundle params = new Bundle();
		params.putString("username", username);
		params.putString("password", oldpassword);
		params.putString("newpassword", newpassword);
		fillRequestBundle(params, argAppId, argAppkey, 12);
		enqueueRequest(params, tokenListener);
	}

	/**
	 * No listener or context check here; the listener is queued as given, under command 35.
	 */
	public void checkNewVersion(TokenListener listener) {
		initSdkContext(context);
		Bundle params = new Bundle();
		params.putInt("commandid", 35);
		enqueueRequest(params, listener);
	}

	/**
	 * Only appid, appsecret and pcode are checked; username and chanel go into the bundle as
	 * given, under command 17.
	 */
	public void checkSmsCode(final String appid, String appsecret,
			String username, String pcode, String chanel,
			TokenListener tokenListener) {
		initSdkContext(context);
		Logger.info("checkSmsCode start.");
		if (tokenListener == null) {
			Logger.info("checkSmsCode, listener is null.");
			return;
		}
		if (TextUtils.isEmpty(appid) || TextUtils.isEmpty(appsecret)
				|| TextUtils.isEmpty(pcode)) {
			Logger.info("checkSmsCode, input param is null.");
			reportError(AuthnConstants.CLIENT_CODE_PARAM_ERROR, tokenListener);
			return;
		}
		Bundle params = new Bundle();
		params.putString("username", username);
		params.putString("busitype", chanel);
		params.putString("validcode", pcode);
		fillRequestBundle(params, appid, appsecret, 17);
		enqueueRequest(params, tokenListener);
	}

	/**
	 * A null listener is only logged and the call continues; if the app sign check then fails,
	 * reportError sends nothing to it.
	 */
	public void cleanSSO(TokenListener tokenListener) {
		initSdkContext(context);
		Logger.info("cleanSSO start.");
		if (tokenListener == null) {
			Logger.info("cleanSSO, listener is null.");
		}
		if (!appSignChecked) {
			Logger.info("cleanSSO, check app sign first please.");
			reportError(102202, tokenListener);
			return;
		}
		Bundle params = new Bundle();
		params.putInt("commandid", 9);
		params.putString("appid", appId);
		params.putString("passid", passId);
		enqueueRequest(params, tokenListener);
	}

	/**
	 * Cancels the timer, releases every pending request, unbinds and drops the context, so later
	 * enqueueRequest calls see a closed helper. Because the queue is static, this also drops
	 * requests queued by other instances.
	 */
	public synchronized void close() {
		initSdkContext(context);
		this.clearOverdueTimer();
		// 清除未执行的请求
		RequestContext requestContext = null;
		synchronized (requestQueue) {
			while (requestQueue.size() > 0) {
				requestContext = (RequestContext) requestQueue.remove(0);
				requestContext.clearParams(null);
				requestContext.clearListener(null);
			}
		}
		// Unbind errors are logged and ignored, and the context is cleared regardless.
		try {
			context.getApplicationContext().unbindService(serviceConnection);
			ssoService = null;
		} catch (Exception e) {
			Logger.debug("unbind old service failed, ignoring...");
		}
		context = null;
		tokenListener = null;
	}

	/**
	 * simId must be 0, 1 or 2; the request goes out with 38 as its next command.
	 */
	public void dial(final String argAppId, String argAppkey,
			String phoneNum, int simId, TokenListener tokenListener) {
		initSdkContext(context);
		Logger.info("dial start.");
		if (tokenListener == null) {
			Logger.info("dial, listener is null.");
			return;
		}
		if (TextUtils.isEmpty(argAppId) || TextUtils.isEmpty(argAppkey)
				|| TextUtils.isEmpty(phoneNum) || (simId < 0 || simId > 2)) {
			Logger.info("dial, input param is null.");
			reportError(AuthnConstants.CLIENT_CODE_PARAM_ERROR, tokenListener);
			return;
		}

		Bundle params = new Bundle();
		params.putString("phoneNum", phoneNum);
		params.putInt("simId", simId);
		fillRequestBundle(params, argAppId, argAppkey, 38);
		enqueueRequest(params, tokenListener);
	}

	@Override
	public void disableLog() {
		initSdkContext(context);
		Logger.disable();
	}

	/** 禁用无线局域网环境下使用wap方式获取凭据服务 */
	@Override
	public void disableWapInWifi() {
		initSdkContext(context);
		// Read by startGetToken when it builds the login type list; nothing here sets it back to
		// false.
		wapInWifiDisabled = true;
	}

	@Override
	public void enableLog(boolean isDebug) {
		initSdkContext(context);
		Logger.info("enableLog called: " + isDebug);
		if (isDebug) {
			Logger.enable();
		}
	}

	public void getAccessToken(String argAppId, String argAppkey,
			String username, String logintype, TokenListener tokenListener) {
		initSdkContext(context);
		Logger.info("getAccessToken start.");
		startGetToken(argAppId, argAppkey, username, logintype, "1",
				tokenListener);
	}

	@Override
	public void getAccessTokenByCondition(String argAppId, String argAppkey,
			int authntype, String showuname, String password,
			TokenListener tokenListener) {
		initSdkContext(context);
		Logger.info("getAccessTokenByCondition start.");
		startGetTokenByCondition(argAppId, argAppkey, authntype, showuname,
				password, "1", tokenListener);
	}

	/**
	 * simno may be 0, 1 or 2, anything else is a parameter error. The login type is fixed and the
	 * request goes out with 39 as its next command and issipapp 1.
	 */
	public void getAccessTokenBySimId(String argAppId, String argAppkey,
			int simno, TokenListener tokenListener) {
		initSdkContext(context);
		Logger.info("getAccessTokenBySimId start.");
		if (tokenListener == null) {
			Logger.info("getAccessTokenBySimId, listener is null.");
			return;
		}
		if (TextUtils.isEmpty(argAppId) || TextUtils.isEmpty(argAppkey)) {
			Logger.info("getAccessTokenBySimId, input param is null.");
			reportError(AuthnConstants.CLIENT_CODE_PARAM_ERROR, tokenListener);
			return;
		}
		final int SIM1 = 1;
		final int SIM2 = 2;

		if (simno != SIM1 && simno != SIM2 && simno != 0) {
			Logger.info("getAccessTokenBySimId, input param is null.");
			reportError(AuthnConstants.CLIENT_CODE_PARAM_ERROR, tokenListener);
			return;
		}
		Bundle params = new Bundle();
		params.putInt("simno", simno);
		params.putString("issipapp", "1");
		params.putBoolean("dualSimDefault", true);
		params.putString("logintype", "wapwapInWifidatasms");
		this.fillRequestBundle(params, argAppId, argAppkey, 39);
		this.enqueueRequest(params, tokenListener);
	}

	/**
	 * The bundle carries only the fillRequestBundle keys, with 7 as the next command.
	 */
	public void getAccountList(String argAppId, String argAppkey,
			TokenListener tokenListener) {
		initSdkContext(context);
		Logger.info("getAccountList start.");
		if (tokenListener == null) {
			Logger.info("getAccountList, listener is null.");
			return;
		}
		if (TextUtils.isEmpty(argAppId) || TextUtils.isEmpty(argAppkey)) {
			Logger.info("getAccountList, appid or appkey is null.");
			reportError(AuthnConstants.CLIENT_CODE_PARAM_ERROR, tokenListener);
			return;
		}
		Bundle params = new Bundle();
		fillRequestBundle(params, argAppId, argAppkey, 7);
		enqueueRequest(params, tokenListener);
	}

	/**
	 * Same path as getAccessToken, with issipApp 2 instead of 1.
	 */
	public void getAppPassword(String argAppId, String argAppkey,
			String username, String logintype, TokenListener tokenListener) {
		initSdkContext(context);
		Logger.info("getAppPassword start.");
		startGetToken(argAppId, argAppkey, username, logintype, "2",
				tokenListener);
	}

	@Override
	public void getAppPasswordByCondition(String argAppId, String argAppkey,
			int authntype, String showuname, String password,
			TokenListener tokenListener) {
		initSdkContext(context);
		Logger.info("getAppPasswordByCondition start.");
		startGetTokenByCondition(argAppId, argAppkey, authntype, showuname,
				password, "2", tokenListener);
	}

	/**
	 * Same checks and bundle as getAccessTokenBySimId, except issipapp is 2.
	 */
	public void getAppPasswordBySimId(String argAppId, String argAppkey,
			int simno, TokenListener tokenListener) {
		initSdkContext(context);
		Logger.info("getAppPasswordBySimId start.");
		if (tokenListener == null) {
			Logger.info("getAppPasswordBySimId, listener is null.");
			return;
		}
		if (TextUtils.isEmpty(argAppId) || TextUtils.isEmpty(argAppkey)) {
			Logger.info("getAppPasswordBySimId, input param is null.");
			reportError(AuthnConstants.CLIENT_CODE_PARAM_ERROR, tokenListener);
			return;
		}
		final int SIM1 = 1;
		final int SIM2 = 2;

		if (simno != SIM1 && simno != SIM2 && simno != 0) {
			Logger.info("getAppPasswordBySimId, input param is null.");
			reportError(AuthnConstants.CLIENT_CODE_PARAM_ERROR, tokenListener);
			return;
		}
		Bundle params = new Bundle();
		params.putInt("simno", simno);
		params.putString("issipapp", "2");
		params.putBoolean("dualSimDefault", true);
		params.putString("logintype", "wapwapInWifidatasms");
		this.fillRequestBundle(params, argAppId, argAppkey, 39);
		this.enqueueRequest(params, tokenListener);
	}

	@Override
	public void getAppPasswordWithoutCache(String argAppId, String argAppkey,
			String username, String logintype, TokenListener tokenListener) {
		initSdkContext(context);
		Logger.info("getAppPasswordWithoutCache start.");
		startGetToken(argAppId, argAppkey, username, logintype, "3",
				tokenListener);
	}

	/**
	 * The bundle carries only the fillRequestBundle keys, with 36 as the next command.
	 */
	public void getSimInfo(String argAppId, String argAppkey,
			TokenListener tokenListener) {
		initSdkContext(context);
		Logger.info("getSimInfo start.");
		if (tokenListener == null) {
			Logger.info("getSimInfo, listener is null.");
			return;
		}
		if (TextUtils.isEmpty(argAppId) || TextUtils.isEmpty(argAppkey)) {
			Logger.info("getSimInfo, input param is null.");
			reportError(AuthnConstants.CLIENT_CODE_PARAM_ERROR, tokenListener);
			return;
		}
		Bundle params = new Bundle();
		fillRequestBundle(params, argAppId, argAppkey, 36);
		enqueueRequest(params, tokenListener);
	}

	/**
	 * A null listener is only logged here; the user name must be non-empty and comma-free. The
	 * request goes out with 13 as its next command.
	 */
	public void getSmsCode(final String appid, String appsecret,
			String username, String chanel, TokenListener tokenListener) {
		initSdkContext(context);
		Logger.info("getSmsCode start.");
		if (tokenListener == null) {
			Logger.info("getSmsCode, listener is null.");
		}
		if (TextUtils.isEmpty(appid) || TextUtils.isEmpty(appsecret)
				|| TextUtils.isEmpty(username) || username.contains(",")) {
			Logger.info("getSmsCode, input param is null.");
			reportError(AuthnConstants.CLIENT_CODE_PARAM_ERROR, tokenListener);
			return;
		}
		Bundle params = new Bundle();
		params.putString("username", username);
		params.putString("busitype", chanel);
		fillRequestBundle(params, appid, appsecret, 13);
		enqueueRequest(params, tokenListener);
	}

	/**
	 * Must run before any request: it sets the context that enqueueRequest checks and the package
	 * name that fillRequestBundle copies.
	 */
	public void init(Context ctx) {
		initSdkContext(ctx);
		context = ctx;
		packageName = ctx.getPackageName();
	}

	/** 打开安全码页面 */
	public void openSecurityCodeActivity(String argAppId, String argAppkey,
			String username, TokenListener tokenListener) {
		initSdkContext(context);
		Logger.info("openSecurityCodeActivity start.");
		if (tokenListener == null) {
			Logger.info("openSecurityCodeActivity, listener is null.");
			return;
		}
		if (TextUtils.isEmpty(argAppId) || TextUtils.isEmpty(argAppkey)
				|| TextUtils.isEmpty(username) || tokenListener == null) {
			Logger.info("openSecurityCodeActivity, input param is null.");
			reportError(AuthnConstants.CLIENT_CODE_PARAM_ERROR, tokenListener);
			return;
		}

		this.appId = argAppId;
		Bundle params = new Bundle();
		params.putString("username", username);
		fillRequestBundle(params, argAppId, argAppkey, 40);
		enqueueRequest(params, tokenListener);
	}

	public void operateSecurityCode(String argAppId, String argAppkey,
			String username, String password, String type,
			TokenListener tokenListener) {
		initSdkContext(context);
		Logger.info("operateSecurityCode Mdde " + type + " start. ");
		if (tokenListener == null) {
			Logger.info("operateSecurityCode, listener is null.");
			return;
		}
		if (TextUtils.isEmpty(argAppId) || TextUtils.isEmpty(argAppkey)
				|| TextUtils.isEmpty(username) || TextUtils.isEmpty(password)
				|| tokenListener == null) {
			Logger.info("operateSecurityCode, input param is null.");
			reportError(AuthnConstants.CLIENT_CODE_PARAM_ERROR, tokenListener);
			return;
		}
		Bundle params = new Bundle();
		params.putString("username", username);
		params.putString("seccode", password);
		// Type 1 selects command 41 and type 0 selects command 48 as the next command.
		if (type.equals("1")) {
			fillRequestBundle(params, argAppId, argAppkey, 41);
		} else if (type.equals("0")) {
			fillRequestBundle(params, argAppId, argAppkey, 48);
		}
		enqueueRequest(params, tokenListener);
	}

	@Override
	public void registerForRandom(final String appid, String appsecret,
			String uname, String pwd, String pcode, TokenListener tokenListener) {
		initSdkContext(context);
		Logger.info("registerUser start.");
		if (tokenListener == null) {
			Logger.info("registerUser, listener is null.");
			return;
		}
		if (TextUtils.isEmpty(appid) || TextUtils.isEmpty(appsecret)
				|| TextUtils.isEmpty(uname) || TextUtils.isEmpty(pwd)
				|| TextUtils.isEmpty(pcode)) {
			Logger.info("registerUser, input param is null.");
			reportError(AuthnConstants.CLIENT_CODE_PARAM_ERROR, tokenListener);
			return;
		}
		Bundle params = new Bundle();
		params.putString("username", uname);
		params.putString("password", pwd);
		params.putString("validcode", pcode);
		fillRequestBundle(params, appid, appsecret, 18);
		enqueueRequest(params, tokenListener);
	}

	/**
	 * All five strings must be non-empty; the request goes out with 10 as its next command.
	 */
	public void registerUser(final String appid, String appsecret,
			String uname, String pwd, String pcode, TokenListener tokenListener) {
		initSdkContext(context);
		Logger.info("registerUser start.");
		if (tokenListener == null) {
			Logger.info("registerUser, listener is null.");
			return;
		}
		if (TextUtils.isEmpty(appid) || TextUtils.isEmpty(appsecret)
				|| TextUtils.isEmpty(uname) || TextUtils.isEmpty(pwd)
				|| TextUtils.isEmpty(pcode)) {
			Logger.info("registerUser, input param is null.");
			reportError(AuthnConstants.CLIENT_CODE_PARAM_ERROR, tokenListener);
			return;
		}
		Bundle params = new Bundle();
		params.putString("username", uname);
		params.putString("password", pwd);
		params.putString("validcode", pcode);
		fillRequestBundle(params, appid, appsecret, 10);
		enqueueRequest(params, tokenListener);
	}

	/**
	 * Same checks and keys as registerUser, with 11 as the next command.
	 */
	public void resetPassword(final String appid, String appsecret,
			String uname, String pwd, String pcode, TokenListener tokenListener) {
		 initSdkContext(context);
		Logger.info("resetPassword start.");
		if (tokenListener == null) {
			Logger.info("resetPassword, listener is null.");
			return;
		}
		if (TextUtils.isEmpty(appid) || TextUtils.isEmpty(appsecret)
				|| TextUtils.isEmpty(uname) || TextUtils.isEmpty(pwd)
				|| TextUtils.isEmpty(pcode)) {
			Logger.info("resetPassword, input param is null.");
			reportError(AuthnConstants.CLIENT_CODE_PARAM_ERROR, tokenListener);
			return;
		}
		Bundle params = new Bundle();
		params.putString("username", uname);
		params.putString("password", pwd);
		params.putString("validcode", pcode);
		fillRequestBundle(params, appid, appsecret, 11);
		enqueueRequest(params, tokenListener);
	}

	@Override
	public void resetPwdForRandom(final String appid, String appsecret,
			String uname, String pwd, String pcode, TokenListener tokenListener) {
		initSdkContext(context);
		Logger.info("resetPwdForRandom start.");
		if (tokenListener == null) {
			Logger.info("resetPwdForRandom, listener is null.");
			return;
		}
		if (TextUtils.isEmpty(appid) || TextUtils.isEmpty(appsecret)
				|| TextUtils.isEmpty(uname) || TextUtils.isEmpty(pwd)
				|| TextUtils.isEmpty(pcode)) {
			Logger.info("resetPwdForRandom, input param is null.");
			reportError(AuthnConstants.CLIENT_CODE_PARAM_ERROR, tokenListener);
			return;
		}
		Bundle params = new Bundle();
		params.putString("username", uname);
		params.putString("password", pwd);
		params.putString("validcode", pcode);
		fillRequestBundle(params, appid, appsecret, 19);
		enqueueRequest(params, tokenListener);
	}

	/**
	 * The bundle skips fillRequestBundle and is sent as command 16. onSdkCallback puts a randomsso
	 * value into results with code 102300.
	 */
	public void selectSimLogin(int simno, long randomsso,
			TokenListener tokenListener) {
		initSdkContext(context);
		Logger.info("selectSimLogin start.");
		if (tokenListener == null) {
			Logger.info("selectSimLogin, listener is null.");
			return;
		}
		// && binds tighter than ||, so this rejects a simno other than 1 or 2, and any randomsso
		// of 0.
		if ((1 != simno) && (2 != simno) || (randomsso == 0)) {
			Logger.info("selectSimLogin, simno is " + simno + ".");
			reportError(AuthnConstants.CLIENT_CODE_PARAM_ERROR, tokenListener);
			return;
		}
		if (!appSignChecked) {
			Logger.info("selectSimLogin, check app sign first please.");
			reportError(102202, tokenListener);
			return;
		}
		Bundle params = new Bundle();
		params.putInt("commandid", 16);
		params.putInt("simno", simno);
		params.putLong("randomsso", randomsso);
		enqueueRequest(params, tokenListener);
	}

	/**
	 * simId must be 0, 1 or 2 and the content non-empty; the request goes out with 37 as its next
	 * command.
	 */
	public void sendMessage(final String argAppId, String argAppkey,
			String phoneNum, String smsCont, int simId,
			TokenListener tokenListener) {
		initSdkContext(context);
		Logger.info("sendMessage start.");
		if (tokenListener == null) {
			Logger.info("sendMessage, listener is null.");
			return;
		}
		if (TextUtils.isEmpty(argAppId) || TextUtils.isEmpty(argAppkey)
				|| TextUtils.isEmpty(phoneNum) || TextUtils.isEmpty(smsCont)
				|| (simId < 0 || simId > 2)) {
			Logger.info("sendMessage, input param is null.");
			reportError(AuthnConstants.CLIENT_CODE_PARAM_ERROR, tokenListener);
			return;
		}
		Bundle params = new Bundle();
		params.putString("phoneNum", phoneNum);
		params.putString("content", smsCont);
		params.putInt("simId", simId);
		fillRequestBundle(params, argAppId, argAppkey, 37);
		enqueueRequest(params, tokenListener);
	}

	/** 设置连接网络地址及短信接受端口 */
	public void setConnectUrl(String connectUrl, String connectSmsPort) {
		initSdkContext(context);
		Bundle params = new Bundle();
		params.putString("connectUrl", connectUrl);
		params.putString("connectSmsPort", connectSmsPort);
		params.putInt("commandid", 33);
		// Queued with no listener under command 33, so finishRequest notifies nobody when it ends.
		enqueueRequest(params, null);
	}

	@Override
	public void setDefaultUI(boolean isDefaultUI) {
		initSdkContext(context);
		Logger.info("isDefaultUI = " + isDefaultUI);
	}
}
