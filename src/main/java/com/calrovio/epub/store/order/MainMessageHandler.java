/*
 * Handles download results and storage errors for BookShelfMain. Code 1 opens a finished book, and
 * codes 2 and 225 are routed on to 6. Code 4 marks a book downloaded and asks messageHandler, with
 * code 131211, to show it. Code 6 resets a book to not downloaded and calls prepareReload. While
 * downloadCancelFlag is 1, codes 1, 2, 4 and 6 leave the book untouched.
 */
package com.calrovio.epub.store.order;

import android.os.Handler;
import android.os.Message;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.entity.ReaderSettings;
import com.calrovio.epub.reader.entity.DownloadStatus;
import com.calrovio.epub.reader.util.DialogUtil;

class MainMessageHandler extends Handler {
	final BookShelfMain owner;

	MainMessageHandler(final BookShelfMain owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void handleMessage(final Message msg) {
		switch (msg.what) {
		case 1:
			// Only the value 1 suppresses the result. Any other value of downloadCancelFlag lets
			// it through.
			if (owner.downloadCancelFlag != 1) {
				DownloadStatus openResult = (DownloadStatus) msg.obj;
				owner.openDownloadedBook(openResult);
				break;
			}
			else {
				break;
			}
		case 2:
			if (owner.downloadCancelFlag != 1) {
				DownloadStatus openResult = (DownloadStatus) msg.obj;
				// The failure is posted again as 6 with the same DownloadStatus, so it is handled
				// after any messages already queued.
				Message m = obtainMessage(6);
				m.obj = openResult;
				sendMessage(m);
			}
			break;
		// The downloading flags clear even when refreshMode is 1. Otherwise the book is marked
		// downloaded and no longer downloading in both bookList and the grid, and uiHandler is asked to
		// show it by bookId.
		case 4:
			owner.listAdapter.downloading = false;
			owner.gridAdapter.editable = false;
			if (owner.downloadCancelFlag != 1) {
				DownloadStatus openResult = (DownloadStatus) msg.obj;
				// openResult.position indexes both bookList and the grid directly, so it must
				// still be a valid index when the message arrives.
				owner.bookList.get(openResult.position).downloadedYn = "Y";
				owner.bookList.get(openResult.position).downloadingYn = "N";
				owner.bookList.get(openResult.position).progressYn = "N";
				owner.gridAdapter.setItemState(openResult.position, "Y", "N", "N");
				owner.refreshLists(1);
				DialogUtil.showLongToast(owner.context, R.string.open_in_download_success);
				Message m = owner.messageHandler.obtainMessage(131211);
				ReaderSettings settings = new ReaderSettings();
				settings.scrollPosition = 2;
				settings.loginToken = owner.bookList.get(openResult.position).bookId;
				m.obj = settings;
				owner.messageHandler.sendMessage(m);
			}
			break;
		case 6:
			owner.listAdapter.downloading = false;
			owner.gridAdapter.editable = false;
			if (owner.downloadCancelFlag != 1) {
				DownloadStatus openResult = (DownloadStatus) msg.obj;
				// An empty message skips the toast; any other text is shown.
				if (!openResult.message.equals("")) {
					DialogUtil.showShortToastText(owner.context, openResult.message);
				}
				owner.bookList.get(openResult.position).downloadedYn = "N";
				owner.bookList.get(openResult.position).downloadingYn = "N";
				owner.bookList.get(openResult.position).progressYn = "N";
				owner.gridAdapter.setItemState(openResult.position, "N", "N", "N");
				owner.refreshLists(1);
				owner.prepareReload();
			}
			break;
		case 225:{
			// arg1 values -1 and -2 each show their own toast. Any other value shows nothing
			// before the reset.
			if(msg.arg1 == -1){
				DialogUtil.showShortToastText(owner.context, owner.context.getString(R.string.open_in_sdcard_no_permission));
			}else if (msg.arg1 == -2){
				DialogUtil.showShortToastText(owner.context, owner.context.getString(R.string.open_in_error_create_epub_pkg_folder));
			}
			// The storage error then goes through case 6 with the same obj, which case 6 reads as
			// a DownloadStatus.
			Message m = obtainMessage(6);
			m.obj = msg.obj;
			sendMessage(m);
			break;
		}
		default:
			break;
		}
	}
}
