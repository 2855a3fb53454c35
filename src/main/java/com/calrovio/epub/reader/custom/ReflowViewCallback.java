/*
 * Contract between a reflowable reader screen and the web views that show its pages. Implementers
 * answer navigation and state queries, and react to page, link and script events from a WebView.
 * They also open books and pages, save bookmarks and notes, run searches, and apply display
 * settings such as fullscreen, night mode, font size and line spacing. Reflow views and plain web
 * views are attached to and detached from the screen through this contract.
 */
package com.calrovio.epub.reader.custom;

import android.webkit.WebView;

import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.entity.EntityViewOption;

public interface ReflowViewCallback {
    boolean hasNextPage();

    void showNextPage();

    boolean hasPrevPage();

    void showPrevPage();

    void hideMenu();

    void reloadPage();

    void showMenu();

    boolean isLoading();

    void clearHighlight();

    boolean isSearching();

    void onResumeReader();

    void onDestroyReader();

    void applyChapter(int chapthrIndex, String baseRef, boolean isSearch);

    void bindWebView(WebView webView);

    void onLinkClicked(WebView webView, String url);

    void onPageProgress(WebView webView, String text, int realPage);

    void onScriptResult(WebView webView, String rawText, String normalizedText);

    /**
     * viewingMode and pageIndex choose how and where the book opens; their allowed values are left
     * to the implementer.
     */
    void openBook(EntityBookInfo bookInfo, int viewingMode,
                         int pageIndex);

    void showPage(EntityViewOption optionInfo,
                         int realPage);

    void saveBookmark(String url, String script, int realPage);

    void saveNote(String script, String baseUrl, String noteContent);

    boolean dispatchSearch(int pageIndex, final int MENU_FLAG, final int MULTI_SELECTION,
                           final String QUERY);

    boolean isVertical();

    void attachReflowView(ReflowWebView reflowWebView);

    void detachReflowView(ReflowWebView reflowWebView);

    void refreshReflowView(ReflowWebView reflowWebView);

    boolean isReflowReady(ReflowWebView reflowWebView);

    void detachWebView(WebView webView);

    boolean setFullscreen(boolean isFullScreen);

    boolean toggleNightMode(boolean isNightMode);

    void openLink(final String url);

    boolean isEpubUrl(String url);

    int getCurrentViewingMode();

    int get_page_positon_first_or_last();

    String resolveUrl(String baseUrl);

    void setFontSize(int fontSize);

    void setLineSpacing(int spacing);
}
