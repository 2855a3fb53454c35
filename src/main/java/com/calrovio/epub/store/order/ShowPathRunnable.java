package com.calrovio.epub.store.order;

/**
 * Defers importBookFile for a path fixed at construction until the runnable is run.
 */
class ShowPathRunnable implements Runnable {
	final BookShelfMain owner;
	private final String path;

	ShowPathRunnable(final BookShelfMain owner, final String path) {
		this.owner = owner;
		this.path = path;
	}

	@Override
	public void run() {
		owner.importBookFile(path);
	}
}
