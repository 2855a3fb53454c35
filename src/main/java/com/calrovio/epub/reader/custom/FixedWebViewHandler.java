/*
 * Carries out FixedWebView's page steps as numbered handler messages. Message 99 injects the
 * common script and runs the input and image checks, then either runs the SVG text script or posts
 * 100 after 50 ms. Message 100 sets media rects and, for pages with math, checks the MathML class
 * and injects MathJax. Other messages render a page (101), fetch the HTML (310), handle a page
 * click (301), and merge pending files' text for MathML class replacement (316). They also process
 * MathML (317) and substitute fallback images (400).
 */
package com.calrovio.epub.reader.custom;

import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.util.FileUtil;

class FixedWebViewHandler extends Handler {
    final FixedWebView fixedView;

    FixedWebViewHandler(FixedWebView fixedWebView) {
        super();
        this.fixedView = fixedWebView;
    }

    @Override
    public void handleMessage(Message m) {
        switch (m.what) {
            case 99:
                this.fixedView.injectCommonScript(this.fixedView.context);
                this.fixedView.jniCheckInputTypeValidation(this.fixedView.webView);
                this.fixedView.jniCheckImgTagsSrcAttr(this.fixedView.webView);

                if (this.fixedView.hasSvgText) {
                    this.fixedView.jniSVGText(this.fixedView.webView);
                } else {
                    this.fixedView.handler.sendEmptyMessageDelayed(100, 50);
                }
                break;
            case 100:
                //js - set media rects
                this.fixedView.jniCalrovioFixedMediaRectsInfo(this.fixedView.webView);

                if (this.fixedView.hasMath) {
                    this.fixedView.checkMathMLClass();
                    this.fixedView.injectMathJaxScript();
                }
                break;
            case 101:
                // msg.obj must hold the page URL as a String; any other type throws
                // ClassCastException here.
                String url = (String) m.obj;
                this.fixedView.renderPage(url);
                // pageLoaded is set before onPageEvent, so the page event already sees it.
                this.fixedView.pageLoaded = true;
                this.fixedView.onPageEvent(this.fixedView.pageIndex);
                break;
            case 310:
                this.fixedView.jniGetHtml(this.fixedView.webView);
                break;
            case 301:
                // A click the page reports is taken as a plain tap unless a link on this page was
                // already followed (initialized).
                if (!this.fixedView.initialized) {
                    this.fixedView.onFinish();
                }
                break;
            case 316:
                // Each pending item URL is made relative to the spine OPF directory, its text is
                // read through FileUtil, and all texts are joined in list order.
                String rText = "";
                for (int i = 0; i < this.fixedView.pendingItems.size(); i++) {
                    String fPath = FileUtil.getRelativePath(this.fixedView.context,
                            this.fixedView.pendingItems.get(i), this.fixedView.getSpineOpfDir());
                    // Removes the OPF directory and its slash, so readDecryptedText gets a name
                    // relative to that directory.
                    fPath = fPath.replace(this.fixedView.getSpineOpfDir() + "/", "");
                    String temp = FileUtil.readDecryptedText(this.fixedView.getSpineOpfDir(),
                            fPath, this.fixedView.bookInfo.bookId, this.fixedView.bookInfo.drmKey,
                            this.fixedView.bookInfo.drmVersion, this.fixedView.context);
                    rText += temp;
                }
                // CR and LF are stripped and double quotes become single quotes before
                // replaceMathMLClass, so text made of a, a line break and "b" in double quotes
                // becomes a'b'.
                rText = rText.replaceAll("(\\r|\\n)", "").replace("\"", "'");
                this.fixedView.replaceMathMLClass(rText);
                break;
            case 317:
                //math ml
                if (this.fixedView.hasMath) {
                    this.fixedView.jniCalrovioProcessMathML(this.fixedView.webView);
                }
                break;
            case 400:
                //replace img
                if (this.fixedView.fallbackImages != null) {
                    if (this.fixedView.fallbackImages.size() > 0) {
                        String LABEL = "";
                        String PATH = "";
                        for (int i = 0; i < this.fixedView.fallbackImages.size(); i++) {
                            LABEL += this.fixedView.fallbackImages.get(i).label + ";";
                            PATH += this.fixedView.fallbackImages.get(i).path + ";";
                        }

                        if (LABEL.length() > 0) {
                            if (PATH.length() > 0) {
                                this.fixedView.jniReplaceImgTagSrcAttr(this.fixedView.webView, LABEL, PATH);
                            }
                        }
                        // The list is cleared and set to null, so a repeated 400 message does
                        // nothing until new fallback images are set.
                        this.fixedView.fallbackImages.clear();
                        this.fixedView.fallbackImages = null;
                    }
                }
                break;
        }
    }
}
