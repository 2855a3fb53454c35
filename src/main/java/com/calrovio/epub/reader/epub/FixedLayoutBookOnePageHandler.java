/*
 * Runs on its looper's thread and maps each numeric code to a call on the one-page book or on its
 * zoom, curl and player views, so workers can post view changes there. Codes it does not list do
 * nothing.
 */
package com.calrovio.epub.reader.epub;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.calrovio.epub.reader.util.DeviceUtil;

/**
 * Uses the same what codes as the two-page handler, plus 1300, which passes arg1 to
 * showPage.
 */
class FixedLayoutBookOnePageHandler extends Handler {
    final FixedLayoutBookOnePage page;

    FixedLayoutBookOnePageHandler(FixedLayoutBookOnePage page) {
        this.page = page;
    }

    @Override
    public void handleMessage(Message msg) {
        switch(msg.what) {
        case 1:
             page.openLoadedBook();
            break;
        case 2:
            page.loadPageData();
            break;
        case 3:
            page.reloadPage();
            break;
        case 4:
            page.updateSmilHighlight(msg.arg1);
            break;
        case 5:
            // arg1 and arg2 are passed on as sent, while code 12 calls this with 0 and -1.
            page.stopSmilAt(msg.arg1, msg.arg2);
            break;
        case 6:
            page.updateZoomForPage(msg.arg1);
            break;
        case 7:
            // Codes 7 and 8 hide and show the zoom view, and code 8 also lays the container out
            // again.
            page.zoomView.setVisibility(View.INVISIBLE);
            break;
        case 8:
            page.zoomView.setVisibility(View.VISIBLE);
            // Reapplying the same params and requesting layout makes the container measure again
            // before skipInvalidate and curlView.busy are cleared.
            LayoutParams lp = page.frameContainer.getLayoutParams();
            page.frameContainer.setLayoutParams(lp);
            page.frameContainer.requestLayout();
            page.zoomView.skipInvalidate = false;
            page.curlView.busy = false;
            break;
        case 9:
            page.toggleMenus();
            break;
        case 10:
            // Replays a stored swipe: action 2 turns forward and 3 back. The stored swipe is
            // cleared either way.
            if(page.zoomView.lastAction == 2) page.zoomView.gestureState = 2;
            else if(page.zoomView.lastAction ==3) page.zoomView.gestureState = 3;
            page.zoomView.pendingSwipe = false;
            page.zoomView.startPendingTurn();
            break;
        case 11:
            // Acts only while play or auto-play is selected. It stops the player, then calls
            // onChangeSmil with arg1 and 2.
            if(page.smilPlayButton.isSelected() || page.smilPlayNextButton.isSelected()) {
                page.smilInProgress = true;
                page.smilPlaying = false;
                page.smilPlayer.stop();
                page.onChangeSmil(msg.arg1, 2);
            }
            break;
        case 12:    
            page.stopSmilAt(0,-1);
            break;
        case 817:
            // msg.obj must be a String, or the cast throws.
            page.sendPageBroadcast((String) msg.obj);
            break;
        case 1283:
            DeviceUtil.releaseWakeLock(page.wakeLock);
            break;
        case 1300:
            page.showPage(msg.arg1);
            break;
        case 3011:
            page.refreshThumbnails();
            page.curlView.reloadPages();
            break;
        default:
            // nothing
        }
    }
}
