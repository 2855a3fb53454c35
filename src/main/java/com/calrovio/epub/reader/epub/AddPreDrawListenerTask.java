/*
 * Registers the list screen's stored pre-draw listener on the contents layout's view tree
 * observer; being a Runnable, it can be posted to run later.
 */
package com.calrovio.epub.reader.epub;

class AddPreDrawListenerTask implements Runnable {
	final BookCollectionList list;
	AddPreDrawListenerTask(BookCollectionList list) {
		this.list = list;
	}
	@Override
	public void run() {
		list.contentsLayout.getViewTreeObserver().addOnPreDrawListener(list.preDrawListener);
	}
}
