package com.calrovio.epub.reader.epub;

class ShowPanelTask implements Runnable {
	final ReflowBookScrollPage page;
	
	ShowPanelTask(ReflowBookScrollPage __obj){
		page = __obj;
	}
	
	@Override
	public void run() {
		// Posted task that shows the panel with true.
		page.showPanel(true);
	}
	
}
