/*
 * Negative-button handler of the login dialog that only dismisses it and sends no message.
 */
package com.calrovio.epub.store.order;

import android.content.DialogInterface;

class LoginCancelListener implements DialogInterface.OnClickListener {

    LoginCancelListener() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
