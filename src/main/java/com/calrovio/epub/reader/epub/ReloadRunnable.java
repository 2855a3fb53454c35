package com.calrovio.epub.reader.epub;

class ReloadRunnable implements Runnable
{
	final FixedLayoutBook book;

	ReloadRunnable(FixedLayoutBook book) 
	{
		this.book = book;
	}
	
	/**
	 * Runs the reload on whatever thread this runnable is posted to.
	 */
	public void run()
    {		
		book.reloadFontDefaultActivity(false, 0);
    }

}
