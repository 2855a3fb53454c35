/*
 * Handles messages for the handler given to CoverLoader. A refresh message redraws the list, and a
 * failure message clears the entry's cover so its row is rebound.
 */
package com.calrovio.epub.reader.adapter;

import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.entity.EntityOpdsCatalogEntryInfo;

class EntryUpdateHandler extends Handler {
	final EntryListAdapter $;

	EntryUpdateHandler(EntryListAdapter listAdapter) {
		$ = listAdapter;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// refresh the list
		case 4567:
			$.self.notifyDataSetChanged();
			break;
		// cover could not be loaded
		case 7654:
		{
			EntityOpdsCatalogEntryInfo	entry = (EntityOpdsCatalogEntryInfo)msg.obj;
			entry.coverBitmap = null;
			// An empty coverUrl makes getView show the icon for subsection rows.
			entry.coverUrl = "";
			$.self.notifyDataSetChanged();
			break;
		}
		default:
			break;
		}
	}
}
