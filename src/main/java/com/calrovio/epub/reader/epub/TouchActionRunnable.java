package com.calrovio.epub.reader.epub;

class TouchActionRunnable implements Runnable
{
	final FixedLayoutBook book;
	
	private final float touchX;
	private final float touchY;
	
	TouchActionRunnable(FixedLayoutBook book, float touchX, float touchY)
	{
		this.book = book;
		this.touchX = touchX;
		this.touchY = touchY;
	}
	
	public void run()
    {
		// The event kind is read at run time, so a change after posting drops the action.
		if(book.touchTracker.getEventKind() == 1) {
			book.handleTapPage(touchX, touchY);
		}
    }

}
