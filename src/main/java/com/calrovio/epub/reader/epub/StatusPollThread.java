/*
 * Runs on its own thread and clears pageWebView.isActive first. It stops early, with no message,
 * once pageWebView or uiHandler is null or searchAllowed is false.
 */
package com.calrovio.epub.reader.epub;

/**
 * Polls once a second until pageWebView reports idle, then sends message 3 to uiHandler once.
 */
class StatusPollThread extends Thread{
	final ReflowBookOnePage page;
	
	public StatusPollThread(ReflowBookOnePage page){
		super();
		this.page = page;
	}
	
	public void run(){
		
		if(page.pageWebView == null || page.uiHandler == null){
			return;
		}
		
		page.pageWebView.isActive = false;
		
		while(page.pageWebView != null && page.uiHandler != null && page.searchAllowed){
			// The fields are read again after each wait, so a field cleared during the sleep ends
			// the loop instead of being dereferenced.
			if(page.pageWebView == null || page.uiHandler == null){
				return;
			}
			try{Thread.sleep(1000L);}catch(InterruptedException e){}
			
			if(page.pageWebView == null || page.uiHandler == null){
				return;
			}
			
			if(page.pageWebView.isIdle){
				if(page.pageWebView != null && page.uiHandler != null){
					page.uiHandler.sendEmptyMessage(3);
				}
				break;
			}
			
		}
	}
}
