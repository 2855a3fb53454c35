/*
 * Sets the stored params' height to the book's top menu height when visible, or to 0 when hidden,
 * then applies the params to adjustBookMarkOn.
 */
package com.calrovio.epub.reader.epub;

import android.widget.LinearLayout;

class LayoutHeightRunnable implements Runnable
{
	final FixedLayoutBook book;
	
	private final boolean visible;
	private final LinearLayout.LayoutParams params;
	
	LayoutHeightRunnable(FixedLayoutBook book, boolean visible, LinearLayout.LayoutParams params)
	{
		this.book = book;
		this.visible = visible;
		this.params = params;
	}
	
	public void run()
    {		
		if(this.visible)
		{
			params.height = book.topMenuHeight;
		}
		else
		{
			params.height = 0;
		}
		
		book.adjustBookMarkOn.setLayoutParams(params);
    }

}
