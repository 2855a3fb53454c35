/*
 * Click handler for the cannot-use checkbox in the authoring dialog: it makes the three status
 * boxes act as a one-checked group and stores lock status 3.
 */
package com.calrovio.epub.store.order;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.calrovio.epub.reader.database.AppPrefs;

class CannotUseStatusClickListener implements View.OnClickListener {
	private final Context context;
	private final CheckBox idleCb, askCb, cannotUseCb;

	CannotUseStatusClickListener(CheckBox idleCb, CheckBox askCb, CheckBox cannotUseCb, Context context) {
		this.idleCb = idleCb;
		this.askCb = askCb;
		this.cannotUseCb = cannotUseCb;
		this.context = context;
	}

	@Override
	public void onClick(View v) {
		// All three boxes are set explicitly, so a click that toggled this box off still leaves it
		// checked.
		idleCb.setChecked(false);
		askCb.setChecked(false);
		cannotUseCb.setChecked(true);

		AppPrefs.setEpubAuthoringServerLockStatus(context, 3);
	}
}
