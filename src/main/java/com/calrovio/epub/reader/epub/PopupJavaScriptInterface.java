/*
 * Page scripts reach this object through the popup's web view. Each table-resize completion is
 * posted to the popup's mainHandler as message 1003, with the table index in arg1.
 */
package com.calrovio.epub.reader.epub;

import android.os.Message;

import com.calrovio.epub.reader.custom.JavascriptInterfaceCallback;

public class PopupJavaScriptInterface implements JavascriptInterfaceCallback {
	   
    final WebviewPopup popup;
 
    public PopupJavaScriptInterface(WebviewPopup target) {
         popup = target;
    }
 
    // 1003: table resize completed
    public void ret_resize_table_completed(int index) {
         Message msg = popup.mainHandler.obtainMessage(1003);
         msg.arg1 = index;
         popup.mainHandler.sendMessage(msg);
    }
    
}
