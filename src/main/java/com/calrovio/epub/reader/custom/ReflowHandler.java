/*
 * Maps numeric message codes sent to the reflow view's handler onto calls on that view, all on the
 * handler's thread. Several cases form a chain. 315 runs first-load native functions, then either
 * finishes loading or, in content mode 1, converts SVG text or posts 150. 150 applies the loaded
 * CSS and posts 100 after 20 ms. 100 resets the scroll and asks native code for the total height.
 * 304 finishes a loaded spine and may post 2100, 2102 or 2103 to webHandler. Most native calls are
 * skipped while nativeDisabled is set, and unknown codes are ignored.
 */
package com.calrovio.epub.reader.custom;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.calrovio.epub.reader.config.Counters;
import com.calrovio.epub.reader.config.Flags;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.entity.EntityViewOption;
import com.calrovio.epub.reader.entity.HighlightInfo;
import com.calrovio.epub.reader.util.DeviceUtil;
import com.calrovio.epub.reader.util.FileUtil;

class ReflowHandler extends Handler {

	final ReflowWebView webView;


	ReflowHandler(ReflowWebView webView) {
		this.webView = webView;
	}

	@Override
	public void handleMessage(Message msg) {
		// Locals shared by the cases. content starts empty because case 316 appends to it.
		String fileName = "";
		String content = "";
		
		switch (msg.what) {
		case 100: {
			if (!webView.nativeDisabled) {
				webView.jniDisableJump(webView.contentView);

				webView.getSmilInfo();
				webView.updateSmilState();

				// With page config 4 and spread 3, the current horizontal scroll is kept as
				// scrollLimit. Otherwise the content returns to 0,0, and in viewing mode 4
				// skipScrollEvent is set before that reset.
				if (AppPrefs.getPageConfig(webView.context) == 4
						&& webView.bookInfo.pageSpread == 3) {
					webView.scrollLimit = webView.getScrollX();
				} else {
					if (webView.getCurrentViewingMode() == 4)
						webView.skipScrollEvent = true;

					webView.contentView.scrollTo(0, 0);
				}

				if (!webView.nativeDisabled)
					webView.jniCalrovioGetTotalHeight(webView.contentView,
							webView.bookInfo.pageSpread, webView.getCurrentViewingMode());
			}
			break;
		}
		case 101: {
			// loadMode 1 loads by spine page. Three negative sentinel pages are first resolved:
			// -121028 to the total, -130328 to total minus one, and -130329 to 2. With 12 pages
			// this gives 12 or 11. loadMode 8 loads the stored CFI fragment, and any other mode
			// reloads the spine.
			if (webView.loadMode == 1) {

				if (webView.bookInfo.spinePage == -121028) // 맨 뒷 항목
				{
					webView.bookInfo.spinePage = webView.getSpineTotalPage();
				} else if (webView.bookInfo.spinePage == -130328) // 맨 뒷 챕터의 마지막페이지
				{
					webView.bookInfo.spinePage = webView.getSpineTotalPage() - 1;
				} else if (webView.bookInfo.spinePage == -130329)
				{
					webView.bookInfo.spinePage = 2;
				}

				webView.loadPage(webView.bookInfo.spinePage, 1,
						"", true, 1);
			} else if (webView.loadMode == 8) {
				webView.loadFragment(webView.cfiFragment, webView.cfiOffset,
						webView.cfiLength, webView.cfiExtra,
						1);
			} else
				webView.reloadSpine(1);
			break;
		}
		case 102: {
			// arg1 of 10 refreshes the layout; any other value refreshes the content.
			if (msg.arg1 == 10)
				webView.refreshLayout();
			else
				webView.refreshContent();
			break;
		}
		case 150: {
			webView.onCssLoaded(webView.context);

			// In viewing mode 2 with native code disabled, the break leaves MathML unrendered and
			// 100 unposted, so the load chain stops here.
			if (webView.getCurrentViewingMode() == 2) {
				if (webView.nativeDisabled)
					break;
				webView.jniAddJavascriptForRotation(webView.contentView);
			}

			if (webView.getWebviewHaveMathML() == true)
				webView.renderMathML();
			sendEmptyMessageDelayed(100, 20);
			break;
		}
		case 301: {
			if (!webView.stopped) {
				// Ignored once the view is stopped. arg2 of 1 asks for a rebuild, and msg.obj must
				// be the String to load.
				boolean bRebuild = msg.arg2 == 1;
				
				webView.requestLoad((String)msg.obj, msg.arg1, bRebuild);
			}
			break;
		}
		case 302: {
			// prepareScrollRestore must run before the state in msg.obj, which must be a
			// ReflowScrollState, is applied.
			webView.prepareScrollRestore();
			
			ReflowScrollState scrollState = (ReflowScrollState)msg.obj;
			webView.restoreScrollState(scrollState);
			break;
		}
		case 303: {
			webView.getWebviewBitmap();

			webView.refreshPage();

			webView.notifyPageChanged();
			break;
		}
		case 304:
		{
			// Anchor data is copied only when spine items exist and anchors are enabled with "Y".
			// hasAnchor is only ever set to "Y" here, never cleared.
			if (webView.spineItems.size() > 0) {
				if (webView.anchorPoints.enabled.equals("Y")) {
					webView.anchorPoints.spineIndex = webView.bookInfo.spineIndex;
					if (webView.spineItems.get(webView.bookInfo.spineIndex).anchorCount > 0)
						webView.anchorPoints.hasAnchor = "Y";
				}
			}

			webView.updateSpineState();

			// atSpineEdge is set before applyBookInfo runs, and pageLoaded is set only after it.
			webView.atSpineEdge = true;
			webView.applyBookInfo(webView.bookInfo, webView.spineMode, 0);

			webView.pageLoaded = true;

			if (	Flags.debugMode &&	webView.lastViewMode != 4 &&
											webView.selecting == false &&
											Counters.cancelled == false && 
											webView.handleDragging == false && 
											webView.showing == true)
				webView.debugOnPageLoaded(); 

			webView.refreshIndicator(0);

			// Highlights are restored only with no highlightPosition, in viewing mode 2, and while
			// neither cancelled nor loading.
			if (webView.highlightPosition.equals("")) {
				if( (webView.getCurrentViewingMode() == 2) && !Counters.cancelled && !Counters.loading )
					webView.restoreHighlight();
			}

			if (webView.hasFragment)
				webView.webHandler.sendEmptyMessage(2100);

			if (webView.hasMedia)
				webView.webHandler.sendEmptyMessage(2102);

			if (webView.hasSmilRects)
				webView.webHandler.sendEmptyMessage(2103);
			break;
		}
		case 305: {
			// A pending highlight is converted only in state 2, then dropped so it is converted
			// once.
			if( webView.pendingHighlight != null && webView.pendingHighlight.state == 2 )
			{
				webView.changeSVGToImage( 21, null, webView.pendingHighlight );
				webView.pendingHighlight = null;
			}
			break;
		}
		case 306: {
			webView.reload(11, "", false);
			break;
		}
		case 307: {
			fileName = (String) msg.obj;

			webView.openFile(fileName);
			// After the file opens, 1005 is posted to webHandler.
			webView.webHandler.sendEmptyMessage(1005);
			break;
		}
		case 308:
			webView.applyViewOption((EntityViewOption)msg.obj);
			break;
		case 309: {
			webView.processMathML();
			break;
		}
		case 310:{
			if (!webView.nativeDisabled)	
				webView.jniMathMLOnOff(webView.contentView, 1, 0, 0);
			break;
		}
		case 311:{
			if (!webView.nativeDisabled)	
			{
				webView.jniMathMLOnOff(webView.contentView, 0, 0, 0);
				webView.completeMathML();
			}
			break;
		}
		case 312:{
			webView.convertMathMLToImage((HighlightInfo) msg.obj);

			// Counts converted MathML items. Once minCurrentSpine exceeds minTotalSpine,
			// conversion completes and the counter resets; with minTotalSpine 3, that happens on
			// the fourth message.
			webView.minCurrentSpine++;

			if (webView.minCurrentSpine > webView.minTotalSpine) {
				webView.completeMathML();
				webView.minCurrentSpine = 0;
			}
			break;
		}
		case 313:{
			if( !webView.nativeDisabled )
			{
				HighlightInfo highlightInfo = (HighlightInfo) msg.obj;
				webView.jniChangeSVG2Image(webView.contentView, highlightInfo.id, highlightInfo.note, highlightInfo.startOffset, highlightInfo.endOffset, webView.bookInfo.styleOption);
			}
			break;
		}
		case 314:{
			if( !webView.nativeDisabled )
				webView.jniGetHtml( webView.contentView );
			break;
		}
		case 315:{
			if (!webView.nativeDisabled) {
				webView.jniFirstRunFunctions(webView.contentView);
				webView.jniCheckInputTypeValidation(webView.contentView);
				webView.jniCheckImgTagsSrcAttr(webView.contentView);
				
				// Any content mode other than 1 finishes loading at once, without running the CSS
				// chain.
				if( webView.contentMode != 1 )
				{
					webView.finishLoading();
				}
				else
				{
					if( webView.hasSvgText == true )
						webView.jniSVGText( webView.contentView );
					else
						sendEmptyMessage(150);
				}
			}
			break;
		}
		case 316:{
			// Each highlightRects entry is read as decrypted text relative to currentBookPath, and
			// the texts are joined. Line breaks are then stripped and double quotes become single
			// quotes before the content is loaded.
			for( int j=0;j < webView.highlightRects.size(); j++ ) 
			{
				String path = FileUtil.getRelativePath(webView.context, webView.highlightRects.get(j), webView.currentBookPath );
				String relativePath = path.replace( webView.currentBookPath + "/", "" );
				path = FileUtil.readDecryptedText(webView.currentBookPath, relativePath, webView.bookInfo.bookId, webView.bookInfo.drmKey, webView.bookInfo.drmVersion, webView.context );
				content += path;
			}								
			content = content.replaceAll("(\\r|\\n)", "");
			content = content.replace("\"", "'");

			webView.loadSpineContent(content);
			break;
		}
		case 317:{
			webView.resumeReading();
			break;
		}
		case 1000:{
			webView.selectionLayer.clearPenLayer();

			webView.selectionLayer.showPenLayer((String) msg.obj, webView.bookInfo, webView.getWebViewWidth(), 
					webView.getWebViewHeight(), webView.htmlUnitWidth, webView.htmlUnitHeight, webView.pixelScale,
					webView.totalPagesCache);

			webView.invalidate();
			break;
		}
		case 1002:{
			webView.getWebviewBitmap();
			break;
		}
		case 1003:{
			webView.gotoPage(msg.arg1, msg.arg2);
			break;
		}
		case 1004:{
			content = (String) msg.obj;

			webView.processResult(content);
			break;
		}
		case 1005:{
			// Remaining pages are updated for every page config except 4.
			if( AppPrefs.getPageConfig(webView.context) != 4)
				webView.updateRemainingPages();
			break;
		}
		case 1006:{
			webView.handleDelayedRead();
			break;
		}
		case 1007:{
			webView.handleMinimumMode();
			break;
		}
		case 1008:{
			webView.handleMinimumTotal();
			break;
		}
		case 1009:{
			if( !webView.nativeDisabled )
				webView.jniCalrovioGetTotalHeight( webView.contentView, webView.bookInfo.pageSpread, webView.getCurrentViewingMode() );
			break;
		}
		case 1301:{
			webView.turnPage(msg.arg1 == 1);
			break;
		}
		case 1302:{
			webView.scrollPage(msg.arg1 == 1);
			break;
		}
		case 2000:	{
			// arg1 is an x offset within the content view, shifted by the view's left edge on
			// screen; arg2 is passed unchanged as y. A view at x 40 with arg1 100 feeds x 140.
			int[] location = new int[2];
			webView.contentView.getLocationOnScreen(location);
			
			webView.curlView.feed(MotionEvent.ACTION_DOWN, location[0] + msg.arg1, msg.arg2);
			break;
		}
		case 2001:{
			int[] location = new int[2];
			webView.contentView.getLocationOnScreen(location);
			
			webView.curlView.feed(MotionEvent.ACTION_MOVE, location[0] + msg.arg1, msg.arg2);
			break;
		}
		case 2002:{
			int[] location = new int[2];
			webView.contentView.getLocationOnScreen(location);
			
			webView.curlView.feed(MotionEvent.ACTION_UP, location[0] + msg.arg1, msg.arg2);
			break;
		}
		case 2003:{
			webView.moveNextPage();
			break;
		}
		case 2004:{
			webView.movePrevPage();
			break;
		}
		case 2005:{
			int mode = webView.curlView.curlStyle;
			int action = msg.arg1;
			
			int[] location = new int[2];
			webView.contentView.getLocationOnScreen(location);
			
			float startX = webView.selectX + location[0];
			float startY = webView.selectY;
			
			// Dual-page curls are used for page config 2, or for page config 3 with orientation 1.
			// curlStyle 1 flips, 2 curls, and action 1 starts while 2 ends; any other value does
			// nothing.
			if (webView.isDualPage() && (AppPrefs.getPageConfig(webView.context) == 2 ||
						(AppPrefs.getPageConfig(webView.context) == 3
								&& DeviceUtil.getOrientation(webView.context) == 1))) {
				if (mode == 1) {
					if (action == 1) {
						webView.curlView.startDoublePaperFlip(startX, startY);
					} else if (action == 2) {
						webView.curlView.endDoublePaperFlip(startX, startY);
					}
				} else if (mode == 2) {
					if (action == 1) {
						webView.curlView.startDoubleCurl(startX, startY);
					} else if (action == 2) {
						webView.curlView.endDoubleCurl(startX, startY);
					}
				}
			} else {
				if (mode == 1) {
					if (action == 1) {
						webView.curlView.startPaperFlip(startX, startY);
					} else if (action == 2) {
						webView.curlView.endPaperFlip(startX, startY);
					}
				} else if (mode == 2) {
					if (action == 1) {
						webView.curlView.startCurl(startX, startY);
					} else if (action == 2) {
						webView.curlView.endCurl(startX, startY);
					}
				}
			}
			break;
		}
		case 2006:{
			if (Flags.debugMode)
				webView.debugOnRequest();
			break;
		}
		case 99996:
		{
			webView.stopSpeech();
			break;
		}
		case 99995:
		{
			webView.cancelSpeech();
			break;
		}
		case 3000:{
			// Labels and paths are joined with a trailing ';' each, so two markers give "a;b;".
			// The list is then cleared and set to null, so a later 3000 does nothing until it is
			// set again.
			if( webView.pendingMarkers != null && webView.pendingMarkers.size() > 0 )
			{
				String ids = "";
				String srcs = "";
				for( int i=0; i<webView.pendingMarkers.size(); i++ )
				{
					ids += webView.pendingMarkers.get(i).label + ";";
					srcs += webView.pendingMarkers.get(i).path + ";";
				}
				
				if( ids.length() > 0 && srcs.length() > 0 )
					webView.jniReplaceImgTagSrcAttr( webView.contentView, ids, srcs );
				
				webView.pendingMarkers.clear();
				webView.pendingMarkers = null;
			}
			break;
		}
		case 2010:{
			if( !webView.nativeDisabled )
				webView.jniCallCheckReplaceCss( webView.contentView );
			break;
		}
		case 2011:{
			webView.moveToFragment( webView.rootWebView );
			break;
		}
		case 2012:{
			webView.reportTagCount();
			break;
		}
			
		case 2100: {
			webView.showFragmentMedia();
			break;
		}
		case 2101: 
		{
			// Toggles only between VISIBLE and INVISIBLE; a GONE container stays as it is.
			if (webView.hasFragment && webView.mediaContainer != null) 
			{
				if (webView.mediaContainer.getVisibility() == View.VISIBLE) 	
					webView.mediaContainer.setVisibility(View.INVISIBLE);
				else if (webView.mediaContainer.getVisibility() == View.INVISIBLE) 
					webView.mediaContainer.setVisibility(View.VISIBLE);
			}
			break;
		}
		case 2102: 
		{
			webView.showMediaControls();	
			break;
		}
		case 2103: 
		{
			webView.startTextSync();	
			break;
		}
		case 2104:{
			// Text sync is updated only when SMIL rects exist.
			if( webView.hasSmilRects )
				webView.updateTextSync();
			break;
		}
			
		case 99997:
			content = (String)msg.obj;
			webView.speak( content, msg.arg1 );
			break;
		case 99998:
			content = (String)msg.obj;
			webView.refreshText( content );
			break;
			
		case 2013:{
			int position = msg.arg1;
			int fixedPageIndex;
			
			// arg1 is a position in HTML units. Integer division snaps it to the start of its
			// page, which is then scaled to pixels. With a width of 600 and a position of 1450,
			// the index is 2 and the scroll goes to 1200 × pixelScale. Spread 3 pages vertically
			// by htmlUnitHeight instead.
			if( webView.bookInfo.pageSpread == 3 )
			{
				fixedPageIndex = position / webView.htmlUnitHeight;
				int fixedPageScrollPos = webView.htmlUnitHeight * fixedPageIndex;
				webView.contentView.scrollTo( 0, fixedPageScrollPos * webView.pixelScale );
			}
			else
			{
				fixedPageIndex = position / webView.htmlUnitWidth;
				int fixedPageScrollPos = webView.htmlUnitWidth * fixedPageIndex;
				webView.contentView.scrollTo( fixedPageScrollPos * webView.pixelScale, 0 );
			}
			webView.bookInfo.spinePage = fixedPageIndex + 1; //not zero-based
			break;
		}
		
		// Codes not handled above are ignored.
		default:
			break;
		}
	}
}
