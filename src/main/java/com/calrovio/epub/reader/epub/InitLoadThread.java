package com.calrovio.epub.reader.epub;

class InitLoadThread extends Thread {
	final ReflowBookScrollPage page;
	
	private boolean reset = false;
	public InitLoadThread(ReflowBookScrollPage page_, boolean reset_) {
		page = page_;
		// The pagination flag (isActive) is cleared only when this is not a reset.
		if(!reset_)
			page.pageWebView.isActive = false;
		reset = reset_;
	}
	
	@Override
	public void run() {
		// With no stored settings for this book, it is cleared and a fresh record is inserted.
		if(page.bookDataSource.getSpineCount(page.nowSettings) == 0) {
			page.clearBook("");
			page.bookDataSource.initialize(page.nowSettings, page.context);
		}	
		
		page.prepareToc();
		page.preparePages();
		page.refreshPageInfo();
		
		// Message 1 signals that the initial load is done.
		page.handler.sendEmptyMessage(1);
		if(reset) {
			
		}
	}
}
