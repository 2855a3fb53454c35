/*
 * Polls videoView about every 320 ms while layout.videoPlaying is true, posting the position to
 * layout.handler as message 6 in arg1. When the video stops playing it posts message 7 and ends;
 * clearing videoPlaying ends it with no message.
 */
package com.calrovio.epub.reader.media;

import android.os.Message;

class ReflowVideoProgressThread extends Thread {
	final ReflowMediaLayer layout;
	
	private int currentPosition = 0;
	private int exitStatus = 0;

	public ReflowVideoProgressThread(ReflowMediaLayer layout) {
		super();
		this.layout = layout;
	}
	
	@Override
    public void run() {
		try {
			while (true) {
				// detect player kill
				if (!layout.videoPlaying) {
					exitStatus = 2;
					break;
				}
				
				currentPosition = layout.videoView.getCurrentPosition();
				if (!layout.videoView.isPlaying()) {
					// playback has ended
					exitStatus = 1;
					Message msg = layout.handler.obtainMessage(7);
					layout.handler.sendMessage(msg);
					break;
				}
				
				Message msg2 = layout.handler.obtainMessage(6);
				msg2.arg1 = currentPosition;
				layout.handler.sendMessage(msg2);
				
				try {
					sleep(320);
				} catch (InterruptedException e) {
				}
				
				if (!layout.videoPlaying) {
					exitStatus = 2;
					break;
				}
			}
		} catch (Exception e) {
		}

		// Status 0 is left only when an exception broke the loop, so message 7 is still posted
		// then.
		if (exitStatus == 0) {
			Message msg = layout.handler.obtainMessage(7);
			layout.handler.sendMessage(msg);
		}
	}
}
