/*
 * Listener for the reader's page seek bar. While the user drags, progress is turned into a target
 * and shown in the navigation overlay. On release, the reader jumps there, either inside the
 * current web view or by loading another spine. The first TOC entry's completeYn picks the scale.
 * "Y" means whole-book page numbers capped by bookTotalPage. Anything else means TOC entry numbers
 * capped by the list size. Starting and stopping the drag toggle fromMenuAction and swap the
 * overlay with the in-spine page label.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;
import android.widget.SeekBar;

class SeekBarProgressListener implements SeekBar.OnSeekBarChangeListener {

    final ReflowBookOnePage owner;

    SeekBarProgressListener(ReflowBookOnePage ref) {
        owner = ref;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // With an empty TOC there is no scale to map progress onto, so the change is ignored.
        if (owner.tocList.size() == 0)
            return;

        // Example: interval 10 and progress 25 give (25 + 10) / 10 = 3, and progress 0 gives 1. An
        // interval of 0 or less leaves progress unchanged, and any value below 1 is raised to 1.
        int unit = owner.tocList.get(0).interval;
        if (unit > 0)
            progress = (progress + unit) / unit;

        if (progress <= 0)
            progress = 1;

        // A target past the cap returns before restoreTocText, so the overlay keeps its last shown
        // value.
        if (owner.tocList.get(0).completeYn.equals("Y")) {
            if (progress <= owner.tocList
                    .get(0).bookTotalPage)
                owner.updatePageNumber(progress);
            else
                return;
        } else {
            if (progress <= owner.tocList.size())
                owner.updateChapterText(progress);
            else
                return;
        }

        owner.restoreTocText();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        owner.fromMenuAction = true;
        owner.pageNaviDisplay.setVisibility(View.VISIBLE);
        owner.pageInSpine.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        owner.fromMenuAction = false;
        owner.pageNaviDisplay.setVisibility(View.INVISIBLE);

        if (owner.tocList.size() == 0)
            return;

        // Media overlay audio that is playing is stopped before the jump.
        if (owner.hasMediaOverlay && owner.mediaPlaying)
            owner.mediaOverlayController.stopAll(false);
        owner.seekBarLocked = true;

        int webViewSpine;
        int webViewSpineIndex;

        if (owner.tocList.get(0).completeYn.equals("Y")) {
            // The jump target comes from seekTargetPage, not from the seek bar's progress.
            owner.displayPageNumber.setText(owner.pageNaviPageNumber.getText());

            int index = owner.getSpineIndexFor(owner.seekTargetPage);
            // If getSpineIndexFor returns -1, the method returns without moving.
            if (index == -1)
                return;

            webViewSpineIndex = owner.currentWebView().getSpineIndex();
            webViewSpine = owner.currentWebView().getSpinePage();

            // The page within the spine is the book page minus the pages before that spine.
            // Example: target 57 in a spine whose distancePage is 50 gives page 7.
            int currentPageInSpine = owner.seekTargetPage
                    - owner.currentWebView().spineItems.get(index).distancePage;

            owner.bookInfo.spineIndex = index;
            owner.bookInfo.spinePage = currentPageInSpine;
            owner.loadMode = 1;
            owner.refreshPageState();

            // If the target is in the spine already loaded, the web view moves within it.
            // Otherwise loadSpine runs with loadMode 1.
            if (webViewSpineIndex == owner.bookInfo.spineIndex) {
                owner.currentWebView().moveToPage(
                        currentPageInSpine, webViewSpine,
                        "", true, 0);
            } else {
                owner.loadSpine();
            }
        } else {
            webViewSpineIndex = owner.currentWebView().getSpineIndex();
            webViewSpine = owner.currentWebView().getSpinePage();

            // Uses seekTocIndex as last set, not the raw progress.
            owner.anchor = owner.tocList
                    .get(owner.seekTocIndex).fragmentId;
            owner.bookInfo.spineIndex = owner.tocList
                    .get(owner.seekTocIndex).spineIndex;
            owner.bookInfo.spinePage = 1;
            owner.refreshPageState();

            // An empty fragment id moves to page 1 of the spine; otherwise the fragment anchor is
            // passed. When the spine differs, loadMode is set to 1 for no anchor or 3 for an
            // anchor before loadSpine.
            if (webViewSpineIndex == owner.bookInfo.spineIndex) {
                if (owner.anchor.equals("")) {
                    owner.currentWebView().moveToPage(1, webViewSpine,
                            "", true, 0);
                } else {
                    owner.currentWebView().moveToPage(1, webViewSpine,
                            owner.anchor, false, 0);
                }
            } else {
                if (owner.anchor.equals(""))
                    owner.loadMode = 1;
                else
                    owner.loadMode = 3;
                owner.loadSpine();
            }
        }

        owner.pageInSpine.setVisibility(View.VISIBLE);
    }
}
