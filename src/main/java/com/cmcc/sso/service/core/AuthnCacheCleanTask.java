/*
 * Runnable that builds an AuthnCacheCleaner from the coordinator's context and business thread,
 * then cleans.
 */
package com.cmcc.sso.service.core;

final class AuthnCacheCleanTask implements Runnable {

	private LoginCoordinator owner;

	AuthnCacheCleanTask(LoginCoordinator owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		new AuthnCacheCleaner(owner.context,owner.businessThread).clean();
	}
}
