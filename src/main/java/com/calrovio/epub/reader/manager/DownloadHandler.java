/*
 * Relays DownloadStarter's messages to BookOpenTask's handler under new codes. Code 1 becomes 8,
 * and code 2 becomes 6 with the DownloadStatus text; each of these records the code and quits the
 * Looper this handler was created on. Code 3 becomes 7 with obj passed through, and the loop keeps
 * running.
 */
package com.calrovio.epub.reader.manager;

import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.entity.DownloadStatus;

final class DownloadHandler extends Handler {
    private Handler target;
    /**
     * 0 until code 1 or 2 arrives; BookOpenTask reads it after Looper.loop returns.
     */
    private int resultCode;

    public DownloadHandler(Handler target) {
        this.target = target;
        this.resultCode = 0;
    }

    public int getResultCode() {
        return this.resultCode;
    }

    public void handleMessage(Message message) {
        switch(message.what) {
            case 1:
                target.sendEmptyMessage(8);
                this.resultCode = 8;
                getLooper().quit();
                break;
            case 2:
                DownloadStatus sr = (DownloadStatus)message.obj;
                Message msg = target.obtainMessage(6);
                msg.obj = sr.message;
                target.sendMessage(msg);
                this.resultCode = 6;
                getLooper().quit();
                break;
            case 3:
                msg = target.obtainMessage(7);
                msg.obj = message.obj;
                target.sendMessage(msg);
                break;
        }

    }
}
