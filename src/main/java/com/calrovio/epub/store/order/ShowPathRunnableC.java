package com.calrovio.epub.store.order;

/**
 * Same behaviour as ShowPathRunnable: runs importBookFile on a path fixed at construction.
 */
class ShowPathRunnableC implements Runnable {
	final BookShelfMain owner;
	private final String path;

	ShowPathRunnableC(final BookShelfMain owner, final String path) {
		this.owner = owner;
		this.path = path;
	}

	@Override
	public void run() {
		owner.importBookFile(path);
	}
}
