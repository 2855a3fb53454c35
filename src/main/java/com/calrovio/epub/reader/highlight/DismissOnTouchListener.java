/*
 * Touch interceptor for a PopupBase: a touch outside the popup dismisses its window, and returning
 * false lets the event still be handled normally.
 */
package com.calrovio.epub.reader.highlight;

import android.view.MotionEvent;
import android.view.View;

class DismissOnTouchListener implements View.OnTouchListener {

	final PopupBase owner;

	DismissOnTouchListener(PopupBase showingPopup) {
		this.owner = showingPopup;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Dismiss when touched outside the popup
		if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
			this.owner.popupWindow.dismiss();
		}
		return false;
	}
}
