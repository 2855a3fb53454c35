/*
 * While smilPlaying is true, polls the player every 20 ms and posts message 4 with each item's
 * index once the position enters that item's clip. It stops on a playback halt, past the last
 * clip, or after a source change. Unless smilPlayFinished is set, it then posts message 5 with
 * state and index, followed by message 4 with -1.
 */
package com.calrovio.epub.reader.epub;

import android.os.Message;

class MediaPageSyncThread extends Thread {
	final FixedLayoutBook book;
	private int state, index = 0;

	private long position = 0;
	private boolean finished = false;

	private String startId = "";
	private String lastId = "";
	private int lastIndex = -1;

	/**
	 * parIndex must be a valid item index, since this reads that item's audioSrc.
	 */
	public MediaPageSyncThread(FixedLayoutBook book, int parIndex) {
		this.book = book;
        this.state = 0;
        this.position = 0;
        this.index = parIndex;

        startId = book.smilItems.get(index).audioSrc;
        lastId = book.smilItems.get(index).audioSrc;
	}

	public void run() {
		try {
			while (book.smilPlaying) {

				position = book.mediaPlayer.getCurrentPosition();
				
				if(book.smilItems.size() > 0 && index > 0) {
					
					// pointPos is the previous item, capped at the last one; with 5 items and
					// index 5 it is 4, and finished is set once clipEnd 4 is reached.
					int pointPos = (index-1) < book.smilItems.size() -1 ? (index-1) : book.smilItems.size() -1;
					long pointTime = book.smilItems.get(pointPos).clipEnd;
					
					if(pointPos >= book.smilItems.size() -1 && position >= pointTime) finished = true;
				}

				// stop at the end of the previous entry once the next entry has another source
				if (book.smilItems.size() > 0 && book.mediaPlayer.isPlaying() && !startId.equals(lastId)) {
					
					// This branch runs only after lastId has moved to an item with a different
					// source; playback then ends at the clipEnd of the item before index.
					int pointPos = index-1;
					
					if(pointPos < book.smilItems.size()) {
						long pointTime = book.smilItems.get(pointPos).clipEnd;
						if(position >= pointTime) finished = true;
					}
				}

				if (book.mediaPlayer.isPlaying() && !finished) {

					if (index < book.smilItems.size()) {

						long startTime = book.smilItems.get(index).clipBegin;
						long endTime = book.smilItems.get(index).clipEnd;

						// Only a position inside the current item's [clipBegin, clipEnd) advances
						// index, so each item is highlighted once.
						if (position >= startTime && position < endTime) {
							Message msg = book.handler.obtainMessage(4);
							msg.arg1 = index;
							book.handler.sendMessage(msg);
							
							index++;

							if (index < book.smilItems.size()) {
								lastId = book.smilItems.get(index).audioSrc;
							}
						}
					}

					try {
						Thread.sleep(20);
					} catch (InterruptedException ie1) {
					}
				} 
				
				else if (index <= book.smilItems.size() - 1) {
					// State 2 means items remain from index on, while state 3 below means none
					// remain.
					state = 2;
					break;
				} 
				
				else {
					state = 3;
					break;
				}
				
				if (!book.smilPlaying) {
					break;
				}
			}
		} catch (Exception e) {
			// Any exception, such as an index past the list, ends with state 1.
			state = 1;
		}

		if (!book.smilPlayFinished) {
			Message msg = book.handler.obtainMessage(5);
			msg.arg1 = state;
			msg.arg2 = index;
			book.handler.sendMessage(msg);
			
			Message msg2 = book.handler.obtainMessage(4);
			msg2.arg1 = -1;
			book.handler.sendMessage(msg2);
		}

	}

}
