package com.calrovio.epub.opds.view;

import android.content.DialogInterface;

import com.compassmedia.epub.reader.app.R;

/**
 * Saves the order of owner.catalogs (the reorder confirmation). It then either finishes the screen with a slide-out or
 * posts message 100 to the handler.
 */
class ListDeleteConfirmListener implements DialogInterface.OnClickListener {
	
	final OpdsCatalogList owner;
	private final boolean finishOnClick;

	ListDeleteConfirmListener(OpdsCatalogList owner, boolean finishOnClick) {
		this.owner = owner;
		this.finishOnClick = finishOnClick;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.bookRepository.saveCatalogOrder(owner.catalogs);
		if (finishOnClick) {
			owner.finish();
			owner.overridePendingTransition(0,
					R.anim.slide_out_right);
		} else {
			owner.handler
					.sendEmptyMessage(100);
		}
	}
}
