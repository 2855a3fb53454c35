/*
 * Relays calls from the page's JavaScript to the owning PageWebView. Most methods either call one
 * PageWebView method or post a numbered message on its uiHandler, so this class keeps no state of
 * its own. Posting to uiHandler hands the work to that handler's thread rather than the thread the
 * bridge call arrives on. ret_img_table_info is the one method that does work itself: it parses
 * delimited image and table records, stamps each with book settings through
 * set_current_now_settings_value, and appends new ones to the view's imageResources and
 * tableResources lists.
 */
package com.calrovio.epub.reader.custom;

import android.net.Uri;

import com.calrovio.epub.reader.entity.ContentItem;

/**
 * Page scripts call these methods through the "CALROVIO_Android" bridge. Each one forwards to
 * PageWebView or posts a message on its uiHandler.
 */
public class PageJavaScriptInterface implements JavascriptInterfaceCallback {
    /**
     * Owner whose lists, paths and handler every callback reads or changes; set once in the
     * constructor.
     */
    final PageWebView webView;

    public PageJavaScriptInterface(PageWebView paramMain) {
        webView = paramMain;
    }

    public void ret_OptionCssStyle() {
        webView.onCssOptionReady();
    }

    public void ret_getElementPosArray(String elementPosArray) {
        webView.sendElementPosArray(elementPosArray);
    }

    /**
     * java script returns reconstructed html files and saves to the specified path.
     *
     * @param data html text content.
     *
     * @return none
     */
    public void ret_html(String data) {
        webView.saveHtmlOutput(data);
    }

    /**
     * Both strings use the ":g:s:" separator with fixed-size records: three fields per image (node
     * id, source, size) and four per table (node id, caption, html, head). An empty string skips
     * that half; a null one throws on length(). oid is stored only on table items, as documentId.
     */
    public void ret_img_table_info(String oid, String imgValue, String tableValue) {
        if (imgValue.length() > 0) {
            String[] array = imgValue.split(":g:s:");
            // Fields after the last complete record are ignored: 7 fields give 7 / 3 = 2 images,
            // and the seventh field is unused.
            int imgLen = array.length / 3;
            for (int count = 0; count < imgLen; count++) {
                ContentItem imgInfo = new ContentItem();
                String fileName = array[(count * 3) + 1];
                String path = Uri.decode(array[(count * 3) + 1]);
                if (path.startsWith("file://")) {
                    path = path.substring("file://".length());
                }
                // Only images whose width and height are both at least 100 are recorded; smaller
                // images and images that cannot be decoded are skipped.
                if (webView.isImageLargerThan(100, 100, fileName, path)) {
                    boolean flag = false;
                    // Everything up to and including opfDir is removed, so "/x/book/OEBPS/a.png"
                    // with opfDir "/x/book" becomes "/OEBPS/a.png".
                    int index = path.indexOf(webView.bookInfo.opfDir);
                    if (index != -1) {
                        path = path.substring(webView.bookInfo.opfDir.length() + index);
                    }
                    imgInfo.tagType = 1;
                    imgInfo.anchorNodeId = array[(count * 3) + 0];
                    imgInfo.focusNodeId = array[(count * 3) + 0];
                    imgInfo.imgSrc = path;
                    imgInfo.imageSize = array[(count * 3) + 2];
                    imgInfo.focusOffset = 0;
                    imgInfo.anchorOffset = 0;
                    webView.set_current_now_settings_value(imgInfo);
                    // A linear scan by getKey() keeps the list free of repeats, so reporting the
                    // same item again leaves imageResources unchanged.
                    for (int i = 0; i < webView.imageResources.size(); i += 1) {
                        if (((ContentItem) (webView.imageResources.get(i))).getKey().equals(imgInfo.getKey())) {
                            flag = true;
                            break;
                        }
                    }
                    if (!flag) {
                        webView.imageResources.add(imgInfo);
                    }
                }
            }
        }
        if (tableValue.length() > 0) {
            String[] tableItem = tableValue.split(":g:s:");
            int itemMaxLength = tableItem.length / 4;
            String tablePath = null;
            for (int count = 0; count < itemMaxLength; count++) {
                ContentItem imgInfo = new ContentItem();
                imgInfo.tagType = 2;
                imgInfo.anchorNodeId = tableItem[(count * 4) + 0];
                imgInfo.focusNodeId = tableItem[(count * 4) + 0];
                imgInfo.tableCaption = tableItem[(count * 4) + 1];
                imgInfo.tableHtml = tableItem[(count * 4) + 2];
                imgInfo.htmlHead = tableItem[(count * 4) + 3];
                imgInfo.documentId = oid;
                imgInfo.focusOffset = 0;
                imgInfo.anchorOffset = 0;
                int lastIndex = webView.currentOutputPath.lastIndexOf("/");
                tablePath = webView.currentOutputPath.substring(0, lastIndex);
                imgInfo.tableUrl = tablePath + "/table.html";
                webView.set_current_now_settings_value(imgInfo);
                boolean flag;
                flag = false;
                for (int i = 0; i < webView.tableResources.size(); i += 1) {
                    if (((ContentItem) (webView.tableResources.get(i))).getKey().equals
                            (imgInfo.getKey())) {
                        flag = true;
                        break;
                    }
                }
                if (!flag) {
                    webView.tableResources.add(imgInfo);
                }
            }
        }
        // Sent after both halves are processed, even when both strings were empty, so the handler
        // hears that the scan finished.
        webView.uiHandler.sendEmptyMessage(400);
    }

    public void ret_mathjax_load_finished(int totalPages) {
        webView.onMathjaxLoaded(totalPages);
    }

    public void ret_mathml_check_class(int extra) {
        // Only an extra of exactly 1 selects 316. Any other value falls back to 317, the same
        // message that ret_mathml_class_conversion_completed sends.
        if (extra == 1) {
            webView.uiHandler.sendEmptyMessage(316);
        } else {
            webView.uiHandler.sendEmptyMessage(317);
        }
    }

    public void ret_mathml_class_conversion_completed() {
        webView.uiHandler.sendEmptyMessage(317);
    }

    public void ret_mathml_conversion_completed(int flag) {
        webView.onConversionCompleted(flag);
    }

    public void ret_mathml_request_save_file(int id, String text, int startOffset, int endOffset) {
        webView.requestImageSave(id, text, startOffset, endOffset);
    }

    public void ret_mathml_reuse_image() {
        webView.broadcastMathmlChanged();
    }

    public void ret_svg_text_completed() {
        webView.uiHandler.sendEmptyMessage(150);
    }
}
