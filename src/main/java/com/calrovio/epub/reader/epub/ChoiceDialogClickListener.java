/*
 * Handles a pick in a dialog about a path: item 0 opens the memo editor for it, and any other item
 * opens a dictionary search through ReaderUtil.
 */
package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;

import com.calrovio.epub.reader.util.DeviceUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

class ChoiceDialogClickListener implements DialogInterface.OnClickListener {
    final ReflowBookTwoPage page;
    private final String path;

    ChoiceDialogClickListener(ReflowBookTwoPage page_, String path_) {
        page = page_;
        path = path_;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (which == 0) {
            page.showMemoEditorDialog(path);
        } else {
            int adjustedWhich;
            // Items 1 and 2 are shifted by 2 unless the system language is "ko", e.g. item 1
            // becomes 3 on an "en" system; higher items pass through unchanged.
            if ((DeviceUtil.getSystemLanguage().toLowerCase().equals("ko")) || (which != 1 && which != 2)) {
                adjustedWhich = which;
            } else {
                adjustedWhich = which + 2;
            }
            ReaderUtil.openDictionarySearch(page.context, adjustedWhich, path);
        }
    }
}
