/*
 * Click handler for a list dialog that offers where to look up a selected term. It closes the
 * dialog, sends item 0 to a web search, and passes every other index on as a language value to the
 * dictionary search.
 */
package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;

import com.calrovio.epub.reader.util.DeviceUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

class ExportChoiceListener implements DialogInterface.OnClickListener {
    final ReflowBookOnePage owner;

    private final String target;

    ExportChoiceListener(ReflowBookOnePage ref, String termToExport) {
        owner = ref;
        target = termToExport;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        if (which == 0) {
            owner.searchWeb(target);
        } else {
            // Example outside Korean: which 1 becomes lang 3 and which 2 becomes lang 4. Index 3
            // and above pass through unchanged.
            int lang = which;
            String currLang = DeviceUtil.getSystemLanguage();
            // outside Korean locales choices 1 and 2 are shifted by two
            if (!currLang.toLowerCase().equals("ko")) {
                if ((which == 1) || (which == 2))
                    lang = which + 2;
            }
            ReaderUtil.openDictionarySearch(owner.context, lang, target);
        }
    }
}
