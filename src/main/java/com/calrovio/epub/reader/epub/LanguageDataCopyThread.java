/*
 * Prepares the font directory for the book's language and unpacks a font archive into it on a
 * background thread, reporting back through the page's UI handler. The language read from the
 * right-hand web view's HTML picks the Korean, Japanese or English font path, with any other value
 * using English. Errors post message 225 with a code in arg1, and success posts message 4, unless
 * loadStage has become 1.
 */
package com.calrovio.epub.reader.epub;

import android.os.Message;

import com.calrovio.epub.reader.config.PathConfig;
import com.calrovio.epub.reader.util.FileUtil;

class LanguageDataCopyThread extends Thread {
    final ReflowBookTwoPage page;
    String sourcePath = "";

    public LanguageDataCopyThread(ReflowBookTwoPage page, String sourcePath) {
        super();
        this.page = page;
        this.sourcePath = sourcePath;
    }

    @Override
    public void run() {
        String targetPath;
        int result;
        // The language is compared exactly with "ko" and "ja"; any other value, including
        // different casing, falls through to the English font path.
        if (page.rightWebView().getLanguageInHtml().equals("ko")) {
            result = FileUtil.makeDirectory(page.context, PathConfig.koFontPath);
        } else if (page.rightWebView().getLanguageInHtml().equals("ja")) {
            result = FileUtil.makeDirectory(page.context, PathConfig.jaFontPath);
        } else {
            result = FileUtil.makeDirectory(page.context, PathConfig.enFontPath);
        }
        // A negative result from makeDirectory is passed on unchanged in arg1, so the receiver
        // sees the directory error code itself.
        if (result < 0) {
            Message msg = page.uiHandler.obtainMessage(225);
            msg.arg1 = result;
            page.uiHandler.sendMessage(msg);
            return;
        }
        // A loadStage of 1 stops the work after the directory step, so nothing is extracted and no
        // success message is sent.
        if (page.loadStage == 1) {
            return;
        }
        if (page.rightWebView().getLanguageInHtml().equals("ko")) {
            targetPath = FileUtil.buildPath(PathConfig.koFontPath, "");
        } else if (page.rightWebView().getLanguageInHtml().equals("ja")) {
            targetPath = FileUtil.buildPath(PathConfig.jaFontPath, "");
        } else {
            targetPath = FileUtil.buildPath(PathConfig.enFontPath, "");
        }
        // A failed extraction is reported with arg1 -2, keeping it apart from the negative codes
        // makeDirectory returns.
        if (!FileUtil.extractEpub(sourcePath, targetPath, 1)) {
            Message msg = page.uiHandler.obtainMessage(225);
            msg.arg1 = -2;
            page.uiHandler.sendMessage(msg);
        } else if (page.loadStage != 1) {
            page.uiHandler.sendEmptyMessageDelayed(4, 20L);
        }
    }
}
