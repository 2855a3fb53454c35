/*
 * Runnable that calls page.showPanel(true) when run.
 */
package com.calrovio.epub.reader.epub;

class ShowPanelTask implements Runnable {
	final ReflowBookScrollPage page;
	
	ShowPanelTask(ReflowBookScrollPage page){
		this.page = page;
	}
	
	@Override
	public void run() {
		page.showPanel(true);
	}
	
}
