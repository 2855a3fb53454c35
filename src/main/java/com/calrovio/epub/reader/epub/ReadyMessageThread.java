/*
 * Background thread that polls every 100 ms until the scroll reader's page is ready. It then
 * refreshes page info, clears searchPending and sends message 1301 (mode 0) or 1302 (mode 1) to
 * the current web view's handler after 20 ms.
 */
package com.calrovio.epub.reader.epub;

import android.os.Message;

class ReadyMessageThread extends Thread {
	final ReflowBookScrollPage page;
	
	int mode = -1;
	public ReadyMessageThread(ReflowBookScrollPage page_, int mode_) {
		page = page_;
		mode = mode_;
	}
	
	@Override
	public void run()
	{
		try {
			while(!page.isPageReady()) {
				try {
					Thread.sleep(100);
				} catch(InterruptedException e) {
					
				}
			}
			
			page.refreshPageInfo();
			Message msg = null;
			page.searchPending = false;
			if(mode == 0)
				msg = page.currentWebView().webHandler.obtainMessage(1301);
			else if(mode == 1)
				msg = page.currentWebView().webHandler.obtainMessage(1302);
			page.currentWebView().webHandler.sendMessageDelayed(msg, 20);
		} catch(Exception e) {
			
		}
	};
}
