/*
 * Clears the owner's deleting flag when the edit dialog closes, which lets a waiting
 * ListRefreshThread leave its polling loop.
 */
package com.calrovio.epub.opds.view;

import android.content.DialogInterface;

class EditDismissListener implements DialogInterface.OnDismissListener {

    final OpdsCatalogList owner;

    EditDismissListener(OpdsCatalogList owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        owner.deleting = false;
    }
}
