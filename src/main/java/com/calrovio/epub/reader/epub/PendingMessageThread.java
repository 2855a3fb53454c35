package com.calrovio.epub.reader.epub;

import android.os.Message;

class PendingMessageThread extends Thread{
	private String text = "";
	
	final ReflowBookOnePage page;
	
	public PendingMessageThread(ReflowBookOnePage page, String text){
		super();
		this.page = page;
		this.text = text;
	}
	
	public void run(){
		// Clears searchWebView.running, then checks finished each second. Message 5 carries text
		// once, and nothing is sent if pageFlipEnabled turns false first.
		page.searchWebView.running = false;
		while(page.pageFlipEnabled){
			try{Thread.sleep(1000L);}catch(InterruptedException e){}
			if(page.searchWebView.finished){
				Message msg = page.uiHandler.obtainMessage(5);
				msg.obj = text;
				page.uiHandler.sendMessage(msg);
				break;
			}
		}
	}
}
