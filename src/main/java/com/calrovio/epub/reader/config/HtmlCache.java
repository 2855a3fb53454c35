/*
 * Returns the page text from FileUtil.readAboutHtml, or an empty string when that text lacks a
 * literal "<head>" tag.
 */
package com.calrovio.epub.reader.config;

import android.content.Context;

import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.util.FileUtil;

public class HtmlCache {

    public static String loadHeadHtml(Context context, String fontPath, String theme, EntityBookInfo info, int fontSize) {
        String html = FileUtil.readAboutHtml(context);

        // The match is exact and case-sensitive, so "<HEAD>" also yields "".
        if (html.indexOf("<head>") == -1) {
            return "";
        }

        return html;
    }

}
