/*
 * Controls how the footnote WebView loads pages. It reports a finished page to the footnote view
 * through that view's message handler. It replaces a failed page with a short notice and shows an
 * error dialog. It answers resource requests: the generated stylesheet gets CSS from
 * jniLoadCssReflow, built from the book's font and layout settings and the device's orientation,
 * size and background, and other requests go through DRM handling unless drmVersion is "-1". Link
 * clicks go to an external viewer for web links and to in-book navigation for file links.
 */
package com.calrovio.epub.reader.main;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.config.Counters;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.util.DeviceUtil;
import com.calrovio.epub.reader.util.DialogUtil;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

final class FootnoteWebViewClient extends WebViewClient {

        final WebviewFootnoteMain footnoteView;

        FootnoteWebViewClient(WebviewFootnoteMain footnoteView) {
            this.footnoteView = footnoteView;
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {

            super.onPageFinished(view, url);

            // The finish is passed through messageHandler as message 1000, so the page listener is
            // told from the handler's looper and not from inside this callback.
            footnoteView.messageHandler.sendEmptyMessage(1000);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            String errorMessage = footnoteView.context.getString(R.string.epub_file_not_found);

            // The failed page is replaced with inline HTML that has a null base url, and the
            // dialog shows the error code after a fixed prefix.
            footnoteView.webView.loadDataWithBaseURL(null, "Sample epub reader." + "<br>" + errorMessage, "text/html", "utf-8", null);
            DialogUtil.showErrorDialog(footnoteView.context,
                    "11291413:" + errorCode + "/" + errorMessage);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            WebResourceResponse resource = null;

            // the counter makes each generated stylesheet url unique
            String userStyleUrl = "calrovioDefault" + "__" + Counters.readTimeout + "__" + "calrovioDefault" + ".css";

            // Only the stylesheet url that carries the counter's current value matches. For
            // example, with the counter at 3 a request ending in
            // calrovioDefault__3__calrovioDefault.css is answered here, and after the increment
            // below only __4__ matches.
            if (url.endsWith(userStyleUrl)) {

                int orientation = DeviceUtil.getOrientation(footnoteView.context);
                double screenDiagonal = DeviceUtil.getScreenDiagonalInches(footnoteView.context);
                int bookBackground = AppPrefs.getBookBackground(footnoteView.context);
                String bookBgColor = ReaderUtil.getFontFace(footnoteView.bookInfo.fontName);

                String cssText = footnoteView.jniLoadCssReflow(footnoteView.bookInfo.fontSize,
                        bookBgColor, footnoteView.bookInfo.fontName, footnoteView.bookInfo.lineHeight, footnoteView.bookInfo.textAlign, footnoteView.bookInfo.pageMargin, 0, 4,
                        orientation, screenDiagonal, bookBackground, footnoteView.htmlUnitWidth, footnoteView.htmlUnitHeight, ReaderUtil.fileUriWithSuffix("ko", footnoteView.bookInfo.fontName), ReaderUtil.fileUriWithSuffix("ja", footnoteView.bookInfo.fontName), ReaderUtil.fileUriWithSuffix("en", footnoteView.bookInfo.fontName));
                byte[] byteArray = null;
                try {
                    byteArray = cssText.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                }

                // The counter is advanced only after the CSS is built, so the url just served no
                // longer matches and the next stylesheet request must carry the new value.
                Counters.readTimeout++;

                resource = new WebResourceResponse("text/css", "UTF-8", new ByteArrayInputStream(byteArray));

            } else if (footnoteView.bookInfo.drmVersion.equals("-1")) {

                // A drmVersion of "-1" skips DRM handling entirely and loads the url the default
                // way.
                resource = super.shouldInterceptRequest(view, url);
            } else {

                String localUrl = url;

                // Any file type other than 2 loads normally. For type 2, DrmUtil builds the
                // response from the language, book id, drmKey and drmVersion, and a null result
                // also falls back to normal loading.
                int fileType = DrmUtil.getDrmFileType(footnoteView.bookInfo.bookId, localUrl, footnoteView.bookInfo.drmVersion);

                if (fileType == 2) {

                    resource = DrmUtil.buildResourceResponse(footnoteView.context, localUrl, footnoteView.language, footnoteView.bookInfo.bookId, footnoteView.bookInfo.drmKey, footnoteView.bookInfo.drmVersion);

                    if (resource == null) {
                        resource = super.shouldInterceptRequest(view, url);
                    }
                } else {
                    resource = super.shouldInterceptRequest(view, url);
                }
            }

            return resource;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Returning true tells the WebView that the url was handled here and that it should
            // not load it itself.
            boolean override = true;

            if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) {

                Uri imageUri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, imageUri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an
                // Activity.
                footnoteView.appContext.startActivity(intent);

            } else if (url.toLowerCase().startsWith("file://")) {
                // linkUrl must be set first, because moveToLink takes no argument.
                footnoteView.pageListener.linkUrl = url;
                footnoteView.pageListener.moveToLink();

            } else {
                // Any other scheme keeps WebViewClient's default decision.
                override = super.shouldOverrideUrlLoading(view, url);
            }

            return override;
        }
    }
