/*
 * Handler that maps message codes to scroll-page actions, such as header and footer updates, text
 * search, chapter moves, book loading, thumbnail refresh and media playback. Each case reads any
 * payload it needs from msg.obj or from arg1 and arg2, and unknown codes are ignored. Case 818
 * acts on at most one pending flag and may queue a status update as message 817.
 */
package com.calrovio.epub.reader.epub;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.config.Flags;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.media.VideoFullscreen;

class ScrollPageHandler extends Handler{
	
	final ReflowBookScrollPage page;
	
	ScrollPageHandler(ReflowBookScrollPage page){
		this.page = page;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what) {
			case 1:{
				page.deleteOldHeaderFooter();
				break;
			}
			case 2:{
				page.updateHeaderFooter();
				break;
			}
			case 3:{
				page.refreshLayout();
				break;
			}
			case 4:{
				page.startTextSearch((String)msg.obj);
				break;
			}
			case 5:{
				page.continueTextSearch((String)msg.obj);
				break;
			}
			case 6:{
				page.updateDoubleTapZoom();
				break;
			}
			case 7:{
				// Chapter moves pass Flags.debugMode through as their argument.
				page.nextChapter(Flags.debugMode);
				break;
			}
			case 8:{
				page.prevChapter(Flags.debugMode);
				break;
			}
			case 817:{
				page.updateStatusBar((String)msg.obj);
				break;
			}
			case 818:{
				// an update of the status bar follows only when no pending action was set
				boolean handled = true;
				// Flags are checked in priority order, so only the first flag that is set acts.
				// For example, backPending wins over menuHidePending when both are set.
				if(page.backPending) {
					page.onBackPressed();
				} else if(page.leftHandlePending) {
					page.moveSelectionLeft();
				} else if(page.menuHidePending) {
					page.hideMenus();
				} else if(page.selectionPanelPending) {
					page.toggleSelectionPanel(false);
				} else if(!page.statusUpdateSuppressed) {
					handled = false;
				}

				// All five flags are cleared afterwards, so lower-priority actions set together
				// with a higher one are dropped, not run later.
				page.backPending = false;
				page.leftHandlePending = false;
				page.menuHidePending = false;
				page.selectionPanelPending = false;
				page.statusUpdateSuppressed = false;
				
				if(!handled) {
					Message msg2 = page.uiHandler.obtainMessage(817);
					// An empty status text is posted as message 817 after 20 ms.
					msg2.obj = "";
					page.uiHandler.sendMessageDelayed(msg2, 20);
				}

				break;
			}
			case 1003:{
				page.loadBookFirst(msg.arg1, msg.arg2, (EntityBookInfo) msg.obj);
				break;
			}
			case 1004:{
				page.displayCover();
				break;
			}
			case 1005:{
				page.loadReflow(true);
				break;
			}
			case 1006:{
				page.loadBook(page.bookInfo);
				break;
			}
			case 1015:{
				page.showNotice("");
				break;
			}
			case 1206:{
				page.refreshThumbnail((String)msg.obj);
				break;
			}
			case 1210:{
				// msg.obj must be an Integer here, because it is cast and unboxed to the command.
				page.handlePageCommand((Integer)msg.obj);
				break;
			}
			case 99998: {
				Intent intent = new Intent(page.context, VideoFullscreen.class);
				intent.putExtra("fileRes", (String)msg.obj);
				intent.putExtra("smil_mode", true);
				// Request code 1000 identifies this fullscreen video result, and
				// overridePendingTransition(0, 0) removes the activity switch animation.
				page.startActivityForResult(intent, 1000);
				page.overridePendingTransition(0, 0);
				break;
			}
			// 10000 comes from SmilPlaybackController (page, column, fragment id).
			case 10000:
			case 99999:{
				page.handleMediaEvent(msg.arg1, msg.arg2, (String)msg.obj);
				break;
			}
		}
	}
}
