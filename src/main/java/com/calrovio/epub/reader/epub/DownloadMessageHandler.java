/*
 * Handler that reacts to download and file-open events for a ReflowBookOnePage, chosen by
 * msg.what. Code 1 loads the downloaded file. Code 2 shows the status text, and code 225 shows an
 * error text. Both then queue code 4 after 20 ms. Code 4 resets lastPrevNum and closes the
 * dictionary popup if it is showing. Unknown codes are ignored.
 */
package com.calrovio.epub.reader.epub;

import android.os.Handler;
import android.os.Message;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.entity.DownloadStatus;
import com.calrovio.epub.reader.util.DialogUtil;
import com.calrovio.epub.reader.util.FileUtil;

class DownloadMessageHandler extends Handler {
    final ReflowBookOnePage owner;

    DownloadMessageHandler(ReflowBookOnePage ref) {
        owner = ref;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 4: {
            owner.lastPrevNum = 0;
            if(owner.dictionaryPopup != null && owner.dictionaryPopup.isPopupShowing()) {
                owner.dictionaryPopup.dismissPopup();
            }
        }
        break;
        case 1: {
            // For codes 1 and 2, msg.obj must be a DownloadStatus, or the cast throws.
            DownloadStatus item = (DownloadStatus) msg.obj;
            // Resolves to the download folder on external storage plus item.fileName.
            String filePath = FileUtil.getExternalStoragePath() + "/" + "download"
                        + "/" + item.fileName;
            owner.loadTextAsync(filePath);
        }
        break;
        case 2: {
            // When closingMode is 1, both the toast and the follow-up code 4 are skipped.
            if (owner.closingMode != 1) {
                DownloadStatus item = (DownloadStatus) msg.obj;
                DialogUtil.showShortToastText(owner.context, item.message);
                sendEmptyMessageDelayed(
                        4, 20);
            }
        }
        break;
        case 225: {
            // arg1 carries the error code. -1 and -2 each get their own message. Any other value
            // shows no toast but still queues code 4.
            int error = msg.arg1;
            if(error == -1) {
                DialogUtil.showShortToastText(owner.context, owner.context.getString(R.string.open_in_sdcard_no_permission));
            } else if(error == -2) {
                DialogUtil.showShortToastText(owner.context, owner.context.getString(R.string.open_in_error_create_epub_pkg_folder));
            }
            sendEmptyMessageDelayed(4, 20);
        }
        break;
        default:
            break;
        }
    }
}
