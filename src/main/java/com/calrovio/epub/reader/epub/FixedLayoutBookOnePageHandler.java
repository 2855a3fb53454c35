package com.calrovio.epub.reader.epub;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.calrovio.epub.reader.util.DeviceUtil;

/**
 * Uses the same what codes as the two-page handler, plus 1300, which passes arg1 to
 * handlePageMessage.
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
             page.onBookLoaded();
            break;
        case 2:
            page.loadPageData();
            break;
        case 3:
            page.reloadPage();
            break;
        case 4:
            page.highlightSmilItem(msg.arg1);
            break;
        case 5:
            // arg1 and arg2 go through unchanged. Message 12 sends 0 and -1.
            page.stopSmilAt(msg.arg1, msg.arg2);
            break;
        case 6:
            page.updateZoomForPage(msg.arg1);
            break;
        case 7:
            page.zoomView.setVisibility(View.INVISIBLE);
            break;
        case 8:
            page.zoomView.setVisibility(View.VISIBLE);
            // Setting the same params back, then requesting layout, makes the frame measure again
            // once the zoom view is visible.
            LayoutParams lp = page.frameContainer.getLayoutParams();
            page.frameContainer.setLayoutParams(lp);
            page.frameContainer.requestLayout();
            page.zoomView.hidden = false;
            page.curlView.busy = false;
            break;
        case 9:
            page.refreshCurrentPage();
            break;
        case 10:
            // Only requested modes 2 and 3 are applied. The changing flag is cleared either way.
            if(page.zoomView.requestedMode == 2) page.zoomView.mode = 2;
            else if(page.zoomView.requestedMode ==3) page.zoomView.mode = 3;
            page.zoomView.modeChanging = false;
            page.zoomView.refresh();
            break;
        case 11:
            // Acts only while play or auto-play is selected. It stops the player, then calls
            // playOP with arg1 and 2.
            if(page.playButton.isSelected() || page.autoPlayButton.isSelected()) {
                page.smilInProgress = true;
                page.smilPlaying = false;
                page.smilPlayer.stop();
                page.playOP(msg.arg1, 2);
            }
            break;
        case 12:    
            page.stopSmilAt(0,-1);
            break;
        case 817:
            page.handleLoadResources((String) msg.obj);
            break;
        case 1283:
            DeviceUtil.releaseWakeLock(page.wakeLock);
            break;
        case 1300:
            page.handlePageMessage(msg.arg1);
            break;
        case 3011:
            page.loadThumbnailData();
            page.curlView.reloadPages();
            break;
        default:
            // nothing
        }
    }
}
