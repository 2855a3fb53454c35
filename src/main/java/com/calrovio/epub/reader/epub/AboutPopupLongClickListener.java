/*
 * Consumes every long click by returning true, so no later long-click handling runs; the popup is
 * only stored.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;

class AboutPopupLongClickListener implements View.OnLongClickListener {
   
    final AboutPopup popup;
 
    AboutPopupLongClickListener(AboutPopup popup) {
         this.popup = popup;
    }
 
    @Override
    public boolean onLongClick(View view) {
         return true;
    }
 
}
