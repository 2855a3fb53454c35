/*
 * Cancel listener for the book-open login prompt: when the dialog is cancelled it sends message
 * 131012 carrying the login token, the same message the no button sends.
 */
package com.calrovio.epub.store.order;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

class BookOpenCancelListener implements DialogInterface.OnCancelListener {
	private final String loginToken;

	private final Handler handler;

	BookOpenCancelListener(Handler handler, String loginToken) {
		this.handler = handler;
		this.loginToken = loginToken;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		Message msg = this.handler.obtainMessage(131012);
		msg.obj = loginToken;
		handler.sendMessage(msg);
	}
}
