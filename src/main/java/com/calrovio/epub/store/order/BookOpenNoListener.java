/*
 * Neutral-button handler of the book-open login prompt: it sends message 131012 with the login
 * token and changes nothing else, unlike the don't-ask button, which also stores a preference.
 */
package com.calrovio.epub.store.order;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

class BookOpenNoListener implements DialogInterface.OnClickListener {
    private final String loginToken;
    private final Handler handler;

    BookOpenNoListener(Handler handler, String loginToken) {
        this.handler = handler;
        this.loginToken = loginToken;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
		Message msg = this.handler.obtainMessage(131012);
		msg.obj = loginToken;
		handler.sendMessage(msg);

    }
}
