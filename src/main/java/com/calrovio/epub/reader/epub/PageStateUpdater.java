/*
 * Runnable that clears needsReload on the current web view in scroll mode. When resetState is set,
 * it also resets scrolling outside scroll mode and then updates the page state.
 */
package com.calrovio.epub.reader.epub;

class PageStateUpdater implements Runnable {
	final ReflowBookScrollPage page;
	private final boolean resetState;
	
	PageStateUpdater(ReflowBookScrollPage page, boolean resetStateParam){
		this.page = page;
		resetState = resetStateParam;
	}
	
	@Override
	public void run(){
		if(page.scrollMode){
			page.currentWebView().needsReload = false;
		}
		if(!page.scrollMode && resetState){
			page.resetScroll();
		}
		if(resetState){
			page.updatePageState();
		}
	}
}
