/*
 * Sets deleted, then sends message 1225 every 500 ms while owner.deleting stays true. After that
 * it exits edit mode, posts 100 after 70 ms, clears deleted and calls finishWork.
 */
package com.calrovio.epub.store.order;

class WaitDeleteThread extends Thread {
	final BookShelfMain owner;

	public WaitDeleteThread(final BookShelfMain owner) {
		super();
		this.owner = owner;
		this.owner.deleted = true;
	}

	@Override
	public void run() {
		while (owner.deleting) {
			owner.handler.sendEmptyMessage(1225);
			try {
				sleep(500);
			}
			catch (InterruptedException e) {
			}
		}
		owner.exitEditMode();
		owner.handler.sendEmptyMessageDelayed(100, 70);
		owner.deleted = false;
		owner.finishWork();
	}
}
