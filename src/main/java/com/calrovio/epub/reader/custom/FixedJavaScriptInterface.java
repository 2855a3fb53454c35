/*
 * Receives calls from scripts running in the fixed-layout page and turns each one into work on the
 * owning FixedWebView. Most calls either post a numbered message to the owner's handler, some
 * after 30 ms with the string argument as msg.obj, or parse numeric strings and pass them to one
 * of the owner's on* methods, which FixedWebView relays to its host. The image fallback call
 * resolves each listed src against the current page's folder and collects replacements in the
 * owner's fallbackImages list before posting message 400. The owner reference is the only field,
 * so all state lives on the FixedWebView.
 */
package com.calrovio.epub.reader.custom;

import android.graphics.Point;
import android.os.Message;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.entity.LabelPath;
import com.calrovio.epub.reader.util.DialogUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * 고정레이아웃 뷰어안의 웹뷰에 JavaScript 인스턴스 인터페이스를 부여한다
 * 자바스크립트로부터의 응답을 처리한다.
 */
// JavaScript 인스턴스 인터페이스
public class FixedJavaScriptInterface implements JavascriptInterfaceCallback {
    /**
     * Page scripts call these methods through the "CALROVIO_Android" object. Numeric string
     * arguments go through Integer.parseInt, which throws NumberFormatException on non-numeric
     * text.
     */
    final FixedWebView owner;

    /**
     * The owner must already have its handler and touchTracker, which FixedWebView creates as
     * field initializers before initWebView registers this object.
     */
    public FixedJavaScriptInterface(FixedWebView owner) {
        this.owner = owner;
    }

    public void ret_html(String vHtml) {
        // The owner encrypts the HTML and writes it to the MathML cache path of the current page.
        owner.saveHtml(vHtml);
    }

    public void ret_actionOnClick(String href, String type) {
        Message msg = owner.handler.obtainMessage(301);
        msg.obj = href;
        // The clicked href rides along as msg.obj, and the type argument is not used.
        owner.handler.sendMessageDelayed(msg, 30);
    }

    public void ret_actionOnDoubleClick(String href, String type, String data) {
        // Schedules the click count to reset after 500 ms, whatever the type; only a non-empty
        // type is passed on to the host.
        owner.touchTracker.postClickCountReset(500);
        if (!type.equals("")) {
            owner.onUrlPairEvent(href, type);
        }
    }

    public void ret_image_src_attr_for_fallback(String imgSrcs) {
        String filepath01 = "";
        // Sources come as one semicolon-separated string, so "a.png;;b.png" gives "a.png", "" and
        // "b.png"; the empty piece is skipped below.
        String[] vSplitArray = imgSrcs.split(";");
        Point vDrawRangeRect01 = null;
        LabelPath vFallbackImgInfo01 = null;
        for (int i = 0; i < vSplitArray.length; i++) {
            if (vSplitArray[i].length() == 0)
                continue;

            // Each src is resolved against the folder of the page now shown, built from the
            // owner's baseDir and currentFile as loadFixedPage set them.
            File f01 = new File(owner.baseDir + "/" + owner.currentFile);
            filepath01 = ReaderUtil.resolveRelativePath(
                    vSplitArray[i], f01.getParent());
            vDrawRangeRect01 = ReaderUtil.readImageSize(filepath01);
            // A size below 1 on both axes means the image could not be measured, so the host is
            // asked for a replacement path for it.
            if (vDrawRangeRect01.x < 1 && vDrawRangeRect01.y < 1) {
                filepath01 = owner.lookupValue(filepath01);
                // An empty answer from the host means there is no replacement, and nothing is
                // recorded for that src.
                if (filepath01.length() > 0) {
                    vFallbackImgInfo01 = new LabelPath();
                    vFallbackImgInfo01.label = vSplitArray[i];
                    vFallbackImgInfo01.path = filepath01;
                    // The list is created on first use and is not cleared here, so entries from
                    // earlier calls remain.
                    if (null == owner.fallbackImages) {
                        owner.fallbackImages = new ArrayList();
                    }
                    owner.fallbackImages.add(vFallbackImgInfo01);
                    vFallbackImgInfo01 = null;
                }
            }
        }

        // The check covers the whole shared list, so entries added by earlier calls also cause
        // message 400, even when this call added none.
        if (null != owner.fallbackImages) {
            int vCount01 = owner.fallbackImages.size();
            if (vCount01 > 0) {
                owner.handler.sendEmptyMessage(400);
            }

        }
    }

    public void ret_svg_text_completed() {
        owner.handler.sendEmptyMessage(100);
    }

    public void ret_fixedMediaRects_info(String info) {
        Message msg = owner.handler.obtainMessage(101);
        msg.obj = info;
        owner.handler.sendMessageDelayed(msg, 30);
    }

    public void ret_mathml_check_class(int resultValue) {
        // Only 1 leads to message 316; any other value goes straight to 317, the same message the
        // conversion-completed call sends.
        if (resultValue == 1) {
            owner.handler.sendEmptyMessage(316);
        } else {
            owner.handler.sendEmptyMessage(317);
        }
    }

    public void ret_mathml_class_conversion_completed() {
        owner.handler.sendEmptyMessage(317);
    }

    public void ret_invalid_input_tag_value(int returnValue, String info) {
        // Codes 0, 1 and 2 pick the phone, URL and email retry texts, and the offending value is
        // added below in parentheses; any other code shows nothing.
        if (returnValue == 0) {
            DialogUtil.showShortToastText(owner.context, owner.context
                    .getString(R.string.invalid_tel_retry) + "\n(" + info + ")");
        } else if (returnValue == 1) {
            DialogUtil.showShortToastText(owner.context, owner.context
                    .getString(R.string.invalid_url_retry) + "\n(" + info + ")");
        } else if (returnValue == 2) {
            DialogUtil.showShortToastText(owner.context, owner.context
                    .getString(R.string.invalid_email_retry) + "\n(" + info + ")");
        }
    }

    public void ret_mathjax_finished(int finished) {
        // The finished argument is ignored; message 310 is posted after 30 ms in every case.
        Message msg = owner.handler.obtainMessage(310);
        owner.handler.sendMessageDelayed(msg, 30);
    }

    public void ret_getElementId(String mouseeventInfo, String id) {
        owner.onTextReset(Integer.parseInt(mouseeventInfo), id);
    }

    public void ret_mouseeventStamp(String mouseeventInfo, String id) {
        owner.onTextEvent(Integer.parseInt(mouseeventInfo), id);
    }

    public void ret_mouseeventPageCurl(String mouseeventInfo, String id) {
        owner.onTextUpdate(Integer.parseInt(mouseeventInfo), id);
    }

    public void ret_mouseeventToggleable(String state, String attrs) {
        owner.onTextChange(Integer.parseInt(state), attrs);
    }

    public void ret_mouseeventDownCapture(String mouseeventInfo, String mousePosX,
                                          String mousePosY) {
        owner.onRangeEvent(Integer.parseInt(mouseeventInfo),
                Integer.parseInt(mousePosX), Integer.parseInt(mousePosY));
    }

    public void ret_mouseeventDownBubble(String mouseeventInfo, String mousePosX,
                                         String mousePosY) {
        owner.onRangeUpdate(Integer.parseInt(mouseeventInfo),
                Integer.parseInt(mousePosX), Integer.parseInt(mousePosY));
    }

    public void ret_mouseeventMove(String mouseeventInfo, String mousePosX, String mousePosY) {
        owner.onRangeChange(Integer.parseInt(mouseeventInfo),
                Integer.parseInt(mousePosX), Integer.parseInt(mousePosY));
    }

    public void ret_mouseeventUp(String mouseeventInfo, String mousePosX, String mousePosY) {
        owner.onRangeReset(Integer.parseInt(mouseeventInfo),
                Integer.parseInt(mousePosX), Integer.parseInt(mousePosY));
    }

    public void ret_debug1(String hybrid_book_info, String base_dir, String fixed_opf_dir) {
        owner.onTextPairEvent(Integer.parseInt(hybrid_book_info),
                base_dir, fixed_opf_dir);
    }

    public void ret_debug2(String hybrid_book_info, String base_dir, String fixed_opf_dir) {
        owner.onTextPairUpdate(Integer
                .parseInt(hybrid_book_info), base_dir, fixed_opf_dir);
    }
}
