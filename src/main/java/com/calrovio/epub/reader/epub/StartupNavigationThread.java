/*
 * Background thread that polls every 100 ms until the page's web views are ready, then updates
 * page info and sends at most one spine-boundary message to the current web view's webHandler. The
 * message depends on spineStartPending or spineEndPending and on the paging flags. Afterwards it
 * clears those pending flags and needsNextPaging, and any exception ends the thread.
 */
package com.calrovio.epub.reader.epub;

import android.os.Message;

import com.calrovio.epub.reader.config.Counters;
import com.calrovio.epub.reader.config.Flags;

class StartupNavigationThread extends Thread{
	final ReflowBookOnePage page;
	
	StartupNavigationThread(ReflowBookOnePage page){
		super();
		this.page = page;
	}
	
	@Override
	public void run(){
		while(true){
			try{
				while(!page.isWebViewsReady()){
					try{Thread.sleep(100);}catch(InterruptedException e){}
				}
				page.updatePageInfo();
				page.paginationPending = false;

				// When cancelled or when next paging is needed, start maps to 1301 and end to
				// 1302, both with arg1 0. Start takes priority when both are set.
				if(Counters.cancelled || page.needsNextPaging){
					if(page.spineStartPending) {
						Message msg = page.currentWebView().webHandler.obtainMessage(1301);
						msg.arg1 = 0;
						page.currentWebView().webHandler.sendMessage(msg);
					} else if(page.spineEndPending) {
						Message msg = page.currentWebView().webHandler.obtainMessage(1302);
						msg.arg1 = 0;
						page.currentWebView().webHandler.sendMessage(msg);
					}
				} else {
					// Only in debug mode with previous paging needed are 2003 and 2004 used,
					// swapped by isLoading. For start, loading sends 2003 and otherwise 2004; for
					// end, it is the reverse.
					if(Flags.debugMode && page.needsPrevPaging) {
						if(page.spineStartPending) {
							if(page.isLoading()){
								page.currentWebView().webHandler.sendEmptyMessage(2003);
							} else {
								page.currentWebView().webHandler.sendEmptyMessage(2004);
							}
						} else if(page.spineEndPending) {
							if(page.isLoading()){
								page.currentWebView().webHandler.sendEmptyMessage(2004);
							} else {
								page.currentWebView().webHandler.sendEmptyMessage(2003);
							}
						}
					} else {   
						if(page.spineStartPending) {
							Message msg = page.currentWebView().webHandler.obtainMessage(1301);
							msg.arg1 = 0;
							page.currentWebView().webHandler.sendMessage(msg);
						} else if(page.spineEndPending) {
							Message msg = page.currentWebView().webHandler.obtainMessage(1302);
							msg.arg1 = 0;
							page.currentWebView().webHandler.sendMessage(msg);
						}
					}
				}

				page.spineStartPending = false;
				page.spineEndPending = false;
				page.needsNextPaging = false;
				break;
			}catch(Exception e){
				break;
			}
		}
	}
}
