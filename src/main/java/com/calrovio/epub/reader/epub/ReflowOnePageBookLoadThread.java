/*
 * Loads book data off the UI thread. If the book has no spine entries, it shows a notice and
 * initializes the data source; it then builds the data and views, updates page info and sends
 * message 1 to uiHandler.
 */
package com.calrovio.epub.reader.epub;

class ReflowOnePageBookLoadThread extends Thread{
	private boolean restart = false;
	final ReflowBookOnePage page;
	
	public ReflowOnePageBookLoadThread(ReflowBookOnePage page, boolean restartParam){
		super();
		this.page = page;
		// isActive is reset on the caller's thread, and only for a fresh load.
		if(!restartParam){
			page.pageWebView.isActive = false;
		}
		restart = restartParam;
	}
	
	public void run(){
	
		if(page.bookDataSource.getSpineCount(page.bookInfo) == 0){
			
			page.showNotice("");
			
			page.bookDataSource.initialize(page.bookInfo, page.context);
		}
		
		page.initBookData();
		page.initBookViews();
		
		page.updatePageInfo();
		page.uiHandler.sendEmptyMessage(1);
		
		if(restart){
		}
	}
}
