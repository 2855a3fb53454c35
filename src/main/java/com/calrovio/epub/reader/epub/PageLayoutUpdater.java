/*
 * Rebuilds the two-page spread for the current spine index. Both web views are reset and stopped,
 * then each opens a spine item or a blank page. Afterwards it ends zoom, updates the page label
 * and saves the bookmark and read position. Finally it moves the curl view to the spread.
 */
package com.calrovio.epub.reader.epub;

class PageLayoutUpdater implements Runnable
{
	final FixedLayoutBook book;

	PageLayoutUpdater(FixedLayoutBook book) 
	{
		this.book = book;
	}
	
	public void run()
    {
		book.leftWebView.resetState();
		book.rightWebView.resetState();
		book.leftWebView.stopLoading();		
		book.rightWebView.stopLoading();
		int size = book.leftWebView.getSpineSize();
		if(book.bookInfo.spineIndex == 0)
		{
			/** 
			 * コンテンツの番号が0の場合、左ページには空のコンテンツをダミーでロードする
			 */
			book.leftSpineId = -1;
			// rightSpineId holds the right page's spine index, or -1 when the right page is
			// blank.
			book.rightSpineId = 0;
			book.leftWebView.showBlank();
			book.rightWebView.openSpineItem(book.rightSpineId);

		}
		else if((book.bookInfo.spineIndex + 1) >= size) 
		{
			// On the last spine item the right page is blank; with 5 items and index 4, 4+1 >= 5.
			book.leftSpineId = book.bookInfo.spineIndex;
			book.rightSpineId = -1;
			book.leftWebView.openSpineItem(book.leftSpineId);
			book.rightWebView.showBlank();
		}
		else {
			book.leftSpineId = book.bookInfo.spineIndex;
			book.rightSpineId = book.bookInfo.spineIndex + 1;
			book.leftWebView.openSpineItem(book.leftSpineId);
			book.rightWebView.openSpineItem(book.rightSpineId);
		}
		
		book.onZoomEnd();
		book.updatePageLabel();
		
		book.viewMode = book.bookMarkStore.saveReadPosition(book.bookInfo, book.alignToLeftPage(book.bookInfo.spineIndex), book.alignToRightPage(book.bookInfo.spineIndex));	    
		if(book.viewMode > 0)
		{
			book.showBookMarkOn();
		} 
		
		book.saveReadingPosition();

	    // Index 3 gives (3+1)/2+1 = 3.
	    book.curlView.setCurrentIndex((book.bookInfo.spineIndex + 1) / 2 +1);
    }

}
