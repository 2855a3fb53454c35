/*
 * Keeps two values and passes them to playSmilItem when run, so the call can be posted and run
 * later.
 */
package com.calrovio.epub.reader.epub;

class PageRangeRunnable implements Runnable
{
	final FixedLayoutBook book;
	private final int startPage;
	private final int endPage;
	
	PageRangeRunnable(FixedLayoutBook book, int startPage, int endPage)
	{
		this.book = book;
		this.startPage = startPage;
		this.endPage = endPage;
	}
	
	public void run()
    {
		book.playSmilItem(startPage, endPage);
    }

}
