/*
 * Background thread that polls every 200 ms until the page reports its web views ready, then acts
 * once by mode. Exit calls ServiceProxy.initialize, refresh sends message 1005 to uiHandler, and
 * idle does nothing.
 */
package com.calrovio.epub.reader.epub;

import com.calrovio.epub.init.ServiceProxy;

class DeferredActionThread extends Thread{
	private final int modeIdle = 0;
	private final int modeExit = 1;
	private final int modeRefresh = 2;
	private int mode = modeIdle;
	
	final ReflowBookOnePage page;
	
	public DeferredActionThread(ReflowBookOnePage page, int modeParam){
		super();
		this.page = page;
		// Any modeParam other than 1 or 2 behaves like idle.
		mode = modeParam;
	}
	
	public void run(){
		while(true){
			try{
				while(!page.isWebViewsReady()){
					try{Thread.sleep(200);}catch(InterruptedException e){}
				}
				
				if(mode == modeExit){
					ServiceProxy.initialize();
				}else if(mode == modeRefresh){
					page.uiHandler.sendEmptyMessage(1005);
				}
				break;
			}catch(Exception e){
				break;
			}
		}
	}
}
