package com.calrovio.epub.store.order;

/**
 * Same behaviour as ShowPathRunnable: runs importBookFile on a path fixed at construction.
 */
class ShowPathRunnableB implements Runnable {
	final BookShelfMain owner;
	private final String path;

	ShowPathRunnableB(final BookShelfMain owner, final String path) {
		this.owner = owner;
		this.path = path;
	}

	@Override
	public void run() {
		owner.importBookFile(path);
	}
}
