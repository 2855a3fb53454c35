/*
 * Resizes the top panel. Only when SD-card paths are in use and calledFromBookshelf is 1 does it
 * also start a daemon InitWaitThread.
 */
package com.calrovio.epub.reader.epub;

import com.calrovio.epub.reader.config.PathConfig;

class DeferredStartRunnable implements Runnable
{
	final FixedLayoutBook book;

	DeferredStartRunnable(FixedLayoutBook book) 
	{
		this.book = book;
	}
	
	public void run()
    {
		book.adjustTopPanelHeight();

		if(PathConfig.useSdCard)
		{
			if(book.calledFromBookshelf == 1) {
				InitWaitThread sleepThread = new InitWaitThread(book);
				sleepThread.setDaemon(true);
				sleepThread.start();


			}
		}

    }

}
