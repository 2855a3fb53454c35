package com.calrovio.epub.reader.epub;

class ReloadRunnable implements Runnable
{
	final FixedLayoutBook book;

	ReloadRunnable(FixedLayoutBook book) 
	{
		this.book = book;
	}
	
	/**
	 * Opens the TOC list on whatever thread this runnable is posted to.
	 */
	public void run()
    {		
		book.openTocList(false, 0);
    }

}
