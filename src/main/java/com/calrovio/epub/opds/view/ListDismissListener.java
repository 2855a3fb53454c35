/*
 * Clears the owner's deleting flag when the list dialog closes, releasing ListRefreshThread from
 * its wait loop.
 */
package com.calrovio.epub.opds.view;

import android.content.DialogInterface;

class ListDismissListener implements DialogInterface.OnDismissListener {
	
	final OpdsCatalogList owner;

	ListDismissListener(OpdsCatalogList owner) {
		this.owner = owner;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		owner.deleting = false;
	}
}
