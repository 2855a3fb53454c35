package com.calrovio.epub.store.order;

/**
 * Clears doubleClicked, so the next back press counts as a first press again.
 */
class ResetLoadingFlagRunnable implements Runnable {
	final BookShelfMain owner;

	ResetLoadingFlagRunnable(final BookShelfMain owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.doubleClicked = false;
	}
}
