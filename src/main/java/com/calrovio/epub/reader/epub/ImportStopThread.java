/*
 * Stops a running import. The constructor flags cancellation; run then sets currentDepth to 1 and
 * waits for BookImportThread to clear isImporting. Afterwards it opens the chosen item in mode 1
 * or closes the screen otherwise, then restores both flags.
 */
package com.calrovio.epub.reader.epub;

import android.os.Message;

import com.compassmedia.epub.reader.app.R;

class ImportStopThread extends Thread {
    final ImportBookList concern;
    private int kind=1;
    private int idx=0;

    public ImportStopThread(ImportBookList list, int mode, int pos) {
        concern = list;
        kind=mode;
        idx=pos;
        concern.isCancelled = true;
    }

    @Override
    public void run() {
        //pause import
        concern.currentDepth = 1;
        //waiting for the thread finished
        while(concern.isImporting){
            // update flag to display
            concern.handler.sendEmptyMessage(1225);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {

            }
        }
        if(kind==1){
            // continue process
            Message msg = concern.handler.obtainMessage(400);
            msg.arg1 = idx;
            concern.handler.sendMessage(msg);
        }
        else{
            concern.finish();
            concern.overridePendingTransition(0, R.anim.slide_out_right);
        }

        //reset to original
        concern.currentDepth = 0;
        concern.isCancelled = false;
        concern.resetLoadingState();
    }
}
