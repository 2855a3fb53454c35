/*
 * Background thread for leaving the list screen. It marks the screen busy, polls the deleting flag
 * every 500 ms while sending progress message 1225 to the handler, then asks to confirm unsaved
 * edits or finishes, and finally clears busy and dismisses dialogs.
 */
package com.calrovio.epub.reader.epub;

import com.compassmedia.epub.reader.app.R;

class ExitWaitThread extends Thread {
	final BookCollectionList list;
	public ExitWaitThread(BookCollectionList list) {
		super();
		this.list = list;
		// Set in the constructor, so busy is already true before start() is called.
		list.busy = true;
	}

	@Override
	public void run() {
		while (list.deleting) {
			list.handler.sendEmptyMessage(1225);
			try {
				// An interrupt is ignored; the loop simply checks the flag again.
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}
		
		if (list.editing) {
			list.confirmExit(true);
		} else {
			list.finish();
			list.overridePendingTransition(0, R.anim.slide_out_right);
		}
		list.busy = false;
		list.dismissDialogs();
	}
}
