/*
 * Handles a list-dialog choice for path: item 0 searches inside the book, and any other item opens
 * a dictionary search with an option number.
 */
package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;

import com.calrovio.epub.reader.util.DeviceUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

class LanguageChoiceListener implements DialogInterface.OnClickListener {
	private final String path;
	final ReflowBookScrollPage page;
	
	LanguageChoiceListener(ReflowBookScrollPage page, String pathParam){
		
		this.page = page;
		
		path = pathParam;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		int targetOption = which;
		if(which == 0){
			page.searchInBook(path);
		}else{
			// When the system language is not Korean, items 1 and 2 shift up by two, so item 1
			// becomes option 3 and item 2 becomes option 4. Higher items pass through unchanged.
			if(!DeviceUtil.getSystemLanguage().toLowerCase().equals("ko")){
				if(which == 1 || which == 2){
					targetOption = which + 2;
				}
			}
			ReaderUtil.openDictionarySearch(page.context, targetOption, path);
		}
	}
}
