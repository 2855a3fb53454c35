/*
 * Runnable that calls page.postShowUI(true) when run.
 */
package com.calrovio.epub.reader.epub;

class ShowUiTask implements Runnable {
	final ReflowBookScrollPage page;
	
	ShowUiTask(ReflowBookScrollPage page){
		this.page = page;
	}
	
	@Override
	public void run() {
		page.postShowUI(true);
	}
}
