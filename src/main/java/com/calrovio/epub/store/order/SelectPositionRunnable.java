package com.calrovio.epub.store.order;

/**
 * Defers toggleSelect for a position fixed at construction until the runnable is run.
 */
class SelectPositionRunnable implements Runnable {
	final BookShelfMain owner;
	private final int position;

	SelectPositionRunnable(final BookShelfMain owner, final int position) {
		this.owner = owner;
		this.position = position;
	}

	@Override
	public void run() {
		owner.toggleSelect(position);
	}
}
