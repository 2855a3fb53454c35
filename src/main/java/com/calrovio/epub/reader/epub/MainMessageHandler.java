/*
 * Dispatches the two-page reader's main messages by code to page methods. Examples are initial
 * load done (1), page view refresh (2), page ready (3), text search (4), bottom tab taps (817) and
 * page turns (7, 8). Codes that read obj cast it to String or Integer, so senders must supply
 * those types.
 */
package com.calrovio.epub.reader.epub;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.calrovio.epub.reader.config.Flags;

class MainMessageHandler extends Handler {
	final ReflowBookTwoPage page;
	
	MainMessageHandler(ReflowBookTwoPage page_) 
	{
		page = page_;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what) {
		case 1:
			page.onInitialLoadDone();
			break;
		case 2:
			page.refreshPageViews();
			break;
		case 3:
			page.onPageReady();
			break;
		case 4:
			page.startTextSearch((String) msg.obj);
			break;
		case 817:
			page.handleBottomTabTap((String) msg.obj);
			break;
		case 1000:
			// The layout is shown and relaid out first, then arg1 picks the follow-up: 1 applies
			// content in the right view, 2 refreshes the cleanupWebViews view, and any other value
			// continues loading.
			page.contentsLayout.setVisibility(View.VISIBLE);
			page.contentsLayout.requestLayout();
			
			if(msg.arg1 == 1)
				page.rightWebView().applyContent();
			else if(msg.arg1 == 2)
				page.cleanupWebViews().refreshContent();
			else
				page.continueLoading();
			break;
		case 1001:
			page.continueLoading();
			break;
		case 1004:
			page.openNotice();
			break;
		case 6:
			page.reloadPages();
			break;
		case 5:// 검색결과 로딩
			page.handleSearchResultLoading((String) msg.obj);
            break;
		case 1206: // Authoring book
			page.refreshAfterAuthoring((String) msg.obj);
			break;
		case 1210:
			page.sendSpineSearchEnd((Integer)msg.obj);
			break;
		case 1015:
			page.clearBook("");
			break;
		case 7:
			// Messages 7 and 8 turn the page with the page-turn flag, Flags.debugMode, as codes 7
			// and 8 of the other readers' handlers do.
			page.movePrev(Flags.debugMode);
			break;
		case 8:
			page.moveNext(Flags.debugMode);
			break;
		}
	}

}
