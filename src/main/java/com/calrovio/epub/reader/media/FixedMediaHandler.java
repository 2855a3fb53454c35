/*
 * Runs FixedMediaLayer actions by message code on the creating thread's looper: 1 hides the
 * controller, 2 starts the progress thread, 3 sets the seek bar to arg1, and 4 calls stopMedia(0).
 * Other codes do nothing.
 */
package com.calrovio.epub.reader.media;

import android.os.Handler;
import android.os.Message;

class FixedMediaHandler extends Handler {
	final FixedMediaLayer layout;
	
	FixedMediaHandler(FixedMediaLayer layout) {
		super();
		this.layout = layout;
	}

	@Override
	public void handleMessage(Message msg) {
		
		switch (msg.what) {
	        case 1:
        		layout.hideController();
            	break;
	        case 2:
	        	layout.startProgressThread();
	            break;
	        case 3:
				layout.seekBar.setProgress(msg.arg1);
	            break;
	        case 4:
	        	layout.stopMedia(0);
	            break;
		}
	}
}
