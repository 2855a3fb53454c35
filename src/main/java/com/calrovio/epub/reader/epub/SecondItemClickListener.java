/*
 * Passes a font-item click to the popup's Korean, Japanese or other-language font handler, with
 * the view's Integer tag as the action and 2 as the second argument.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;

class SecondItemClickListener implements View.OnClickListener {

	final ReaderSettingsPopup popup;
	
	SecondItemClickListener(ReaderSettingsPopup popup) {
		this.popup = popup;
	}
	
	@Override
	public void onClick(View view) {
		int action = (Integer) view.getTag();
		if (popup.language.equals("ko")) {
			popup.onKoFontAction(action, 2);
		} else if (popup.language.equals("ja")) {
			popup.onJaFontAction(action, 2);
		} else {
			popup.onEnFontAction(action, 2);
		}
	}
}
