/*
 * Imports the file at a fixed path, then schedules PostRefreshRunnable one second later on a
 * Handler bound to the calling thread's Looper.
 */
package com.calrovio.epub.store.order;

import android.os.Handler;

class DelayedRefreshRunnable implements Runnable {
	final BookShelfMain owner;
	private final String path;

	DelayedRefreshRunnable(final BookShelfMain owner, final String path) {
		this.owner = owner;
		this.path = path;
	}

	@Override
	public void run() {
		owner.importBookFile(path);
		new Handler().postDelayed(new PostRefreshRunnable(this), 1000);
	}
}
