/*
 * Negative-button handler of the unregister dialog that only dismisses it and sends no message.
 */
package com.calrovio.epub.store.order;

import android.content.DialogInterface;

class UnregisterCancelListener implements DialogInterface.OnClickListener {

    UnregisterCancelListener() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
