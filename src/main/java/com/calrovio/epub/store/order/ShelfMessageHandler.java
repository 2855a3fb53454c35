/*
 * Handler that turns message codes into calls on a BookShelfMain, held in its only field. Messages
 * are handled on the Looper of the thread that created it.
 */
package com.calrovio.epub.store.order;

import android.os.Handler;
import android.os.Message;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.util.DialogUtil;

class ShelfMessageHandler extends Handler {
	final BookShelfMain shelf;

	ShelfMessageHandler(BookShelfMain shelf) {
		this.shelf = shelf;
	}

	@Override
	public void handleMessage(Message msg) {
		switch ( msg.what ) {
		case 100:
			shelf.reloadBooks();
			break;

		case 1000:
			// A count of 0 leaves the suffix empty; with arg1 3 the progress text ends in a space
			// followed by (3).
			int epubCnt = msg.arg1;
			String epubCntStr = "";
			if ( epubCnt != 0 ) epubCntStr = "(" + epubCnt + ")";
			shelf.showOrUpdateProgress(shelf.getString(R.string.book_list_msg_importing_gitdenbook) + " " + epubCntStr);
			break;					

		case 500:
			shelf.dismissDialogs();
			// The selection count is zeroed before the badge update so the badge shows no
			// selection.
			shelf.selectedCount = 0;
			shelf.updateSelectionBadge();
			shelf.reloadBooks();
			break;

		case 1100:
			DialogUtil.showLongToastText(shelf.context, ((String) msg.obj) + " " + shelf.getString(R.string.import_book_list_msg_fail_to_import));
			break;

		case 225:
			// Only arg1 -1 and -2 show an error dialog; any other value just dismisses the
			// dialogs.
			if(msg.arg1 == -1) {
				DialogUtil.showInfoDialogText(shelf.context, shelf.context.getString(R.string.open_in_sdcard_no_permission));
			} else if(msg.arg1 == -2) {
				DialogUtil.showInfoDialogText(shelf.context, shelf.context.getString(R.string.open_in_error_create_epub_pkg_folder));
			}
			shelf.dismissDialogs();
			break;

		case 1200:
			DialogUtil.showLongToast(shelf.context, R.string.book_list_msg_not_support_drm);
			break;

		case 1225:
			shelf.showOrUpdateProgress(shelf.context.getString(R.string.jop_stopping_msg));
			break;

		case 130707:
			shelf.startAuthoring();
			break;
		case 130708:
			// arg1 is 1 from the authoring dialog's connect button and 2 from its disconnect
			// button.
			shelf.handleAuthoringAction(msg.arg1);
			break;

		case 1300:			
			shelf.resetAndRefresh();
			break;

		// Codes not listed above are ignored here.
		default:
			break;
		}
	}
}
