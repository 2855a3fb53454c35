/*
 * Runnable that calls refreshPages(false) on the scroll page it was built with.
 */
package com.calrovio.epub.reader.epub;

class DeferredRefreshTask implements Runnable {
	final ReflowBookScrollPage page;
	
	DeferredRefreshTask(ReflowBookScrollPage page){
		this.page = page;
	}
	
	@Override
	public void run(){
		
		page.refreshPages(false);
	}
	
}
