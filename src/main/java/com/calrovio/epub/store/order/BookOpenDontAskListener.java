/*
 * Negative-button handler of the book-open login prompt: it records "Y" with
 * AppPrefs.setLoginForBookOpen and then sends message 131012 with the login token, as the no
 * button does.
 */
package com.calrovio.epub.store.order;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.database.AppPrefs;

class BookOpenDontAskListener implements DialogInterface.OnClickListener {
	private final Context context;
	private final Handler handler;
	private final String loginToken;

	BookOpenDontAskListener(Context context, Handler handler, String loginToken) {
		this.context = context;
		this.handler = handler;
		this.loginToken = loginToken;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The preference is written before the message is queued, so the code handling 131012 can
		// already read it.
		AppPrefs.setLoginForBookOpen(context, "Y");

		Message msg = this.handler.obtainMessage(131012);
		msg.obj = loginToken;
		handler.sendMessage(msg);
	}
}
