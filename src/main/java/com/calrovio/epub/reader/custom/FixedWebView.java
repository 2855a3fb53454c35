/*
 * Shows one fixed-layout book page at a time: it loads a book's spine, builds each page's HTML
 * through a native call and shows it in the embedded webView, with a media manager layered on top.
 * Both constructors cast their Context to JsBridgeCallback, and initWebView wires the clients, the
 * script bridge, touch listeners, a spine loader and the media manager. loadBook must run before
 * openSpineItem, which reads opfDir and href from the loaded spine and calls loadFixedPage; that
 * method records baseDir and currentFile, reloads the entry list hasResource searches, picks a
 * cached mm_ copy when one exists and gives the native result to the web view. Script events come
 * in through FixedJavaScriptInterface, and the on* methods pass them unchanged to the host.
 */
package com.calrovio.epub.reader.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.config.PathConfig;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.database.BookInfoDao;
import com.calrovio.epub.reader.database.LoginScopedBookInfoDao;
import com.calrovio.epub.reader.database.EncryptionDao;
import com.calrovio.epub.reader.database.SpineDao;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.entity.FileEntry;
import com.calrovio.epub.reader.entity.LabelPath;
import com.calrovio.epub.reader.entity.SpineItem;
import com.calrovio.epub.reader.entity.TouchTracker;
import com.calrovio.epub.reader.main.WebViewFixedMain;
import com.calrovio.epub.reader.media.FixedMediaManager;
import com.calrovio.epub.reader.util.DeviceUtil;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.MimeTypeUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.File;
import java.util.ArrayList;

public class FixedWebView extends WebViewFixedMain implements View.OnLongClickListener, View.OnTouchListener,
        JsBridgeCallback {
    /**
     * Set from the Context in both constructors; every forwarding on* method calls it, so a
     * Context that does not implement JsBridgeCallback fails with ClassCastException at
     * construction.
     */
    private JsBridgeCallback host = null;
    private FixedWebChromeClient chromeClient = null;

    public EntityBookInfo bookInfo = new EntityBookInfo();
    public int pageIndex = 0;
    public boolean pageLoaded = true;
    public boolean showingBlank = false;
    /**
     * Holds SpineItem objects in spine order; loadBook refills it, openSpineItem indexes it and
     * getSpineOpfDir reads entry 0.
     */
    public ArrayList spineItems = new ArrayList();
    private SpineDao spineLoader = null;

    public FixedMediaManager mediaController = null;
    public String NEW_VIEWPORT_META = "";
    public String fixed_opf_dir = "";
    public String scale_value = "1f";
    TouchTracker touchTracker = new TouchTracker();
    public boolean initialized = false;
    public boolean hasMath = false;

    private String currentPath = "";
    /**
     * FileEntry records reloaded on each loadFixedPage and searched by path in hasResource.
     */
    private ArrayList resourceEntries = new ArrayList();
    ArrayList<String> pendingItems = new ArrayList<String>();
    /**
     * Stays null until FixedJavaScriptInterface records the first image replacement; loadFixedPage
     * does not reset it.
     */
    ArrayList<LabelPath> fallbackImages = null;
    /**
     * baseDir and currentFile are set by loadFixedPage and read by the script bridge to resolve
     * image sources relative to the page.
     */
    public String baseDir = "";
    public String currentFile = "";

    /**
     * Receives the numbered messages the script bridge posts; as a field initializer it exists
     * before initWebView registers the bridge.
     */
    public final Handler handler = new FixedWebViewHandler(this);

    static {
        // The jni methods below need this native library; if it cannot be loaded, the class fails
        // to initialize with UnsatisfiedLinkError.
        System.loadLibrary("gitdenepubdrm");
    }

    public FixedWebView(Context context) {
        super(context);
        host = (JsBridgeCallback) context;
        initWebView();
    }

    public FixedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        host = (JsBridgeCallback) context;
        initWebView();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public boolean onLongClick(View v) {
        return true;
    }

    /**
     * Returns false so the web view still handles every touch itself. Only these three exact
     * action codes are tracked; other codes, such as ACTION_CANCEL, change nothing.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Both the coordinate and the view scale go through pxToDp before dividing, so the tracked
        // point does not depend on density or zoom.
        float x = DeviceUtil.pxToDp(event.getX(), this.context)
                / DeviceUtil.pxToDp(this.getScale(), this.context);
        float y = DeviceUtil.pxToDp(event.getY(), this.context)
                / DeviceUtil.pxToDp(this.getScale(), this.context);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchTracker.reset(x, y, 0);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // The click is counted before onClick runs, so the tracker already includes this tap
            // when the script's double-click call resets the count.
            touchTracker.registerClick();
            this.onClick(x, y);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            touchTracker.onTouchMove(x, y);
        }

        return false;
    }

    /**
     * Has an empty body, so a tap affects only the touch tracker.
     */
    private void onClick(float clickX, float clickY) {
    }

    private void initWebView() {
        chromeClient = new FixedWebChromeClient(this);
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(new ReaderWebViewClient(this));
        // Page scripts call back through the object name "CALROVIO_Android", so they depend on that
        // exact name.
        webView.addJavascriptInterface(
                new FixedJavaScriptInterface(this), "CALROVIO_Android");
        webView.setOnLongClickListener(this);
        webView.setOnTouchListener(this);

        // The constant selector always builds the login-scoped loader.
        switch (1) {
            case 1:
                spineLoader = new LoginScopedBookInfoDao(context);
                break;
            case 2:
                spineLoader = new BookInfoDao(context);
                break;
        }

        // Built last, from the web view whose clients and bridge are now in place.
        mediaController = new FixedMediaManager(context, webView);
    }

    final void renderPage(String xhtmlText) {
        // Passes the view's current size, the scale string and the book's key, IV and check
        // values, so the view should be laid out before this runs; audio starts right after.
        mediaController.addLayers(xhtmlText, getWidth(),getHeight(), scale_value, fixed_opf_dir,
                bookInfo.epubKey, bookInfo.epubIv, bookInfo.epubChk);
        updateMedia();
    }

    final void saveHtml(String htmlText) {
        File pathRef = new File(this.getMathMLCachePath(currentPath));
        // Writes to the same cache path loadFixedPage checks, so the next load of this page uses
        // the mm_ copy.
        FileUtil.writeEncryptedFile(pathRef.getParent(), pathRef.getName(), htmlText.getBytes(),
                bookInfo.epubKey, bookInfo.epubIv, bookInfo.epubChk);
    }

    @Override
    public void onRangeEvent(int a, int b, int c) {
        host.onRangeEvent(a, b, c);
    }

    @Override
    public void onTextEvent(int a, String b) {
        host.onTextEvent(a, b);
    }

    @Override
    public void onTextPairEvent(int a, String b, String c) {
        host.onTextPairEvent(a, b, c);
    }

    /**
     * Unlike the other events, this one is not passed to the host.
     */
    @Override
    public void onFlaggedEvent(int a, String b, boolean c) {
    }

    public void loadBook(EntityBookInfo source) {
        // A copy is kept, while the spine is read from the source object; clearing first keeps a
        // previous book's items from remaining.
        bookInfo = ReaderUtil.copyBookInfo(source);
        spineItems.clear();
        spineLoader.loadSpineList(spineItems, source);
    }

    @Override
    public void onUrlEvent(String a) {
        host.onUrlEvent(a);
    }

    public void pauseMedia() {
        mediaController.stopAudio();
    }

    @Override
    public void onUrlPairEvent(String a, String b) {
        host.onUrlPairEvent(a, b);
    }

    /**
     * index must be within spineItems or get throws IndexOutOfBoundsException. The old page's
     * media layers are removed and the view hidden before the new page loads.
     */
    public void openSpineItem(int index) {
        showingBlank = false;
        String fixedBase = ((SpineItem) spineItems.get(index)).opfDir;
        String flagPath = ((SpineItem) spineItems.get(index)).href;
        mediaController.removeLayers();
        webView.hide();
        this.loadFixedPage(fixedBase, flagPath);
    }

    @Override
    public void onPageEvent(int pageNo) {
        host.onPageEvent(pageNo);
    }

    @Override
    public void onRangeUpdate(int x, int y, int dir) {
        host.onRangeUpdate(x, y, dir);
    }

    @Override
    public void onFinish() {
        host.onFinish();
    }

    @Override
    public void onTextUpdate(int score, String token) {
        host.onTextUpdate(score, token);
    }

    @Override
    public void onTextPairUpdate(int a, String b, String c) {
        host.onTextPairUpdate(a, b, c);
    }

    @Override
    public void onTextChange(int arg0, String arg1) {
        host.onTextChange(arg0, arg1);
    }

    @Override
    public String lookupValue(String key) {
        return host.lookupValue(key);
    }

    /**
     * Clears the per-page flags before the next page loads: the view holds a book page again, the
     * page counts as not loaded until message 101 arrives, and links may be followed again.
     */
    public void resetState() {
        contentsKind = 1;
        pageLoaded = false;
        initialized = false;
    }

    public void showBlank() {
        // Clears pageLoaded and shows an empty document in place of a page.
        showingBlank = true;
        mediaController.removeLayers();
        webView.hide();
        pageLoaded = false;
        webView.loadData("", "text/html", "utf-8");
    }

    public void loadFixedPage(String fixedSource, String fileSource) {
        this.baseDir = fixedSource;
        this.currentFile = fileSource;
        // Resets per-page lists; the encryption entries are reloaded for the current bookInfo, so
        // loadBook must have run first.
        pendingItems.clear();
        EncryptionDao encDao = new EncryptionDao(context);
        resourceEntries.clear();
        encDao.loadEncryptions(resourceEntries, bookInfo);
        currentPath = new StringBuilder(String.valueOf(fixedSource))
                .append("/").append(fileSource).toString();
        String flagPath;
        // Use the MathML-processed copy ("mm_" prefix) when a cached one exists
        if (FileUtil.fileExists(this.getMathMLCachePath(currentPath))) {
            // Builds the cached name beside the original: "OPS/p1.xhtml" becomes
            // "OPS/mm_p1.xhtml", and "p1.xhtml", whose getParent is null, becomes "mm_p1.xhtml".
            File pageFile = new File(fileSource);
            if (pageFile.getParent() == null) {
                flagPath = "mm_" + pageFile.getName();
            } else {
                flagPath = new StringBuilder(String.valueOf(pageFile.getParent()))
                        .append("/mm_").append(pageFile.getName()).toString();
            }
        } else {
            flagPath = fileSource;
        }

        String pageRef = ReaderUtil.fileUriWithSuffix(fixedSource, flagPath);
        Point pointRef = DeviceUtil.getScreenSize(context);
        int viewportMode = AppPrefs.getPageConfig(context);
        int screenRotation = DeviceUtil.getOrientation(context);
        // The native call gets the page URL, the book's key values, the dual-page mode, the screen
        // size, the viewport setting, the rotation and the three font URLs, with fadeFlag 0 and an
        // empty extra option; a null result means the page could not be built.
        byte[] renderData = jniLoadDataFixedLayout(pageRef, fixedSource, flagPath, 0,
                bookInfo.epubKey, bookInfo.epubIv, bookInfo.epubChk, bookInfo.dualPageMode,
                pointRef.x, pointRef.y, bookInfo.title,
                viewportMode, screenRotation, PathConfig.koFontUrl,
                PathConfig.jaFontUrl, PathConfig.enFontUrl, "");
        // Stays -1 only when the native call returned null, and that value selects the alert
        // below.
        int hasMathTag = -1;
        if (null != renderData) {
            String htmlResult = new String(renderData);
            String refMineType = MimeTypeUtil.getDocumentMimeType(pageRef);
            webView.loadDataWithBaseURL(pageRef, htmlResult, refMineType, "utf-8",
                    null);
            // Lower-casing lets "<MATH" and "<SVG" match too; hasSvgText is set for every page
            // that loads.
            String htmlTemp = htmlResult.toLowerCase();

            if (htmlTemp.indexOf("<math") > 0) {
                hasMathTag = 1;
            } else {
                hasMathTag = 0;
            }

            if (htmlTemp.indexOf("<svg") >= 0) {
                hasSvgText = true;
            } else {
                hasSvgText = false;
            }
        }

        // On failure, shows a non-cancelable alert with the DRM-not-supported message. pageLoaded
        // and hasMath keep their previous values.
        if (hasMathTag == -1) {
            String errorMsg = context.getString(R.string.book_list_msg_not_support_drm);
            new AlertDialog.Builder(context)
                    .setTitle(R.string.alert_title_info)
                    .setMessage(errorMsg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.alert_confirm,
                            new FixedWebViewDialogListener(this)).show();
        } else {
            if (1 == hasMathTag) {
                hasMath = true;
            } else {
                hasMath = false;
            }

            // pageLoaded is cleared for every page that loads, whatever it contains.
            pageLoaded = false;
            this.contentsKind = 1;
        }
    }

    /**
     * Rebuilds the path under epubDir and does a linear search of the entries loaded by the last
     * loadFixedPage. It returns false before any page has loaded. The replace call stops epubDir
     * from appearing twice. For example, "OPS/a.png" becomes epubDir + "/OPS/a.png".
     */
    public boolean hasResource(String fileUrl) {
        boolean valid = false;
        String filePath;
        String hasName = FileUtil.getRelativePath(context, fileUrl, bookInfo.epubDir);
        hasName = hasName.replace(this.bookInfo.epubDir + "/", "");
        filePath = this.bookInfo.epubDir + "/" + hasName;

        // An exact, case-sensitive match on the full path is needed; the loop stops at the first
        // hit.
        for (int i = 0; i < resourceEntries.size(); i++) {
            if (filePath.equals(((FileEntry) resourceEntries.get(i)).path)) {
                valid = true;
                break;
            }
        }

        return valid;
    }

    @Override
    public void onRangeChange(int x, int y, int dir) {
        host.onRangeChange(x, y, dir);
    }

    @Override
    public void onRangeReset(int x, int y, int dir) {
        host.onRangeReset(x, y, dir);
    }

    @Override
    public void onTextReset(int score, String elementId) {
        host.onTextReset(score, elementId);
    }

    public void updateMedia() {
        mediaController.startAudio();
    }

    public String getSpineOpfDir() {
        // Returns "" for an empty spine, otherwise the opfDir of the first item.
        return spineItems.size() == 0 ? "" : ((SpineItem) spineItems
                .get(0)).opfDir;
    }

    public int getSpineSize() {
        return spineItems.size();
    }

    /**
     * These calls have no Java body and run in the native library loaded in the static block.
     */
    public native int jniCheckImgTagsSrcAttr(Object htmlDoc);

    public native int jniGetHtml(Object htmlDoc);

    public native int jniSVGText(Object htmlDoc);

    public native int jniCalrovioProcessMathML(Object htmlDoc);

    public native int jniCalrovioFixedMediaRectsInfo(Object htmlDoc);

    public native int jniReplaceImgTagSrcAttr(Object htmlDoc, String fallbackSrc, String pngSrc);

    public native int jniCheckInputTypeValidation(Object htmlDoc);

    public native byte[] jniLoadDataFixedLayout(String baseUrl, String fixedBaseDir, String filePath,
                                                int fadeFlag, String epub_key, String epub_iv, String epub_chk, int dualPageMode,
                                                int screenWidth, int screenHeight, String title, int viewportMode, int screenRotation,
                                                String koreanFontUrl, String japaneseFontUrl, String englishFontUrl, String extraOption);
}
