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
	 * Shows both loaded pages in place of their preview images, and makes curl and zoom views
	 * visible before onZoomEnd.
	 */
	public void run()
    {
		book.leftWebView.show2();
		book.rightWebView.show2();
		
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
