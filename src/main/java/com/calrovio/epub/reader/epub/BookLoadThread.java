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
    	int id = book.bookDataStore.getRecordId(book.bookInfo);
        
        // A record id of 0 means no record exists, so one is inserted before spines and layout are
        // prepared.
        if(id == 0) 
	    {
	        book.bookDataStore.insertRecord(book.bookInfo, book.recordData);
	    }
        
	    book.prepareSpines();
	    book.prepareLayout();
	    
	    // Message 1 makes the handler call onBookLoaded on its own thread.
	    book.handler.sendEmptyMessage(1);
    }
}
