/*
 * Background thread that picks a font folder from the current web view's HTML language (ko, ja, or
 * en for anything else), creates it, extracts the file at filePath into it and reports to
 * readerHandler. Failures send message 225 with a negative arg1, and success sends message 4 after
 * 20 ms. After each step it returns silently if page.closingMode is 1.
 */
package com.calrovio.epub.reader.epub;

import android.os.Message;

import com.calrovio.epub.reader.config.PathConfig;
import com.calrovio.epub.reader.util.FileUtil;

class FontFileExtractThread extends Thread{
	private String filePath = "";
	final ReflowBookOnePage page;
	
	public FontFileExtractThread(ReflowBookOnePage page, String filePathA){
		super();
		this.page = page;
		filePath = filePathA;
	}
	
	public void run(){
		int targetFolderThumb = 0;

		if(page.currentWebView().getLanguageInHtml().equals("ko")){
			targetFolderThumb = FileUtil.makeDirectory(page.context, PathConfig.koFontPath);
		}else if(page.currentWebView().getLanguageInHtml().equals("ja")){
			targetFolderThumb = FileUtil.makeDirectory(page.context, PathConfig.jaFontPath);
		}else{
			targetFolderThumb = FileUtil.makeDirectory(page.context, PathConfig.enFontPath);
		}
		// A negative makeDirectory result is passed on unchanged as arg1.
		if(targetFolderThumb < 0){
			Message msg = page.readerHandler.obtainMessage(225);
			msg.arg1 = targetFolderThumb;
			page.readerHandler.sendMessage(msg);
			return;
		}
		if(page.closingMode == 1){
			return;
		}
			
		String extractFolder = "";
		
		if(page.currentWebView().getLanguageInHtml().equals("ko")){
			extractFolder = FileUtil.buildPath(PathConfig.koFontPath, "");
		}else if(page.currentWebView().getLanguageInHtml().equals("ja")){
			extractFolder = FileUtil.buildPath(PathConfig.jaFontPath, "");
		}else{
			extractFolder = FileUtil.buildPath(PathConfig.enFontPath, "");
		}

		if(!FileUtil.extractEpub(filePath, extractFolder, 1)){
			Message msg = page.readerHandler.obtainMessage(225);
			// A failed extraction is reported with the fixed code -2.
			msg.arg1 = -2;
			page.readerHandler.sendMessage(msg);
			return;
		}
		if(page.closingMode == 1){
			return;
		}
		
		page.readerHandler.sendEmptyMessageDelayed(4, 20);
	}
}
