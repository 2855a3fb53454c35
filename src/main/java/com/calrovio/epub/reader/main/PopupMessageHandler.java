/*
 * Carries popup WebView work onto the handler's looper, chosen by message code. Code 1000 injects
 * popup scripts using arg1 as scrollY and arg2 as client height. Code 1001 adjusts table size from
 * arg1 and the view's html unit width and height. Code 1002 passes the String in obj to
 * jniIntentUrl. Other codes are ignored.
 */
package com.calrovio.epub.reader.main;

import android.os.Handler;
import android.os.Message;

class PopupMessageHandler extends Handler {

        final WebviewPopupMain popupView;

        PopupMessageHandler(WebviewPopupMain popupView) {
            this.popupView = popupView;
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1000:

                    int scrollY = msg.arg1;
                    int clientHeight = msg.arg2;

                    popupView.injectPopupScripts(scrollY, clientHeight);
                    break;

                case 1001:
                    popupView.jniAdjustTableWidthHeight(popupView.webView, msg.arg1, popupView.htmlUnitWidth, popupView.htmlUnitHeight);
                    break;

                case 1002:
                    String url = (String) msg.obj;
                    popupView.jniIntentUrl(popupView.webView, url);
                    break;

                default:
                    break;
            }

        }
    }
