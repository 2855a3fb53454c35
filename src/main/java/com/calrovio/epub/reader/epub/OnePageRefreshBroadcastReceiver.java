/*
 * Handles two actions for the one-page reader. "fixed_page" reloads the page and its number.
 * "refresh_authoring_book" passes the command extra, which is 11 when absent, and the value extra
 * to handleCommand. Other actions are ignored.
 */
package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class OnePageRefreshBroadcastReceiver extends BroadcastReceiver
{
	final FixedLayoutBookOnePage page;

	OnePageRefreshBroadcastReceiver(FixedLayoutBookOnePage page) 
	{
		this.page = page;
	}
	
    @Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("fixed_page")) {
				page.reloadPage();
                page.updatePageNumber();
		} else if (action.equals("refresh_authoring_book")) {
        	int command = intent.getIntExtra("refresh_authoring_command", 11);
        	String value = intent.getStringExtra("refresh_authoring_value");
        	page.handleCommand(command, value);
		}
	}

}
