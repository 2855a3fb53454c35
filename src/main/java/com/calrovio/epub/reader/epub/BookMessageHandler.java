/*
 * Reacts to file-open messages for the two-page reader. A finished download opens the file, and a
 * download or setup error shows a toast. Each error path then queues message 4 after 20 ms, which
 * resets fileOpenStep to 0 and closes the progress popup if it is showing.
 */
package com.calrovio.epub.reader.epub;

import android.os.Handler;
import android.os.Message;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.entity.DownloadStatus;
import com.calrovio.epub.reader.util.DialogUtil;
import com.calrovio.epub.reader.util.FileUtil;

class BookMessageHandler extends Handler {
    final ReflowBookTwoPage page;

    BookMessageHandler(ReflowBookTwoPage page) {
        this.page = page;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                DownloadStatus item = (DownloadStatus) msg.obj;
                // msg.obj must be a DownloadStatus; the file is looked up in the download folder
                // under external storage, joined with the item's file name.
                page.show(FileUtil.getExternalStoragePath() + "/" + "download" + "/" + item.fileName);
                break;
            }
            case 2:
                // Skipped when fileOpenState is 1, so no toast and no reset are queued then.
                if (page.fileOpenState != 1) {
                    DownloadStatus item = (DownloadStatus) msg.obj;
                    DialogUtil.showShortToastText(page.context, item.message);
                    sendEmptyMessageDelayed(4, 20);
                }
                break;
            case 225:
                // arg1 carries the error code: -1 and -2 each get their own string, and any other
                // value shows no toast but still queues the reset.
                if (msg.arg1 == -1) {
                    DialogUtil.showShortToastText(page.context, page.context.getString(R.string.open_in_sdcard_no_permission));
                } else if (msg.arg1 == -2) {
                    DialogUtil.showShortToastText(page.context, page.context.getString(R.string.open_in_error_create_epub_pkg_folder));
                }
                sendEmptyMessageDelayed(4, 20);
                break;
            case 4:
                page.fileOpenStep = 0;
                // The null and isShowing checks let message 4 arrive when no popup exists or it is
                // already closed.
                if (page.progressPopup != null && page.progressPopup.isShowing()) {
                    page.progressPopup.dismiss();
                }
                break;
        }
    }
}
