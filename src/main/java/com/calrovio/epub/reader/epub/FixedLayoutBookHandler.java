/*
 * Runs on its looper's thread and turns numeric codes from the book's worker threads into calls on
 * the two-page book, so view and player changes happen there. Codes 1 to 12 cover loading,
 * refresh, highlighting, playback steps, zoom and menus. Codes 817, 1283 and 3011 send a page
 * broadcast, release the wake lock and reload thumbnails. Any other code does nothing.
 */
package com.calrovio.epub.reader.epub;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.calrovio.epub.reader.util.DeviceUtil;

class FixedLayoutBookHandler extends Handler {
    final FixedLayoutBook book;

    FixedLayoutBookHandler(FixedLayoutBook book) {
        this.book = book;
    }

    @Override
    public void handleMessage(Message msg) {
        switch(msg.what) {
        case 1:
             book.loadBookIntoViews();
            break;
        case 2:
            book.openCurrentPageInfo();
            break;
        case 3:
            book.refreshPageView();
            break;
        case 4:
            // arg1 is the item index to highlight, and the playback threads send -1 when they end.
            book.updateSmilHighlight(msg.arg1);
            break;
        case 5:
            // From the playback threads, arg1 is their end state and arg2 the next item index. The
            // end state is 0 when playing was switched off, 1 after an exception, 2 with items
            // left and 3 past the last item.
            book.onSmilStep(msg.arg1, msg.arg2);
            break;
        case 6:
            book.updateZoomDirection(msg.arg1);
            break;
        case 7:
            book.zoomView.setVisibility(View.INVISIBLE);
            break;
        case 8:
            book.zoomView.setVisibility(View.VISIBLE);
            // Setting the same layout params again and requesting layout makes the frame lay out
            // again before zoom drawing and curl turns are released.
            LayoutParams lp = book.frameLayout.getLayoutParams();
            book.frameLayout.setLayoutParams(lp);
            book.frameLayout.requestLayout();
            book.zoomView.staticDraw = false;
            book.curlView.busy = false;
            break;
        case 9:
            book.toggleTopMenu();
            break;
        case 10:
            // Replays a stored swipe: direction 2 turns forward and 3 back. The stored swipe is
            // cleared either way.
            if(book.zoomView.swipeDirection == 2) book.zoomView.gestureState = 2;
            else if(book.zoomView.swipeDirection ==3) book.zoomView.gestureState = 3;
            book.zoomView.swipeDetected = false;
            book.zoomView.completeSwipe();
            break;
        case 11:
            // smilPlayFinished is set first so the running playback thread skips its closing
            // messages once smilPlaying ends its loop.
            if(book.smilPlayButton.isSelected() || book.smilPlayNextButton.isSelected()) {
                book.smilPlayFinished = true;
                book.smilPlaying = false;
                book.mediaPlayer.stop();
                book.playSmilItem(msg.arg1, 2);
            }
            break;
        case 12:    
            book.onSmilStep(0,-1);
            break;
        case 817:
            // msg.obj must be a String, or the cast throws.
            book.sendFixedPageBroadcast((String) msg.obj);
            break;
        case 1283:
            DeviceUtil.releaseWakeLock(book.wl);
            break;
        case 3011:
            book.loadThumbnails();
            book.curlView.reloadPages();
            break;
        default:
            // nothing
        }
    }
}
