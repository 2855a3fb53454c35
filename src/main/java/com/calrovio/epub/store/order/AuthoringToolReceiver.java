/*
 * Receives broadcasts whose action is "authoring_tool" and passes them to BookShelfMain, chosen by
 * the integer extra br_authoring_command. Command 14 passes a screen id and path to
 * sendAuthoringMessage. Command 220 passes book, spine and position strings to requestAuthoring.
 */
package com.calrovio.epub.store.order;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class AuthoringToolReceiver extends BroadcastReceiver {
	final BookShelfMain owner;

	AuthoringToolReceiver(final BookShelfMain owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		String action = intent.getAction();
		if (action.equals("authoring_tool")) {
			// A missing command extra reads as 0, which matches neither branch, so the broadcast
			// is ignored.
			int commandType = intent.getIntExtra("br_authoring_command", 0);
			if (commandType == 14) {
				String screenId = intent.getStringExtra("br_screen_id");
				String screenPath = intent.getStringExtra("br_screen_path");
				owner.sendAuthoringMessage(screenId, screenPath);
			}
			else if (commandType == 220) {
				String bookId = intent.getStringExtra("br_BookRelativePath");
				String chapterId = intent.getStringExtra("br_SpineRelativePath");
				String posCode = intent.getStringExtra("br_CurrentPositionCode");
				owner.requestAuthoring(bookId, chapterId, posCode);
			}
		}
	}
}
