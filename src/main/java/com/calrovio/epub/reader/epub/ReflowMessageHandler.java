/*
 * Handler for download and setup messages on the scroll page. Message 1 opens a downloaded file, 2
 * toasts a status message, 225 toasts an error chosen by code, and 4 clears dialogState and
 * dismisses the progress dialog. Cases 2 and 225 end by scheduling message 4 on this same handler
 * 20 ms later.
 */
package com.calrovio.epub.reader.epub;

import android.os.Handler;
import android.os.Message;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.entity.DownloadStatus;
import com.calrovio.epub.reader.util.DialogUtil;
import com.calrovio.epub.reader.util.FileUtil;

class ReflowMessageHandler extends Handler {

	final ReflowBookScrollPage page;
	
	ReflowMessageHandler(ReflowBookScrollPage page){
		this.page = page;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 1: {
				DownloadStatus bridgeResult = (DownloadStatus) msg.obj;
				String targetText = bridgeResult.fileName;

				// Path is external storage + "/download/" + file name. For example, "a.epub"
				// gives ".../download/a.epub".
				String filePath = FileUtil.getExternalStoragePath() + "/" + "download" + "/" + targetText;

				page.openDownloadedFile(filePath);

				break;				
			}

			case 2: {
				// While fileOpenState is 1, both the status toast and the later progress dismissal
				// are skipped.
				if(page.fileOpenState != 1) {
					DownloadStatus status = ((DownloadStatus) msg.obj);

					DialogUtil.showShortToastText(page.context, status.message);

					sendEmptyMessageDelayed(4, 20);
				}

				break;
			}

			case 4:{
				page.dialogState = 0;

				if(page.progressDialog != null && page.progressDialog.isShowing()) {
					page.progressDialog.dismiss();
				}

				break;
			}

			case 225:{

				// Any other arg1 shows no toast but still dismisses the progress dialog.
				if(msg.arg1 == -1) {
					DialogUtil.showShortToastText(page.context, page.context.getString(R.string.open_in_sdcard_no_permission));
				} else if(msg.arg1 == -2) {
					DialogUtil.showShortToastText(page.context, page.context.getString(R.string.open_in_error_create_epub_pkg_folder));
				}

				sendEmptyMessageDelayed(4, 20);

				break;
			}
		}
	}
}
