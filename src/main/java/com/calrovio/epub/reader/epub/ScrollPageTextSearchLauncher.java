/*
 * Runnable that opens TextSearchList for the trimmed query with request code 200 and no transition
 * animation, passing the book info and an adjusted height.
 */
package com.calrovio.epub.reader.epub;

import android.content.Intent;

class ScrollPageTextSearchLauncher implements Runnable {
	private final String query;
	final ReflowBookScrollPage page;
	
	ScrollPageTextSearchLauncher(ReflowBookScrollPage page, String queryParam){
		this.page = page;
		query = queryParam;
	}
	
	@Override
	public void run(){
		// Root height minus toolbar height: for example, a 1920 px root with a 160 px toolbar
		// gives 1760.
		int bottomPanelHeight = page.rootLayout.getHeight() - page.toolbarHeight;
		Intent listIntent = new Intent(page.context, TextSearchList.class);
		listIntent.putExtra("intent_now_settings", page.bookInfo);
		listIntent.putExtra("intent_adjust_height", bottomPanelHeight);
		listIntent.putExtra("intent_search_text", query.trim());
		page.startActivityForResult(listIntent, 200);
		page.overridePendingTransition(0, 0);
	}
}
