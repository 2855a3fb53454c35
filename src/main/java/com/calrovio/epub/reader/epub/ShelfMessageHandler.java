/*
 * Routes message codes for the shelf screen to its actions on the handler's thread: 100 adds, 150
 * removes, 500 leaves selection mode, 1225 shows a stopping progress, and 1200 shows a
 * not-supported toast. Any other code is ignored.
 */
package com.calrovio.epub.reader.epub;

import android.os.Handler;
import android.os.Message;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.util.DialogUtil;

class ShelfMessageHandler extends Handler {
	final BookCollectionShelfList shelf;
	
	ShelfMessageHandler(BookCollectionShelfList shelf) {
		this.shelf = shelf;
	}
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 100 : {
				shelf.applyAdd();
				break;
			}
			case 150 : {
				shelf.applyRemove();
				break;
			}
			case 500 : {
				shelf.unselectAll();
				// The count is reset together with unselectAll, so the selection UI shows zero.
				shelf.selectedCount = 0;
				shelf.updateSelectionUi();
				// Edit mode 0 after clearing the selection.
				shelf.setEditMode(0);
				break;
			}
			case 1225 : {
				shelf.showOrUpdateProgress(shelf.context.getString(R.string.jop_stopping_msg));
				break;
			}
			case 1200 : {
				DialogUtil.showShortToast(shelf.context, R.string.book_list_msg_not_support_drm);
				break;
			}
		}
	}
}
