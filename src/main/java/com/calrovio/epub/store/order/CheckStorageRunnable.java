/*
 * Posted work that chooses the shelf's first action once the layout check has finished.
 */
package com.calrovio.epub.store.order;

import android.os.Message;

import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.entity.ReaderSettings;

/**
 * Once layout is settled, shows the grid. A zero imported flag starts the bundled import;
 * otherwise messageHandler is asked to restore the reading position.
 */
class CheckStorageRunnable implements Runnable {
	final BookShelfMain owner;

	CheckStorageRunnable(final BookShelfMain owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// A positive result from computeLayoutChecked makes this run do nothing at all, and
		// nothing here posts it again.
		if (owner.computeLayoutChecked() <= 0) {
			owner.resetList();
			owner.refreshLists(2);
			if (AppPrefs.getBooksSetting(owner.context) == 0) {
				owner.startImportThread();
			}
			else {
				String continueBookId = AppPrefs
						.getContinueBookId(owner.context);
				// An empty continue id sends scrollPosition 1 with no token. A stored id sends
				// scrollPosition 2 with the id in loginToken. Both go out as message 131212.
				if (continueBookId.equals("")) {
					Message msg = owner.messageHandler
							.obtainMessage(131212);
					ReaderSettings settings = new ReaderSettings();
					settings.scrollPosition = 1;
					msg.obj = settings;
					owner.messageHandler.sendMessage(msg);
				}
				else {
					Message msg = owner.messageHandler
							.obtainMessage(131212);
					ReaderSettings settings = new ReaderSettings();
					settings.scrollPosition = 2;
					settings.loginToken = continueBookId;
					msg.obj = settings;
					owner.messageHandler.sendMessage(msg);
				}
			}
		}
	}
}
