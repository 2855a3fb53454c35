/*
 * Highlights items on a timer without a player, using fixed positions. The first pass uses
 * position 100, posts message 4 if that falls in the clip at index, and sleeps 500 ms. The second
 * pass always ends the loop, so at most one item is highlighted. Messages 5 and 4 (with -1) follow
 * unless smilPlayFinished is set.
 */
package com.calrovio.epub.reader.epub;

import android.os.Message;

class TimedPageAdvanceThread extends Thread {
	final FixedLayoutBook book;
	private int state, index = 0;
	private long position = 0;
	private boolean finished = false;
	private boolean firstPass = true;
	private long sleepMs = 500;

	public TimedPageAdvanceThread(FixedLayoutBook book, int parIndex) {
		this.book = book;
		this.state = 0;
		this.position = 0;
		this.index = parIndex;
	}

	public void run() {
		try {
			position = 0;

			while (book.smilPlaying) {

				if (book.smilItems.size() > 0 && index > 0) {

					// On the first pass position is 0, so finished is set here only when the
					// capped item is the last one and its clipEnd is 0 or less.
					int pointPos = (index - 1) < book.smilItems.size() - 1 ? (index - 1) : book.smilItems.size() - 1;
					long pointTime = book.smilItems.get(pointPos).clipEnd;

					if (pointPos >= book.smilItems.size() - 1 && position >= pointTime) {
						finished = true;
					}
				}

				if (!firstPass || finished) {
					if (index <= book.smilItems.size() - 1) {
						state = 2;
						break;
					}
					state = 3;
					break;
				}

				// For example, an item with clipBegin 0 and clipEnd 500 contains 100, so it is
				// highlighted and index moves past it.
				position = 100;

				if (index < book.smilItems.size()) {
					long startTime = book.smilItems.get(index).clipBegin;
					long endTime = book.smilItems.get(index).clipEnd;

					if (position >= startTime && position < endTime) {
						Message msg = book.handler.obtainMessage(4);
						msg.arg1 = index;
						book.handler.sendMessage(msg);

						index++;
					}
				}

				try {
					Thread.sleep(sleepMs);
				} catch (InterruptedException ie1) {
				}
				firstPass = false;
				position = 1000;
			}
		} catch (Exception e) {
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
