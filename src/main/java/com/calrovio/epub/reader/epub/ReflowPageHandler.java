/*
 * Main message handler of ReflowBookOnePage. Each message code maps to one reader action, such as
 * loading a position, paginating, searching, switching screen modes, turning pages or opening a
 * spine. Code 818 acts on the first pending navigation flag it finds, clears them all, and falls
 * back to code 817 when none was set. Codes that carry data read it from obj, arg1 and arg2 with
 * fixed types, so senders must match them.
 */
package com.calrovio.epub.reader.epub;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.calrovio.epub.reader.config.Flags;
import com.calrovio.epub.reader.entity.EntityBookInfo;

class ReflowPageHandler extends Handler {
    final ReflowBookOnePage owner;

    ReflowPageHandler(ReflowBookOnePage ref) {
        owner = ref;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
        case 1: {
            owner.loadPendingPosition();
            break;
        }
        case 2: {
            owner.startBackgroundPagination();
            break;
        }
        case 3:
            owner.checkOrPaginate();
            break;
        // obj must be a String for codes 4, 5, 817 and 1206, an Integer for 1210 and an
        // EntityBookInfo for 1003, or the cast throws.
        case 4:
            owner.startTextSearch((String) message.obj);
            break;
        case 5:
            owner.performActionOnPage((String) message.obj);
            break;
        case 6:
            owner.bringCurrentWebViewFront();
            break;
        case 7: {
            owner.setFullscreen(Flags.debugMode);
        }
            break;
        case 8: {
            owner.toggleNightMode(Flags.debugMode);
        }
            break;
        case 817:
            owner.runPendingAction((String) message.obj);
            break;
        case 818: {
            // Flags are checked in this order: back, home, table of contents, menu. mediaDone
            // counts as handled but starts no action of its own.
            boolean actionHandled = owner.leaveFromBack || owner.goingHome || owner.goingToc || owner.goingMenu || owner.mediaDone;

            if (owner.leaveFromBack) {
                owner.onBackPressed();
            } else if (owner.goingHome) {
                owner.goHome();
            } else if (owner.goingToc) {
                owner.loadSpine();
                // After loading the spine, message 2 is queued on uiHandler after 20 ms.
                owner.uiHandler.sendEmptyMessageDelayed(2, 20);
            } else if (owner.goingMenu) {
                owner.refreshLayout();
            }

            // Every flag is cleared, even those not acted on, so each 818 message acts on at most
            // one flag.
            owner.leaveFromBack = false;
            owner.goingHome = false;
            owner.goingToc = false;
            owner.goingMenu = false;
            owner.mediaDone = false;

            // nothing was pending, so fall back to message 817
            if (!actionHandled) {
                android.os.Message newMessage = owner.uiHandler.obtainMessage(817);
                // An empty string keeps the String cast in case 817 valid.
                newMessage.obj = "";
                owner.uiHandler.sendMessageDelayed(newMessage, 20);
            }

            break;
        }
        case 1000: {
            // The content layout is made visible first. Then arg1 1 shows the next page, arg1 2
            // shows the previous page, and any other value only clears the highlight.
            owner.contentsLayout.setVisibility(View.VISIBLE);
            owner.contentsLayout.requestLayout();

            if(message.arg1 == 1)
                owner.currentWebView().showNextPage();
            else if(message.arg1 == 2)
                owner.currentWebView().showPrevPage();
            else
                owner.clearHighlight();
            break;
        }
        case 1001: {
            owner.clearHighlight();
            break;
        }
        case 1003: {
            // arg1 and arg2 carry two values that are passed with the book info in obj.
            owner.applyPreferenceChange(message.arg1, message.arg2, (EntityBookInfo) message.obj);
            break;
        }
        case 1004: {
            owner.onPagePrepared();
            break;
        }
        case 1005: {
            owner.dismissLoadingOrRefresh();
            break;
        }
        case 1006: {
            owner.applyBookNoteDecoration(owner.bookInfo);
            break;
        }
        case 1015: {
            owner.setMode("");
            break;
        }
        case 1206:
            owner.onEpubCopied((String) message.obj);
            break;
        case 1210: {
            owner.moveSearchResultPage((Integer) message.obj);
            break;
        }
        case 10000: {
            // arg1, arg2 and obj as a String go straight to openSpineAt.
            owner.openSpineAt(message.arg1, message.arg2, (String)message.obj);
            break;
        }
        default:
            break;
        }
    }
}
