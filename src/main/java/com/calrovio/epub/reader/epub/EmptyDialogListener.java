/*
 * Dialog button listener with an empty onClick, so pressing its button runs no reader code.
 */
package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;

class EmptyDialogListener implements DialogInterface.OnClickListener {

    final ReflowBookOnePage owner;

    EmptyDialogListener(ReflowBookOnePage ref) {
        owner = ref;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
