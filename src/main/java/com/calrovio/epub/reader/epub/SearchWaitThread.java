/*
 * Background thread that clears the search view's running flag, then checks once a second while
 * waitingForSearch is set. When the search web view reports finished, it sends message 5 with the
 * search text to the scroll reader's handler and stops.
 */
package com.calrovio.epub.reader.epub;

import android.os.Message;

class SearchWaitThread extends Thread{ 
	final ReflowBookScrollPage page;
	
	private String text = "";
	public SearchWaitThread(ReflowBookScrollPage page_, String text_) {
		page = page_;
		text = text_;
	}
	
	@Override
	public void run() {
		page.searchWebView.running = false;
		while(page.waitingForSearch)
		{
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {}
			if(page.searchWebView.finished) {
				Message msg = page.handler.obtainMessage(5);
				msg.obj = text;
				page.handler.sendMessage(msg);
				break;
			}
		}
	}
}
