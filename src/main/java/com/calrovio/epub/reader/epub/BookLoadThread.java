package com.calrovio.epub.reader.epub;

class BookLoadThread extends Thread 
{
	final FixedLayoutBook book;

	public BookLoadThread(FixedLayoutBook book) 
	{
		this.book = book;
	}
    
    public void run() 
    {
    	int id = book.bookDataStore.getSpineCount(book.bookInfo);
        
        // A spine count of 0 means the book was never read in this layout, so its spines are
        // inserted before the font mappings are read.
        if(id == 0) 
	    {
	        book.bookDataStore.initialize(book.bookInfo, book.context);
	    }
        
	    book.loadFontMappings();
	    book.dismissDialogs();
	    
	    // Message 1 makes the handler call loadBookIntoViews on its own thread.
	    book.handler.sendEmptyMessage(1);
    }
}
