/*
 * Broadcast receiver that dispatches on the intent action. The page action rebuilds the view in
 * page mode, start_text_search hands the query to uiHandler as message 4, and
 * refresh_authoring_book passes a command and value to refreshAuthoringBook. Other actions are
 * ignored.
 */
package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

class ReflowActionReceiver extends BroadcastReceiver {
	final ReflowBookScrollPage page;
	
	ReflowActionReceiver(ReflowBookScrollPage page){
		this.page = page;
	}
	
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		if(action.equals("page")) {

			// Only web views with a nonempty spine are reset before the current one switches to
			// page mode 1 and the pages are rebuilt.
			if(page.webViewPrev.getSpineSize() > 0) {
				page.webViewPrev.resetSpine();
			}
			if(page.webViewCurrent.getSpineSize() > 0) {
				page.webViewCurrent.resetSpine();
			}
			if(page.webViewNext.getSpineSize() > 0) {
				page.webViewNext.resetSpine();
			}
			page.currentWebView().setPageMode(1);
			page.resetPages();
			
			page.applySpineSettings(page.currentWebView().getSpineSettings());
			page.removeProgress();
			page.currentWebView().redraw();

		} else if(action.equals("start_text_search")) {

			String queryText = intent.getStringExtra("br_search_text");

			Message msg = page.uiHandler.obtainMessage(4);
			msg.obj = queryText;
			page.uiHandler.sendMessage(msg);

		} else if(action.equals("refresh_authoring_book")) {

			// A missing command extra falls back to 11.
			int command = intent.getIntExtra("refresh_authoring_command", 11);
			String date = intent.getStringExtra("refresh_authoring_value");

			page.refreshAuthoringBook(command, date);

		}

	}
};
