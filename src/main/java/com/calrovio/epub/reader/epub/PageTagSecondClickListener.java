package com.calrovio.epub.reader.epub;

import android.view.View;

class PageTagSecondClickListener implements View.OnClickListener
{
	final FixedLayoutBook book;
	
	PageTagSecondClickListener(FixedLayoutBook book) 
	{
		this.book = book;
	}
	
	@Override
    public void onClick(final View v) 
	{
		
		final int current_page = (Integer)v.getTag();           
		// Same as the other tag listener, except jumpToThumbnail gets 2 as its second argument.
		book.jumpToThumbnail(current_page,2);
	}

}
