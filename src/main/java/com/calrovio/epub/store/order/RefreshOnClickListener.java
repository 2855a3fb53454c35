/*
 * On any click, posts an empty message 100 to owner.handler. Which dialog button was pressed does
 * not change what is sent.
 */
package com.calrovio.epub.store.order;

import android.content.DialogInterface;

class RefreshOnClickListener implements DialogInterface.OnClickListener {
	final BookShelfMain owner;

	RefreshOnClickListener(final BookShelfMain owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(final DialogInterface dlg, final int which) {
		owner.handler.sendEmptyMessage(100);
	}
}
