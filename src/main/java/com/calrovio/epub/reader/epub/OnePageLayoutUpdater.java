/*
 * Reopens the current spine item in the left web view and records the media spine pair, where the
 * right one is -1 on the last item. It then updates the page number, saves the read position and
 * moves the curl view to the matching spread.
 */
package com.calrovio.epub.reader.epub;

class OnePageLayoutUpdater implements Runnable
{
	final FixedLayoutBookOnePage page;

	OnePageLayoutUpdater(FixedLayoutBookOnePage page) 
	{
		this.page = page;
	}
	
	public void run()
    {
		page.leftWebView.resetState();
	
		page.leftWebView.stopLoading();		
		
		int size = page.leftWebView.getSpineSize();
		if((page.bookInfo.spineIndex + 1) >= size) 
		{
			page.smilLeftId = page.bookInfo.spineIndex;
			page.smilRightId = -1;
		
			page.leftWebView.openSpineItem(page.smilLeftId);
		} else {
			page.smilLeftId = page.bookInfo.spineIndex;
			page.smilRightId = page.bookInfo.spineIndex + 1;

			page.leftWebView.openSpineItem(page.smilLeftId);
		}
		
		page.finishPageLoading();
		page.updatePageNumber();
		
		page.bookmarkCount = page.tocStore.saveReadPosition(page.bookInfo, page.bookInfo.spineIndex, -1);	    
		if(page.bookmarkCount > 0)
		{
			page.showBookMarkOnMenu();
		} 
		
		page.savePagePosition();
		
		// Index 4 gives (4+1)/2+1 = 3.
		page.curlView.setCurrentIndex((page.bookInfo.spineIndex + 1) / 2 + 1);
    }

}
