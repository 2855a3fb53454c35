/*
 * Relays messages to the widget's keyboard listener. An arg1 of 1 calls onComplete, an arg1 of 2
 * calls onProgress with arg2, and any other value is ignored.
 */
package com.calrovio.epub.reader.custom;

import android.os.Handler;
import android.os.Message;

class KeyBoardHandler extends Handler
{
	final KeyBoardListenerWidget widget;
	
	KeyBoardHandler(final KeyBoardListenerWidget w) { widget = w; }
	
	@Override
	public void handleMessage(Message msg)
	{
		if(msg.arg1 == 1)		// Complete
			widget.keyboardListener.onComplete();
		else if(msg.arg1 == 2)	// Progress
			widget.keyboardListener.onProgress(msg.arg2);
	}
}
