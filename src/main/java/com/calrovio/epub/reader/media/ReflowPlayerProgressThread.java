/*
 * While layout.audioPlaying stays true, reads mediaPlayer's position about every 320 ms and posts
 * it to layout.handler as message 3 with the position in arg1. It posts message 4 and ends once
 * the player stops playing; clearing audioPlaying ends it without a message.
 */
package com.calrovio.epub.reader.media;

import android.os.Message;

class ReflowPlayerProgressThread extends Thread {
	final ReflowMediaLayer layout;
	
	private int currentPosition = 0;
	private int exitStatus = 0;

	public ReflowPlayerProgressThread(ReflowMediaLayer layout) {
		super();
		this.layout = layout;
	}
	
	@Override
    public void run() {
		try {
			while (true) {
				// detect player kill
				if (!layout.audioPlaying) {
					exitStatus = 2;
					break;
				}
				
				currentPosition = layout.mediaPlayer.getCurrentPosition();
				if (!layout.mediaPlayer.isPlaying()) {
					// playback has ended
					exitStatus = 1;
					Message msg = layout.handler.obtainMessage(4);
					layout.handler.sendMessage(msg);
					break;
				}
				
				Message msg2 = layout.handler.obtainMessage(3);
				msg2.arg1 = currentPosition;
				layout.handler.sendMessage(msg2);
				
				try {
					sleep(320);
				} catch (InterruptedException e) {
				}
				
				if (!layout.audioPlaying) {
					exitStatus = 2;
					break;
				}
			}
		} catch (Exception e) {
		}

		// exitStatus is still 0 here only when an exception broke the loop, so message 4 is sent
		// in that case too.
		if (exitStatus == 0) {
			Message msg = layout.handler.obtainMessage(4);
			layout.handler.sendMessage(msg);
		}
	}
}
