/*
 * Drives seeking from the scroll reader's seek bar. While the user drags, onProgressChanged turns
 * the bar value into a page or chapter number and calls seek or seekInChapters. On release,
 * onStopTrackingTouch stops playback and moves to the chosen spot using seekTargetPage or
 * seekTocIndex. menuActionPending is set from touch start until release.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;
import android.widget.SeekBar;

class ReflowScrollSeekListener implements SeekBar.OnSeekBarChangeListener { 
	
	final ReflowBookScrollPage page;

	ReflowScrollSeekListener(ReflowBookScrollPage page_)
	{
		page = page_;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
	{
		if(page.tocList.size() != 0)
		{
			int interval = 0;
			
			interval = page.tocList.get(0).interval;
			if(interval > 0)
				progress = (progress + interval) / interval;
			if(progress <= 0) {
				progress = 1;
			}
			// With completeYn "Y", progress is a page number capped by bookTotalPage. Otherwise it is a
			// chapter number capped by the TOC size.
			if(page.tocList.get(0).completeYn.equals("Y"))
			{
				if(progress <= page.tocList.get(0).bookTotalPage)
				{
					page.seek(progress);
				}
			}
			else
			{
				if(progress <= page.tocList.size())
				{
					page.seekInChapters(progress);
				}
			}
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		page.menuActionPending = true;
		page.seekPopup.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) 
	{
		page.menuActionPending = false;
		page.seekPopup.setVisibility(View.INVISIBLE);
		if(page.tocList.size() != 0)
		{
			// Playback is stopped before jumping.
			if(page.playbackEnabled && page.playbackActive)
			{
				page.playbackController.stopAll(false);
			}
			
			page.movedBySeek = true;

			if(page.tocList.get(0).completeYn.equals("Y"))
			{
				page.pageNumberText.setText(page.seekPageText.getText());
				int index = page.findSpineIndex(page.seekTargetPage);
				// findSpineIndex returning -1 leaves the position unchanged.
				if(index != -1)
				{
					int nowSpineIndex = page.currentWebView().getSpineIndex();
					int nowSpinePage = page.currentWebView().getSpinePage();
					// The page within the spine is the book page minus the pages before that
					// spine, e.g. target 57 with distancePage 50 gives page 7.
					int nowPage = page.seekTargetPage - page.currentWebView().spineItems.get(index).distancePage;
					
					page.nowSettings.spineIndex = index;
					page.nowSettings.spinePage = nowPage;
					
					page.loadMode = 1;
					page.prepareNavigation();
					// A target in the spine already shown moves within the loaded view; a
					// different spine is loaded fresh.
					if(nowSpineIndex == page.nowSettings.spineIndex)
					{	
						page.currentWebView().moveToPage(nowPage, nowSpinePage, "", true, 0);
					}
					else
					{
						page.loadCurrentPage();
					}
				}
			}
			else
			{
				int nowSpineIndex = page.currentWebView().getSpineIndex();
				int nowSpinePage = page.currentWebView().getSpinePage();
				page.anchor = page.tocList.get(page.seekTocIndex).fragmentId;
				page.nowSettings.spineIndex = page.tocList.get(page.seekTocIndex).spineIndex;
				page.nowSettings.spinePage = 1;
				
				page.prepareNavigation();
				
				if(nowSpineIndex == page.nowSettings.spineIndex)
				{
					if(page.anchor.equals(""))
					{
						page.currentWebView().moveToPage(1, nowSpinePage, "", true, 0);
					}
					else
					{
						page.currentWebView().moveToPage(1, nowSpinePage, page.anchor, false, 0);
					}
				}
				else
				{
					if(page.anchor.equals(""))
					{
						page.loadMode = 1;
					}
					else
					{
						page.loadMode = 3;
					}
					page.loadCurrentPage();
				}
			}
		}
	}
}
