/*
 * Dialog button handler for the catalog list. Built with finishOnClick, it closes the screen with
 * a slide-out-right exit; otherwise it posts message 100 to the list's handler, and nothing is
 * saved either way.
 */
package com.calrovio.epub.opds.view;

import android.content.DialogInterface;

import com.compassmedia.epub.reader.app.R;

class ListCancelListener implements DialogInterface.OnClickListener {
	
	final OpdsCatalogList owner;
	private final boolean finishOnClick;

	ListCancelListener(OpdsCatalogList owner, boolean finishOnClick) {
		this.owner = owner;
		this.finishOnClick = finishOnClick;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (finishOnClick) {
    		owner.finish();
    		// This has to follow finish() to apply to this exit; 0 means no enter animation.
    		owner.overridePendingTransition(0, R.anim.slide_out_right);
    	} else {
    		owner.handler.sendEmptyMessage(100);
    	}
	}
}
