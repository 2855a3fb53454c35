/*
 * Receives the open-in import's messages and turns each what code into progress text, a one-button
 * alert, or the end of the import. The importing, dialogShowing and importDone flags are shared
 * with OpenInDialogListener. When end message 14 arrives, finishImport runs at once unless an
 * alert is open, in which case the alert's confirm button runs it later.
 */
package com.calrovio.epub.reader.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.database.AppPrefs;

final class OpenInHandler extends Handler {
	AppMainLauncher launcher = null;
	boolean importing = false;
	boolean dialogShowing = false;
	private boolean importDone = false;

	public OpenInHandler(AppMainLauncher launcher) {
		this.launcher = launcher;
	}

	/**
	 * If a book id was recorded, starts the launcher class again without animation and finishes
	 * this activity; otherwise it exits the app.
	 */
	final void finishImport() {
		launcher.dismissDialogs();
		if (importDone) {
			Intent intent = new Intent(launcher, launcher.getClass());
			launcher.startActivity(intent);
			launcher.overridePendingTransition(0, 0);
			launcher.finish();
		} else {
			launcher.exitApp();
		}
	}

	private void showMessageRes(int resId) {
		showMessage(launcher.getString(resId));
	}

	/**
	 * Sets dialogShowing before showing the alert, so an end message that arrives while it is open
	 * waits for the user to confirm.
	 */
	private void showMessage(String msg) {
		launcher.dismissDialogs();
		dialogShowing = true;
		 new AlertDialog.Builder(launcher)
				 .setTitle(launcher.getString(R.string.app_full_name))
				 .setMessage(msg)
				 .setCancelable(false)
				 .setPositiveButton(
				 launcher.getString(R.string.alert_confirm),
				 new OpenInDialogListener(this)).create().show();
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1: {
			importing = true;
		}
			break;
		case 14: {
			// msg.obj must be a non-null String. An empty id leaves importDone false, so
			// finishImport exits the app instead of restarting the launcher.
			String bookId = (String) msg.obj;
			if (!bookId.isEmpty()) {
				AppPrefs.setContinueBookId(launcher, bookId);
				AppPrefs.setBookRoomKind(launcher, 2);
				AppPrefs.setBookSortGubun(launcher, 1);
				importDone = true;
			}
			importing = false;
			if (dialogShowing == false) {
				finishImport();
			}
		}
			break;
		case 9:
			// This local String hides the importing field, which this case does not change.
			String importing = launcher.getString(R.string.open_in_importing);
			launcher.showOrUpdateProgress(importing);
			break;
		case 7: {
			// Puts msg.obj on its own line inside brackets after the downloading text, for example
			// "[ book.epub ]".
			String downString = new StringBuilder(launcher.getString(R.string.open_in_downloading)).append("       ").append("\n[ ")
					.append((String) msg.obj).append(" ]").toString();
			launcher.showOrUpdateProgress(downString);
		}
			break;
		case 5: {
			String down = new StringBuilder(launcher.getString(R.string.open_in_downloading)).append("  ").toString();
			launcher.showOrUpdateProgress(down);
		}
			break;
		case 8:
			launcher.dismissDialogs();
			break;
		case 4:
			showMessageRes(R.string.open_in_save_file);
			break;
		case 11:
			showMessageRes(R.string.open_in_error_create_epub_pkg_folder);
			break;
		case 3:
			showMessageRes(R.string.open_in_already_imported);
			break;
		case 10:
			showMessageRes(R.string.open_in_sdcard_no_permission);
			break;
		case 6:
			showMessage((String) msg.obj);
			break;
		case 2:
			showMessageRes(R.string.open_in_no_support_file_ext);
			break;
		case 13:
			showMessageRes(R.string.book_list_msg_not_support_drm);
			break;
		case 12:
			showMessageRes(R.string.open_in_importing_error);
			break;
		default:
			break;
		}
	}
}
