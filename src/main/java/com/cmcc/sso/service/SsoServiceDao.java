package com.cmcc.sso.service;

import android.os.Bundle;

/**
 * What the business thread offers the service that hosts it.
 */
public interface SsoServiceDao {

	void startProcess();

	/**
	 * addPacket answers across processes through IPCCallback; addSimplePacket answers through an
	 * in-process callback.
	 */
	void addPacket(Bundle bundle, IPCCallback cb);

	void addSimplePacket(Bundle bundle, SimpleQuickHttpRequest.Callback cb);

	void cancelThread();
}
