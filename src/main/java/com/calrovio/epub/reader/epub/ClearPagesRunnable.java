package com.calrovio.epub.reader.epub;

import android.view.View;

class ClearPagesRunnable implements Runnable
{
	final FixedLayoutBook book;

	ClearPagesRunnable(FixedLayoutBook book) 
	{
		this.book = book;
	}
	
	/**
	 * Empties both pages and both preview images, and makes curl and zoom views visible before
	 * onZoomEnd.
	 */
	public void run()
    {
		book.leftWebView.clearContent();
		book.rightWebView.clearContent();
		
		book.leftPreloadImage.setImageBitmap(null);
		book.rightPreloadImage.setImageBitmap(null);
						    				    	
		if(book.curlView.getVisibility() !=View.VISIBLE)
		{
			book.curlView.setVisibility(View.VISIBLE);
		}
		if(book.zoomView.getVisibility() !=View.VISIBLE)
		{
			book.zoomView.setVisibility(View.VISIBLE);
		}
		book.onZoomEnd();

    }

}
