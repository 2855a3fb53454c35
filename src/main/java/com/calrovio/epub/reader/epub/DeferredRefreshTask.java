package com.calrovio.epub.reader.epub;

/**
 * Posted task that refreshes the pages with false.
 */
class DeferredRefreshTask implements Runnable {
	final ReflowBookScrollPage page;
	
	DeferredRefreshTask(ReflowBookScrollPage __obj){
		page = __obj;
	}
	
	@Override
	public void run(){
		
		page.refreshPages(false);
	}
	
}
