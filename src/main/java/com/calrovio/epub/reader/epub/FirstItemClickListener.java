/*
 * Passes a font-item click to the popup's Korean, Japanese or other-language font handler, with
 * the view's Integer tag as the action and 1 as the second argument.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;

class FirstItemClickListener implements View.OnClickListener {

	final ReaderSettingsPopup popup;
	
	FirstItemClickListener(ReaderSettingsPopup popup) {
		this.popup = popup;
	}
	
	@Override
	public void onClick(View view) {
		int action = (Integer) view.getTag();
		if (popup.language.equals("ko")) {
			popup.onKoFontAction(action, 1);
		} else if (popup.language.equals("ja")) {
			popup.onJaFontAction(action, 1);
		} else {
			popup.onEnFontAction(action, 1);
		}
	}
}
