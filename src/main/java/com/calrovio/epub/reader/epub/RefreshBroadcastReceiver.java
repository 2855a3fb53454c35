/*
 * Handles two actions for the two-page reader. "fixed_page" refreshes the page view and label.
 * "refresh_authoring_book" passes the command extra, which is 11 when absent, and the value extra
 * to handleCommand. Other actions are ignored.
 */
package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class RefreshBroadcastReceiver extends BroadcastReceiver
{
	final FixedLayoutBook book;

	RefreshBroadcastReceiver(FixedLayoutBook book) 
	{
		this.book = book;
	}
	
    @Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("fixed_page")) {
				book.refreshPageView();
                book.updatePageLabel();
		} else if (action.equals("refresh_authoring_book")) {
        	int command = intent.getIntExtra("refresh_authoring_command", 11);
        	String value = intent.getStringExtra("refresh_authoring_value");
        	book.handleCommand(command, value);
		}
	}

}
