/*
 * Passes the clicked view's Integer tag to jumpToThumbnail with 1; a view without an Integer tag
 * makes the cast fail.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;

class PageTagClickListener implements View.OnClickListener
{
	final FixedLayoutBook book;

	PageTagClickListener(FixedLayoutBook book) 
	{
		this.book = book;
	}
	
	@Override
    public void onClick(final View v) 
	{
		final int current_page = (Integer)v.getTag();
	    book.jumpToThumbnail(current_page,1);
	}

}
