/*
 * On any click, sends empty message 100 to owner.handler, the same as RefreshOnClickListener. The
 * button pressed is ignored.
 */
package com.calrovio.epub.store.order;

import android.content.DialogInterface;

class RetryOnClickListener implements DialogInterface.OnClickListener {
	final BookShelfMain owner;

	RetryOnClickListener(final BookShelfMain owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		owner.handler.sendEmptyMessage(100);
	}
}
