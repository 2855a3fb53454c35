/*
 * Passes message codes 100 to 800 to BookShelfMain. 100 and 200 cast obj to TextStyleInfo, 300 to
 * 600 and 800 cast it to String, and 700 ignores obj. Any other code is dropped.
 */
package com.calrovio.epub.store.order;

import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.entity.TextStyleInfo;

class CommandHandler extends Handler {
	final BookShelfMain owner;

	CommandHandler(final BookShelfMain owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void handleMessage(final Message msg) {
		switch (msg.what) {
		case 100:
			owner.openBookFile((TextStyleInfo) msg.obj);
			break;
		case 200:
			owner.openBookEntry((TextStyleInfo) msg.obj);
			break;
		case 300:
			owner.sendRefreshWithValue((String) msg.obj);
			break;
		case 400:
			owner.sendSyncCommand((String) msg.obj);
			break;
		case 500:
			owner.sendRenameCommand((String) msg.obj);
			break;
		case 600:
			owner.sendMoveCommand((String) msg.obj);
			break;
		case 700:
			owner.sendRefreshBroadcast();
			break;
		case 800:
			owner.setKeepScreenOn((String) msg.obj);
			break;
		default:
			break;
		}
	}
}
