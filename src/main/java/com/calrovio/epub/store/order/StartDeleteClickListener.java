/*
 * On click, starts a DeleteBooksThread as a daemon. The thread's constructor sets deleting and
 * shows progress on this thread before start.
 */
package com.calrovio.epub.store.order;

import android.content.DialogInterface;

class StartDeleteClickListener implements DialogInterface.OnClickListener {
	final BookShelfMain owner;

	StartDeleteClickListener(final BookShelfMain owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		DeleteBooksThread thread = new DeleteBooksThread(owner);
		thread.setDaemon(true);
		thread.start();
	}
}
