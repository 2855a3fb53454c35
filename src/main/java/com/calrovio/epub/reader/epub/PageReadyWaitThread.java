/*
 * Background thread that clears isActive, then checks once a second while waitingForPage is set.
 * As soon as pageWebView reports isIdle, it sends message 3 to the scroll reader's handler. Before
 * each step it rechecks that pageWebView and handler are non-null, and it returns if either has
 * become null.
 */
package com.calrovio.epub.reader.epub;

class PageReadyWaitThread extends Thread{
	final ReflowBookScrollPage page;
	
	public PageReadyWaitThread(ReflowBookScrollPage page_){
		page = page_;
	}
	
	@Override
	public void run() {
		if(page.pageWebView != null && page.handler != null) {
			page.pageWebView.isActive = false;
			if(page.pageWebView != null && page.handler != null)
				while(page.pageWebView != null && page.handler != null && page.waitingForPage)
				{
					if(page.pageWebView != null && page.handler != null)
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {}
					else
						return;
					if(page.pageWebView != null && page.handler != null)
					{
						if(page.pageWebView.isIdle) {
							if(page.pageWebView != null && page.handler != null)
								page.handler.sendEmptyMessage(3);
							else
								return;
							break;
						}
					}
					else
						return;
				}
		}
	}
}
