package com.calrovio.epub.store.order;

/**
 * Second step of DelayedRefreshRunnable: after the one-second delay, calls refreshLists(200).
 */
class PostRefreshRunnable implements Runnable {
	final DelayedRefreshRunnable parent;

	PostRefreshRunnable(final DelayedRefreshRunnable parent) {
		this.parent = parent;
	}

	@Override
	public void run() {
		parent.owner.refreshLists(200);
	}
}
