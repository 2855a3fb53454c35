/*
 * Background thread that prepares a font folder for the scroll reader and extracts a font package
 * into it, reporting through the page's fileHandler. The folder is picked from the current web
 * view's HTML language: "ko" and "ja" have their own paths, and anything else uses the English
 * path. A negative makeDirectory code is sent as message 225 with that code in arg1, and a failed
 * extraction sends 225 with -2. Success queues message 4 after 20 ms.
 */
package com.calrovio.epub.reader.epub;

import android.os.Message;

import com.calrovio.epub.reader.config.PathConfig;
import com.calrovio.epub.reader.util.FileUtil;

class FontInstallThread extends Thread {
	final ReflowBookScrollPage page;
	String filePath = "";
	
	public FontInstallThread(ReflowBookScrollPage page_, String value) {
		page = page_;
		filePath = value;
	}
	
	@Override
	public void run() {
		int errorCode = 0;
		if(page.currentWebView().getLanguageInHtml().equals("ko"))
		{
			errorCode = FileUtil.makeDirectory(page.context, PathConfig.koFontPath);
		}
		else if(page.currentWebView().getLanguageInHtml().equals("ja"))
		{
			errorCode = FileUtil.makeDirectory(page.context, PathConfig.jaFontPath);
		}
		else
		{
			errorCode = FileUtil.makeDirectory(page.context, PathConfig.enFontPath);
		}
		
		if(errorCode < 0)
		{
			Message msg = page.fileHandler.obtainMessage(225);
			msg.arg1 = errorCode;
			page.fileHandler.sendMessage(msg);
		}
		else
		{
			if(page.fileOpenState == 1)
				return;
			
			String epubFontPath = "";
			if(page.currentWebView().getLanguageInHtml().equals("ko"))
				epubFontPath = FileUtil.buildPath(PathConfig.koFontPath, "");
			else if(page.currentWebView().getLanguageInHtml().equals("ja"))
				epubFontPath = FileUtil.buildPath(PathConfig.jaFontPath, "");
			else
				epubFontPath = FileUtil.buildPath(PathConfig.enFontPath, "");
			
			if(!FileUtil.extractEpub(filePath, epubFontPath, 1))
			{
				Message msg = page.fileHandler.obtainMessage(225);
				msg.arg1 = -2;
				page.fileHandler.sendMessage(msg);
			}
			else
			{
				// fileOpenState is read again after extraction, because it can change while the
				// extraction runs.
				if(page.fileOpenState == 1)
					return;
				else
					page.fileHandler.sendEmptyMessageDelayed(4, 20);
			}		
		}
	}
}
