/*
 * Dialog button callback that deletes one entry from a BookCollectionList, using the position
 * fixed when the listener was built; which button was pressed is not checked.
 */
package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;

class BookCollectionClickListener implements DialogInterface.OnClickListener {
    final BookCollectionList owner;
    
    private final int position;

    BookCollectionClickListener(BookCollectionList ref, int pos) {
        owner = ref;
        position = pos;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.deleteItem(position);
    }
}
