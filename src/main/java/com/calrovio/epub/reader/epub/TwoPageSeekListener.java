/*
 * Drives seeking from the two-page reader's seek bar: onProgressChanged only updates the page or
 * chapter labels, and the move happens on release. The first TOC entry's completeYn picks the
 * mode. "Y" maps seekTargetPage to a spine and a page within it, while any other value jumps to
 * the TOC entry at seekTocIndex with its fragment anchor. A target in the spine already shown is
 * reached with moveToPage after bringPagesForward; otherwise loadCurrentPage loads the spine, and
 * every move resets flipOffset to 0.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;
import android.widget.SeekBar;

class TwoPageSeekListener implements SeekBar.OnSeekBarChangeListener {
    final ReflowBookTwoPage page;

    TwoPageSeekListener(ReflowBookTwoPage page_) {
        page = page_;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (page.tocList.size() != 0) {
            int interval = 0;

            interval = page.tocList.get(0).interval;
            if (interval > 0)
                progress = (progress + interval) / interval;
            if (progress <= 0) {
                progress = 1;
            }
            // When paginated ("Y"), progress is a page number capped by the book total. Otherwise it is a
            // chapter number capped by the TOC size.
            if (page.tocList.get(0).completeYn.equals("Y")) {
                if (progress <= page.tocList.get(0).bookTotalPage) {
                    page.updatePageLabels(progress);
                }
            } else {
                if (progress <= page.tocList.size()) {
                    page.updateChapterLabels(progress);
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // menuActionPending stays true from touch start until release, and LayoutUpdateRunnable
        // reads it to decide between unlocking gestures and hiding menus.
        page.menuActionPending = true;
        page.seekPopup.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        page.menuActionPending = false;
        page.seekPopup.setVisibility(View.INVISIBLE);
        if (page.tocList.size() != 0) {
            page.movedBySeek = true;

            if (page.tocList.get(0).completeYn.equals("Y")) {
                page.showPageNumber(page.seekTargetPage);
                int index = page.findPageIndexForOffset(page.seekTargetPage);
                // findPageIndexForOffset returning -1 leaves the position unchanged.
                if (index != -1) {
                    int nowSpineIndex = page.cleanupWebViews().getSpineIndex();
                    int nowSpinePage = page.cleanupWebViews().getSpinePage();
                    // For example, seekTargetPage 120 in a spine whose distancePage is 100 gives
                    // page 20 within it.
                    int nowPage = page.seekTargetPage - page.cleanupWebViews().spineItems.get(index).distancePage;

                    page.nowSettings.spineIndex = index;
                    page.nowSettings.spinePage = nowPage;

                    page.loadMode = 1;
                    page.prepareNavigation();
                    // A current spine page of -1 forces a full load even when the spine index
                    // matches.
                    if (nowSpinePage != -1 && nowSpineIndex == page.nowSettings.spineIndex) {
                        page.bringPagesForward();
                        page.flipOffset = 0; // same spine
                        page.cleanupWebViews().moveToPage(nowPage, nowSpinePage, "", true, 0);
                    } else {
                        page.flipOffset = 0; // need new spine
                        page.loadCurrentPage();
                    }
                }
            } else {
                int nowSpineIndex = page.cleanupWebViews().getSpineIndex();
                int nowSpinePage = page.cleanupWebViews().getSpinePage();
                page.anchor = page.tocList.get(page.seekTocIndex).fragmentId;
                page.nowSettings.spineIndex = page.tocList.get(page.seekTocIndex).spineIndex;
                page.nowSettings.spinePage = 1;

                page.prepareNavigation();

                if (nowSpinePage != -1 && nowSpineIndex == page.nowSettings.spineIndex) {
                    page.bringPagesForward();
                    page.flipOffset = 0; // same spine
                    if (page.anchor.equals("")) {
                        page.cleanupWebViews().moveToPage(1, nowSpinePage, "", true, 0);
                    } else {
                        page.cleanupWebViews().moveToPage(1, nowSpinePage, page.anchor, false, 0);
                    }
                } else {
                    // Without a fragment anchor loadMode is 1, the same as page seeking; with an
                    // anchor it is 3.
                    if (page.anchor.equals("")) {
                        page.loadMode = 1;
                    } else {
                        page.loadMode = 3;
                    }
                    page.flipOffset = 0; // need new spine
                    page.loadCurrentPage();
                }
            }
        }
    }
}
