/*
 * Runs background pagination of a book, one spine item (chapter) at a time, inside a WebView.
 * startPagination loads the spine list through pageLoader and builds a queue of partially
 * paginated spines. loadCurrentChapter then loads each chapter's element lists and renders its
 * HTML from the native jniLoadDataReflow. Page scripts report back through
 * PageJavaScriptInterface, and the results are posted as numbered messages on uiHandler.
 * advanceChapter steps through the spine, then works through the queue (startNextPagination,
 * beginPagination, handleMathmlElements, removeFirstPending), and the run ends with
 * finishPagination or abortPagination. Between steps the code checks isActive, so clearing it
 * stops the run at the next check through stopLoadingPage. In mode 2, converted MathML HTML and
 * rendered formula images are written to encrypted files.
 */
package com.calrovio.epub.reader.custom;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Base64;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.config.PathConfig;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.database.EncryptionDao;
import com.calrovio.epub.reader.database.ReadingPageDao;
import com.calrovio.epub.reader.database.ReadingProgressDao;
import com.calrovio.epub.reader.database.ReflowPageLoader;
import com.calrovio.epub.reader.database.TagStore;
import com.calrovio.epub.reader.entity.AnnotationEntity;
import com.calrovio.epub.reader.entity.ContentItem;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.entity.FileEntry;
import com.calrovio.epub.reader.entity.HighlightInfo;
import com.calrovio.epub.reader.entity.ReaderHolder;
import com.calrovio.epub.reader.entity.SpineItem;
import com.calrovio.epub.reader.entity.TocItem;
import com.calrovio.epub.reader.main.WebViewMain;
import com.calrovio.epub.reader.util.DeviceUtil;
import com.calrovio.epub.reader.util.DialogUtil;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.MimeTypeUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * 静默分页处理 控制器.
 */
public class PageWebView extends WebViewMain {

    /** 书籍信息 */
    EntityBookInfo bookInfo;
    /** 静默分页处理 进度通知 */
    public Handler pageHandler;

    // Pagination helpers
    ReadingProgressDao pageLoader;
    /**
     * Created lazily by the first startPagination or beginPagination call and kept for later runs.
     */
    TagStore mathmlHelper;
    /**
     * Spine entries of the current run, indexed by currentSpineIndex; getSpineOpfDir and
     * set_current_now_settings_value read the current entry from here.
     */
    ArrayList<SpineItem> spineItems;
    /** 书籍图片信息 */
    ArrayList<TocItem> imageElements;
    /** svg1.1信息 */
    ArrayList<AnnotationEntity> svgElements;
    /** 表格信息s */
    ArrayList<AnnotationEntity> tableElements;
    /** 书籍图片信息 */
    ArrayList<ContentItem> imageResources;
    /** 书籍表格信息 */
    ArrayList<ContentItem> tableResources;
    /**
     * Copied from startPagination's segmentCount; remainingPages is derived from it.
     */
    private int startPage;
    private int remainingPages;
    int currentSpineIndex; // 当前处理的章节Index
    private int spineCount; // 章节数量
    /**
     * These three counts are refreshed from the list sizes each time loadCurrentChapter loads a
     * chapter.
     */
    int imageElementCount;
    int svgElementCount;
    int tableElementCount;
    /**
     * False while a run is in progress. requestImageSave ignores requests while this is true, and
     * every stop, finish or abort path sets it back to true.
     */
    public boolean isIdle;
    /** 处理是否已开始 */
    public boolean isActive;
    /** 分页过程中 跳转文章的处理 */
    public boolean isQueuePending;
    /** 没有被跳转处理排除的章节 */
    private ArrayList pendingSpineItems;
    /** 没有被跳转处理排除的目次 */
    private ArrayList pendingSegments;
    /** 没有被跳转处理排除的章节总数 */
    private int pendingSpineCount;
    /** 没有被跳转处理排除的目次总数 */
    private int pendingSegmentCount;
    /** 没有被跳转处理排除的章节Index */
    private int pendingSpineIndex;
    /** 跳转引起的待处理章节的afile */
    String queuedOpfDir;
    /** 跳转引起的待处理章节的href */
    String queuedHref;
    /** 跳转引起的待处理章节的Index */
    int queuedSpineIndex;
    /** 数学公式分页提示是否已显示 */
    private boolean mathmlNotified;
    /** 本次分页解析的数学公式 是否已创建 stick标识*/
    public boolean needsMathmlSave;
    /** 分页处理的等待队列 */
    private ArrayList paginationQueue;
    /** 分页处理的跳转章节情况用的缓存 */
    private ArrayList spineQueue;
    /**
     * Only initialised to false here; no method shown reads or changes it.
     */
    public boolean mathmlPending;
    /** 静默分页处理模式 2:数学公式处理 */
    int paginationMode;
    /** 当前转换的html文件的路径 */
    public String currentFilePath;
    /** 本次分页处理排版方式 */
    public int layoutMode;
    /** 由于需要分页解析数学公式 转换好的html文件 的路径 */
    String currentOutputPath;

    /** 默认的iamge的宽 */
    private final int defaultImageWidth;
    /** 默认的iamge的高 */
    private final int defaultImageHeight;
    /**
     * Emptied at the start of each loadChapter.
     */
    ArrayList<String> loadedChunks;
    /**
     * totalPages comes from onMathjaxLoaded; currentPage is reset there and incremented by each
     * broadcastMathmlChanged, and both go out in the broadcast extras.
     */
    private int totalPages;
    private int currentPage; // 当前分页页面序号
    /**
     * Receives the numbered messages posted by this class and by the script bridge.
     */
    public final Handler uiHandler;
    /** The book's encryption entries (EncryptionDao), read once per run. */
    private ArrayList<FileEntry> encryptionEntries = null;

    static {
        // Every jni* method below is native, so this library must load when the class loads; if it
        // cannot be found, class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("gitdenepubdrm");
    }

    /** 构造函数 */
    public PageWebView(Context context) {
        // Both constructors set the same initial state field by field, so a change to one must be
        // copied to the other. setupWebView runs last because the clients it registers receive
        // this instance.
        super(context);
        bookInfo = new EntityBookInfo();
        pageHandler = null;
        pageLoader = null;
        mathmlHelper = null;
        spineItems = new ArrayList();
        imageElements = new ArrayList();
        svgElements = new ArrayList();
        tableElements = new ArrayList();
        imageResources = new ArrayList();
        tableResources = new ArrayList();
        startPage = 0;
        remainingPages = 0;
        currentSpineIndex = 0;
        spineCount = 0;
        imageElementCount = 0;
        svgElementCount = 0;
        tableElementCount = 0;
        isIdle = true;
        isActive = true;
        isQueuePending = false;
        pendingSpineItems = new ArrayList();
        pendingSegments = new ArrayList();
        pendingSpineCount = 0;
        pendingSegmentCount = 0;
        pendingSpineIndex = 0;
        queuedOpfDir = "";
        queuedHref = "";
        // -1 means no queued spine has been taken yet; startNextPagination sets it from the queue
        // head.
        queuedSpineIndex = -1;
        mathmlNotified = false;
        needsMathmlSave = false;
        paginationQueue = new ArrayList();
        spineQueue = new ArrayList();
        mathmlPending = false;
        paginationMode = 0;
        currentFilePath = "";
        layoutMode = 0;
        currentOutputPath = "";
        // Fixed at 100 by both constructors.
        defaultImageWidth = 100;
        defaultImageHeight = 100;
        loadedChunks = new ArrayList<String>();
        totalPages = 0;
        currentPage = 0;
        uiHandler = new PageWebViewHandler(this);
        setupWebView();
    }

    /** 构造函数 */
    public PageWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bookInfo = new EntityBookInfo();
        pageHandler = null;
        pageLoader = null;
        mathmlHelper = null;
        spineItems = new ArrayList();
        imageElements = new ArrayList();
        svgElements = new ArrayList();
        tableElements = new ArrayList();
        imageResources = new ArrayList();
        tableResources = new ArrayList();
        startPage = 0;
        remainingPages = 0;
        currentSpineIndex = 0;
        spineCount = 0;
        imageElementCount = 0;
        svgElementCount = 0;
        tableElementCount = 0;
        isIdle = true;
        isActive = true;
        isQueuePending = false;
        pendingSpineItems = new ArrayList();
        pendingSegments = new ArrayList();
        pendingSpineCount = 0;
        pendingSegmentCount = 0;
        pendingSpineIndex = 0;
        queuedOpfDir = "";
        queuedHref = "";
        queuedSpineIndex = -1;
        mathmlNotified = false;
        needsMathmlSave = false;
        paginationQueue = new ArrayList();
        spineQueue = new ArrayList();
        mathmlPending = false;
        paginationMode = 0;
        currentFilePath = "";
        layoutMode = 0;
        currentOutputPath = "";
        defaultImageWidth = 100;
        defaultImageHeight = 100;
        loadedChunks = new ArrayList<String>();
        totalPages = 0;
        currentPage = 0;
        uiHandler = new PageWebViewHandler(this);
        setupWebView();
    }

    /**
     * Empty implementations; the calls are accepted and have no effect here.
     */
    public void changeDirection(int direction) {}

    public void changeLanguage(String lang) {}

    public void setIFrameList(String list) {}

    /**
     * Sets the mode that the MathML paths test; only mode 2 enables saving converted MathML.
     */
    public void set_pagenation_called_from(int mode) {
        paginationMode = mode;
    }

    /**
     * Acts only while a run is in progress. It sets needsMathmlSave so that a later saveHtmlOutput
     * writes the converted page, then passes the image id, data and the two offsets to the handler
     * as message 312. The bridge supplies startOffset and endOffset as yPos and xPos.
     */
    void requestImageSave(int imageId, String imageData, int yPos, int xPos) {
        if (!isIdle) {
            needsMathmlSave = true;
            Message msg = uiHandler.obtainMessage(312);
            HighlightInfo paramMap = new HighlightInfo();
            paramMap.id = imageId;
            paramMap.text = imageData;
            paramMap.startOffset = yPos;
            paramMap.endOffset = xPos;
            msg.obj = paramMap;
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Text shorter than 25 characters is ignored. The first 22 characters are skipped, and the
     * remainder is decoded as base64 and written encrypted to a new PNG under the chapter's
     * folder. text is then cleared and note set to a path relative to the chapter file, e.g.
     * "/b/OEBPS/ch1.xhtml" gives "./ch1/<timestamp>.png". The item then goes out as message 313,
     * followed by a progress broadcast.
     */
    void saveDecodedImage(HighlightInfo paramMap) {
        if (paramMap.text.length() >= 25) {
            // skip the data URI prefix before the base64 payload
            byte[] imageBytes = Base64.decode(paramMap.text.substring(22), Base64.DEFAULT);
            if (imageBytes != null) {
                String filePath = buildImagePath(currentFilePath);
                File dstFile = new File(filePath);
                FileUtil.writeEncryptedFile(dstFile.getParent(), dstFile.getName(), imageBytes, bookInfo.bookId, bookInfo.drmKey, bookInfo.drmVersion);
                paramMap.text = "";
                File srcFile = new File(currentFilePath);
                paramMap.note = "./" + srcFile.getName().substring(0, srcFile.getName().lastIndexOf("."))
                        + "/" + dstFile.getName();
                Message msg = uiHandler.obtainMessage(313);
                msg.obj = paramMap;
                uiHandler.sendMessage(msg);
                broadcastMathmlChanged();
            }
        }
    }

    /**
     * The result code is not used; any completion leads to the same notifyMathmlReady check.
     */
    void onConversionCompleted(int result) {
        notifyMathmlReady();
    }

    /**
     * imgWidth receives loadCurrentChapter's spine order value and is passed on to the native
     * loader. currentFilePath is the source chapter, while currentOutputPath is the file actually
     * shown: when a MathML cache exists for the chapter, the "mm_"-prefixed sibling is loaded
     * instead, e.g. "Text/ch1.xhtml" becomes "Text/mm_ch1.xhtml" and "ch1.xhtml" becomes
     * "mm_ch1.xhtml".
     */
    final void loadChapter(String opfDir, String href, int imgWidth) {
        loadedChunks.clear();
        currentFilePath = "" + opfDir + "/" + href;
        String outputName = "";
        if (FileUtil.fileExists(getMathMLCachePath(currentFilePath))) {
            File f = new File(href);
            if (f.getParent() == null) {
                outputName = "mm_" + f.getName();
            } else {
                outputName = "" + f.getParent() + "/mm_" + f.getName();
            }
        } else {
            outputName = href;
        }
        // Also the base URL for the loaded page and the directory used for the table.html URL in
        // ret_img_table_info.
        currentOutputPath = ReaderUtil.fileUriWithSuffix(opfDir, outputName);

        if (!isActive) {
            stopLoadingPage();
        } else {
            Point screenSize = DeviceUtil.getScreenSize(context);
            int fontIndex = AppPrefs.getPageConfig(context);
            int orientation = DeviceUtil.getOrientation(context);
            // Native rendering combines the file with DRM data, screen size, page config,
            // orientation, fonts and layout. A null result leaves hasMath at -1, which ends the
            // run with the DRM-not-supported message.
            byte[] output = jniLoadDataReflow(currentOutputPath, opfDir, outputName, imgWidth,
                    bookInfo.bookId, bookInfo.drmKey, bookInfo.drmVersion, bookInfo.pageSpread,
                    screenSize.x, screenSize.y, bookInfo.fontFace,
                    fontIndex, orientation,
                    PathConfig.koFontUrl, PathConfig.jaFontUrl, PathConfig.enFontUrl,
                    layoutMode, bookInfo.language);

            int hasMath = -1;
            if (output != null) {
                String html = new String(output);
                webView.loadDataWithBaseURL(currentOutputPath, html,
                        MimeTypeUtil.getDocumentMimeType(currentOutputPath), "utf-8", null);
                String lower = html.toLowerCase();
                // The lowercased text is searched so that tags in any letter case are counted.
                hasMath = lower.indexOf("<math") > 0 ? 1 : 0;
                pageTurning = lower.indexOf("<svg") > 0;
            }

            if (hasMath == -1) {
                finishPagination(context.getString(R.string.book_list_msg_not_support_drm));
            } else if (!isActive) {
                stopLoadingPage();
            } else {
                // Once the page is loaded, the superclass flags record whether it contains MathML.
                haveMathML = hasMath == 1;
                contentsKind = 1;
            }
        }
    }

    /**
     * The same element data goes to message 322 while a queued spine is being processed and to 102
     * otherwise, so the handler can tell the two kinds of run apart.
     */
    final void sendElementPosArray(String data) {
        if (!isActive) {
            stopLoadingPage();
        } else if (isQueuePending) {
            Message msg = uiHandler.obtainMessage(322);
            msg.obj = data;
            uiHandler.sendMessage(msg);
        } else {
            Message msg = uiHandler.obtainMessage(102);
            msg.obj = data;
            uiHandler.sendMessage(msg);
        }
    }

    private void setupWebView() {
        webView.setWebChromeClient(new PageChromeClient(this));
        webView.setWebViewClient(new PageWebViewClient(this));
        // Page scripts reach the ret_* callbacks under the name "CALROVIO_Android", so the name and
        // this registration must stay in step.
        webView.addJavascriptInterface(new PageJavaScriptInterface(this), "CALROVIO_Android");
    }

    /**
     * Writes the cache only in mode 2, with MathML present and a save requested. The flag is
     * cleared first, so a second HTML callback does not write the file again. getBytes("UTF-8")
     * cannot fail, because every Java platform supports UTF-8. Message 100 follows the write.
     */
    final void saveHtmlOutput(String html) {
        if (paginationMode == 2 && getWebviewHaveMathML() && needsMathmlSave) {
            needsMathmlSave = false;
            File file = new File(getMathMLCachePath(currentFilePath));
            byte[] data = null;
            try { data = html.getBytes("UTF-8"); } catch (UnsupportedEncodingException e) {}
            FileUtil.writeEncryptedFile(file.getParent(), file.getName(), data, bookInfo.bookId, bookInfo.drmKey, bookInfo.drmVersion);
            uiHandler.sendEmptyMessage(100);
        }
    }

    /**
     * The run is marked idle before the WebView is stopped. In MathML mode with a pending save it
     * also posts 314 and 311, through notifyMathmlReady and initSettings.
     */
    final void stopLoadingPage() {
        isIdle = true;
        webView.stopLoading();
        if (paginationMode == 2 && getWebviewHaveMathML() && needsMathmlSave) {
            notifyMathmlReady();
            initSettings();
        }
    }

    /**
     * When the spine runs out, queued partial spines are processed before the run is reported
     * finished; finishPagination("") is reached only with an empty queue.
     */
    final void advanceChapter() {
        currentSpineIndex++;
        if (currentSpineIndex < spineCount) {
            loadCurrentChapter();
        } else if (paginationQueue.size() > 0) {
            startNextPagination();
        } else {
            finishPagination("");
        }
    }

    /**
     * The image, SVG and table lists for the chapter's spine index are loaded in turn, with
     * isActive checked after each query. Cancelling therefore stops the run before the next
     * database load or before the page is rendered.
     */
    private void loadCurrentChapter() {
        if (!isActive) {
            stopLoadingPage();
        } else {
            String opfDir = spineItems.get(currentSpineIndex).opfDir;
            String href = spineItems.get(currentSpineIndex).href;
            int spineOrder = spineItems.get(currentSpineIndex).spineIndex;
            imageElements.clear();
            pageLoader.loadTocsWithSource(imageElements, bookInfo, spineOrder, href);
            imageElementCount = imageElements.size();

            if (!isActive) {
                stopLoadingPage();
            } else {
                svgElements.clear();
                pageLoader.loadSpineListFrom(svgElements, bookInfo, spineOrder);
                svgElementCount = svgElements.size();

                if (!isActive) {
                    stopLoadingPage();
                } else {
                    tableElements.clear();
                    pageLoader.loadPens(tableElements, bookInfo, spineOrder);
                    tableElementCount = tableElements.size();

                    if (!isActive) {
                        stopLoadingPage();
                    } else {
                        loadChapter(opfDir, href, spineOrder);
                    }
                }
            }
        }
    }

    /**
     * Reads the queue head without removing it; removeFirstPending drops the head once
     * handleMathmlElements is done. The head's book info and handler replace the current ones, and
     * message 320 starts its processing.
     */
    private void startNextPagination() {
        if (paginationQueue.size() == 0) {
            isQueuePending = false;
        } else {
            isQueuePending = true;
            bookInfo = ((ReaderHolder) paginationQueue.get(0)).book;
            pageHandler = ((ReaderHolder) paginationQueue.get(0)).handler;
            isActive = true;
            isIdle = false;
            queuedOpfDir = ((ReaderHolder) paginationQueue.get(0)).fileName;
            queuedHref = ((ReaderHolder) paginationQueue.get(0)).title;
            queuedSpineIndex = ((ReaderHolder) paginationQueue.get(0)).position;
            uiHandler.sendEmptyMessage(320);
        }
    }

    final void onCssOptionReady() {
        uiHandler.sendEmptyMessage(150);
    }

    /**
     * In mode 2 with MathML, orientation 2 combined with viewing mode 3 shows a toast instead of
     * sending conversion message 310.
     */
    final void requestMathmlConversion() {
        if (paginationMode == 2 && getWebviewHaveMathML()) {
            if (DeviceUtil.getOrientation(context) == 2 && getCurrentViewingMode() == 3) {
                DialogUtil.showLongToast(context, R.string.double_page_mode_can_use_after_mathml_conversion);
            } else {
                uiHandler.sendEmptyMessage(310);
            }
        }
    }

    /**
     * currentPage is incremented before sending, so the first broadcast after onMathjaxLoaded
     * reports current 1 of total.
     */
    final void broadcastMathmlChanged() {
        currentPage++;
        Intent intent = new Intent();
        intent.setAction("pagenation_mathml_changed");
        intent.putExtra("total", totalPages);
        intent.putExtra("current", currentPage);
        context.sendBroadcast(intent);
    }

    /**
     * Strips the extension to get a folder named after the chapter and creates it if missing. The
     * file name is the current time from the standard Calendar fields: year, month (zero-based,
     * hence the +1), day, hour of day, minute, second and millisecond, giving 17 digits plus
     * ".png". Two calls in the same millisecond produce the same name.
     */
    private String buildImagePath(String extensionIdx) {
        String dstDir = extensionIdx.substring(0, extensionIdx.lastIndexOf("."));
        File dstDirFile = new File(dstDir);
        if (!dstDirFile.exists()) {
            dstDirFile.mkdirs();
        }
        Calendar calendar = Calendar.getInstance();
        StringBuffer appendBuffer = new StringBuffer();
        appendBuffer.append(dstDir);
        appendBuffer.append("/");
        appendBuffer.append(String.format("%04d", calendar.get(1)));
        appendBuffer.append(String.format("%02d", calendar.get(2) + 1));
        appendBuffer.append(String.format("%02d", calendar.get(5)));
        appendBuffer.append(String.format("%02d", calendar.get(11)));
        appendBuffer.append(String.format("%02d", calendar.get(12)));
        appendBuffer.append(String.format("%02d", calendar.get(13)));
        appendBuffer.append(String.format("%03d", calendar.get(14)));
        appendBuffer.append(".png");
        return appendBuffer.toString();
    }

    /**
     * Screens of 7 inches or more use fontSizeValues, smaller screens use fontSizeSteps. The list
     * is joined with a trailing comma, so values {12, 14} give "12,14,".
     */
    final void resizeMathml() {
        String sizesStr = "";
        if (DeviceUtil.getScreenDiagonalInches(context) >= 7.0) {
            for (int i = 0; i < PathConfig.fontSizeValues.length; i++) {
                sizesStr = sizesStr + PathConfig.fontSizeValues[i] + ",";
            }
        } else {
            for (int i = 0; i < PathConfig.fontSizeSteps.length; i++) {
                sizesStr = sizesStr + PathConfig.fontSizeSteps[i] + ",";
            }
        }
        jniResizeMathmlResult(webView, sizesStr, bookInfo.fontSize);
    }

    /**
     * spineQueue and paginationQueue are parallel lists built in the same order by
     * buildPaginationQueue, so removing index 0 from both keeps them aligned. Once the queue is
     * empty the run ends through abortPagination("") (message 818) rather than finishPagination.
     */
    private void removeFirstPending() {
        pageLoader.updateSpineCompleteFlag((SpineItem) spineQueue.get(0), false, true);
        spineQueue.remove(0);
        paginationQueue.remove(0);
        if (paginationQueue.size() == 0) {
            abortPagination("");
            isQueuePending = false;
        } else {
            startNextPagination();
        }
    }

    /**
     * Stamps the item with the current spine and the book's display settings, and updates
     * bookInfo.spineIndex as a side effect. currentSpineIndex must index spineItems; after finish
     * or abort it is -1, and the get call then throws.
     */
    final void set_current_now_settings_value(ContentItem contentItem) {
        bookInfo.spineIndex = spineItems.get(currentSpineIndex).spineIndex;
        contentItem.loginId = bookInfo.loginId;
        contentItem.bookId = bookInfo.bookId;
        contentItem.companyId = bookInfo.companyId;
        contentItem.spineIndex = spineItems.get(currentSpineIndex).spineIndex;
        contentItem.memo = "";
        contentItem.screenOrientation = bookInfo.screenOrientation;
        contentItem.pageSpread = bookInfo.pageSpread;
        contentItem.fontSize = bookInfo.fontSize;
        contentItem.lineHeight = bookInfo.lineHeight;
        contentItem.fontType = bookInfo.fontType;
        contentItem.textAlign = bookInfo.textAlign;
        contentItem.startPage = 0;
        contentItem.endPage = 0;
        contentItem.syncFlag = "N";
        contentItem.serverId = -1;
    }

    public void initSettings() {
        if (paginationMode == 2 && getWebviewHaveMathML()) {
            uiHandler.sendEmptyMessage(311);
        }
    }

    /**
     * A page count of 0 skips MathJax handling and posts 100. Otherwise the totals are stored, and
     * the MathML toast is shown at most once per run, since startPagination resets mathmlNotified.
     */
    public void onMathjaxLoaded(int totalPagesCount) {
        if (totalPagesCount == 0) {
            uiHandler.sendEmptyMessage(100);
        } else {
            totalPages = totalPagesCount;
            currentPage = 0;
            if (paginationMode == 2 && !mathmlNotified) {
                mathmlNotified = true;
                DialogUtil.showLongToastText(context, context.getString(R.string.pagination_with_mathml));
            }
            uiHandler.sendEmptyMessage(309);
        }
    }

    /**
     * Creates one task per partially paginated spine, each with its own copy of the book info. The
     * holder fields carry opfDir in fileName, href in title and spineIndex in position, and
     * startNextPagination reads them back under the same names.
     */
    public void buildPaginationQueue(EntityBookInfo bookConfig) {
        spineQueue.clear();
        paginationQueue.clear();
        pageLoader.loadPartialSpines(spineQueue, bookConfig);
        for (int i = 0; i < spineQueue.size(); i++) {
            ReaderHolder pendingTask = new ReaderHolder();
            pendingTask.book = ReaderUtil.copyBookInfo(bookConfig);
            pendingTask.handler = null;
            pendingTask.fileName = ((SpineItem) spineQueue.get(i)).opfDir;
            pendingTask.title = ((SpineItem) spineQueue.get(i)).href;
            pendingTask.position = ((SpineItem) spineQueue.get(i)).spineIndex;
            paginationQueue.add(pendingTask);
        }
    }

    /**
     * Resets per-run state. Clearing encryptionEntries makes isEncryptedResource reload entries
     * for the new book. The switch on the constant 1 always picks ReflowPageLoader. Spines are
     * loaded before the queue is built. With no spines and an empty queue, the run goes idle
     * without sending any message to paginationHandler.
     */
    public void startPagination(EntityBookInfo copy, Handler paginationHandler, int segmentCount, int currentIndex) {
        mathmlNotified = false;
        isQueuePending = false;
        bookInfo = copy;
        encryptionEntries = null;
        pageHandler = paginationHandler;
        startPage = segmentCount;
        paginationMode = currentIndex;
        isActive = true;
        isIdle = false;
        setDefaultFontSize(copy.fontSize);
        if (pageLoader == null) {
            switch (1) {
                case 1:
                    pageLoader = new ReflowPageLoader(context);
                    break;
                case 2:
                    pageLoader = new ReadingPageDao(context);
                    break;
                default:
                    break;
            }
        }
        if (mathmlHelper == null) {
            mathmlHelper = new TagStore(context);
        }
        spineItems.clear();
        pageLoader.loadSpines(spineItems, bookInfo);
        spineCount = spineItems.size();
        // Pages left after one per spine, e.g. segmentCount 10 with 4 spines gives 6.
        remainingPages = startPage - spineCount;
        buildPaginationQueue(copy);
        if (spineCount > 0) {
            currentSpineIndex = 0;
            loadCurrentChapter();
        } else if (paginationQueue.size() > 0) {
            startNextPagination();
        } else {
            isActive = true;
            isIdle = true;
        }
    }

    /**
     * Unlike abortPagination, this uses pageHandler without a null check, so a handler must have
     * been supplied. Message 817 carries the text after a 20 ms delay, and the completion
     * broadcast goes out as well.
     */
    public void finishPagination(String message) {
        currentSpineIndex = -1;
        isActive = false;
        isIdle = true;
        loadMessage("");
        Message msg = pageHandler.obtainMessage(817);
        msg.obj = message;
        pageHandler.sendMessageDelayed(msg, 20);
        Intent intent = new Intent();
        intent.setAction("pagenation_completed");
        context.sendBroadcast(intent);
    }

    /**
     * Returns true when both sides are at least the required size, not strictly larger. Only the
     * bounds are decoded. The decrypted read is used only when drmVersion is not "-1" and the content
     * reports encryption type 2.
     */
    public boolean isImageLargerThan(int requiredWidth, int requiredHeight, String src, String decodedSrc) {
        boolean encrypted = !bookInfo.drmVersion.equals("-1")
                && DrmUtil.getDrmFileType(bookInfo.bookId, src, bookInfo.drmVersion) == 2;
        byte[] fileData = null;
        if (encrypted) {
            // Strips the book folder prefix so the path is relative to opfDir.
            String relativePath = FileUtil.getRelativePath(context, src, bookInfo.opfDir)
                    .replace("" + bookInfo.opfDir + "/", "");
            fileData = FileUtil.readDecryptedBytes(bookInfo.opfDir, relativePath, bookInfo.bookId, bookInfo.drmKey, bookInfo.drmVersion, context);
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        try {
            if (encrypted) {
                BitmapFactory.decodeByteArray(fileData, 0, fileData.length, opts);
            } else {
                BitmapFactory.decodeFile(decodedSrc, opts);
            }
        } catch (OutOfMemoryError e) {
        } catch (Exception e) {
        }
        // If decoding fails or throws, outWidth and outHeight are not a valid size below the
        // required positive sizes, so the result is false.
        return !(opts.outWidth < requiredWidth || opts.outHeight < requiredHeight);
    }

    public void notifyMathmlReady() {
        if (paginationMode == 2 && getWebviewHaveMathML() && needsMathmlSave) {
            uiHandler.sendEmptyMessage(314);
        }
    }

    /**
     * Same reset as finishPagination, but it posts 818 only when a handler exists and sends no
     * broadcast.
     */
    public void abortPagination(String errorMessage) {
        currentSpineIndex = -1;
        isActive = false;
        isIdle = true;
        loadMessage("");
        if (pageHandler != null) {
            Message msg = pageHandler.obtainMessage(818);
            msg.obj = errorMessage;
            pageHandler.sendMessageDelayed(msg, 20);
        }
    }

    /**
     * Clears the WebView's animation, disappearing children and drawing cache, frees memory, then
     * asks the runtime to collect garbage.
     */
    public void releaseMemory() {
        webView.clearAnimation();
        webView.clearDisappearingChildren();
        webView.destroyDrawingCache();
        webView.freeMemory();
        System.gc();
    }

    /**
     * targetString holds ";"-separated measurements used to recompute the pending spine's page
     * count. If the count changed, e.g. from 10 to 12 (diff 2), this spine's TOC pages are
     * updated, and every later spine gets a new start page and its TOC shifted by 2. In both cases
     * the queue head is then removed.
     */
    public void handleMathmlElements(String targetString) {
        String[] targetInfo = targetString.split(";");
        int baseOffset = pageLoader.getSpineDistancePage(bookInfo, ((SpineItem) pendingSpineItems.get(pendingSpineIndex)).spineIndex);
        if (!isActive) {
            stopLoadingPage();
        } else {
            int diffLength = pageLoader.computeSpinePages((SpineItem) pendingSpineItems.get(pendingSpineIndex), baseOffset, targetInfo, htmlUnitWidth, htmlUnitHeight, bookInfo.pageSpread) - ((SpineItem) pendingSpineItems.get(pendingSpineIndex)).totalPage;
            if (diffLength != 0) {
                int totalPageChange = diffLength;
                if (pendingSegmentCount > 0) {
                    pageLoader.updateTocPagesFromText(pendingSegments, 1, baseOffset, targetInfo, htmlUnitWidth, htmlUnitHeight, bookInfo.pageSpread);
                }
                pendingSpineIndex++;
                for (int i = pendingSpineIndex; i < pendingSpineCount; i++) {
                    int newStartPage = pageLoader.getSpineDistancePage(bookInfo, ((SpineItem) pendingSpineItems.get(i)).spineIndex);
                    pageLoader.updateSpinePages((SpineItem) pendingSpineItems.get(i), newStartPage, ((SpineItem) pendingSpineItems.get(i)).totalPage, htmlUnitWidth, htmlUnitHeight, bookInfo.pageSpread);
                    String href = ((SpineItem) pendingSpineItems.get(i)).href;
                    int spineIndex = ((SpineItem) pendingSpineItems.get(i)).spineIndex;
                    pendingSegments.clear();
                    pageLoader.loadTocsByHref(pendingSegments, bookInfo, spineIndex, href);
                    pendingSegmentCount = pendingSegments.size();
                    if (pendingSegmentCount > 0) {
                        pageLoader.updateTocPages(pendingSegments, 0, newStartPage, totalPageChange, htmlUnitWidth, htmlUnitHeight, bookInfo.pageSpread);
                    }
                }
                removeFirstPending();
            } else {
                removeFirstPending();
            }
        }
    }

    /**
     * Loads the spine list for the queued book and the TOC entries of its first spine. Their
     * fragment ids are sent as message 321, e.g. ids c1 and c2 give "ALL;c1;c2;", with the entry
     * count in arg1.
     */
    public void beginPagination() {
        if (!isActive) {
            stopLoadingPage();
        } else {
            pendingSpineIndex = 0;
            setDefaultFontSize(bookInfo.fontSize);
            if (pageLoader == null) {
                switch (1) {
                    case 1:
                        pageLoader = new ReflowPageLoader(context);
                        break;
                    case 2:
                        pageLoader = new ReadingPageDao(context);
                        break;
                    default:
                        break;
                }
            }
            if (mathmlHelper == null) {
                mathmlHelper = new TagStore(context);
            }
            pendingSpineItems.clear();
            pageLoader.loadSpines(pendingSpineItems, bookInfo);
            pendingSpineCount = pendingSpineItems.size();
            if (!isActive) {
                stopLoadingPage();
            } else if (pendingSpineCount <= 0) {
                isQueuePending = false;
            } else {
                String href = ((SpineItem) pendingSpineItems.get(pendingSpineIndex)).href;
                int spineIndex = ((SpineItem) pendingSpineItems.get(pendingSpineIndex)).spineIndex;
                pendingSegments.clear();
                pageLoader.loadTocsByHref(pendingSegments, bookInfo, spineIndex, href);
                pendingSegmentCount = pendingSegments.size();
                if (isActive) {
                    String segments = "ALL;";
                    Iterator it = pendingSegments.iterator();
                    while (it.hasNext()) {
                        segments += ((TocItem) it.next()).fragmentId + ";";
                    }
                    Message pageMsg = uiHandler.obtainMessage(321);
                    pageMsg.arg1 = pendingSegmentCount;
                    pageMsg.obj = segments;
                    uiHandler.sendMessage(pageMsg);
                } else {
                    stopLoadingPage();
                }
            }
        }
    }

    /**
     * Whether url names a file listed in the book's encryption entries (obfuscated fonts), which
     * the client serves itself. The entries are read on first use.
     */
    public boolean isEncryptedResource(String url) {
        // Loaded once and reused until startPagination clears it for the next book.
        if (encryptionEntries == null) {
            encryptionEntries = new ArrayList<FileEntry>();
            new EncryptionDao(context).loadEncryptions(encryptionEntries, bookInfo);
        }
        if (encryptionEntries.size() == 0)
            return false;
        // Normalises the URL to epubDir plus a relative name for an exact match, e.g. epubDir "/b"
        // and "fonts/a.otf" give "/b/fonts/a.otf".
        String name = FileUtil.getRelativePath(context, url, bookInfo.epubDir);
        name = name.replace(bookInfo.epubDir + "/", "");
        String filePath = bookInfo.epubDir + "/" + name;
        for (int i = 0; i < encryptionEntries.size(); i++) {
            if (filePath.equals(encryptionEntries.get(i).path)) {
                return true;
            }
        }
        return false;
    }

    public String getSpineOpfDir() {
        if (spineItems.size() == 0) {
            return "";
        } else {
            // An out-of-range index, such as -1 after a run ends, falls back to the first spine.
            int index = currentSpineIndex < 0 || currentSpineIndex >= spineItems.size() ? 0 : currentSpineIndex;
            return spineItems.get(index).opfDir;
        }
    }

    /**
     * Native entry points provided by the library loaded in the static block; several take the
     * WebView as Object.
     */
    public native int jniMathMLOnOff(Object obj, int cfname, int offset, int length);

    public native int jniGetHtml(Object obj);

    public native int jniResizeMathmlResult(Object obj, String font, int mode);

    public native int jniChangeSVG2Image(Object obj, int offset, String href, int content, int dcf, int encoding);

    public native int jniSVGText(Object obj);

    public native int jniCalrovioGetElementPosArray(Object obj, int drmtype, int dcf, int mediaType, int compressionRate,
                                                  int contentLen, int imgWidth, int imgHeight, int encoding,
                                                  String cfname);

    public native String jniLoadCssReflow(String styleOption, String languageCode, String language, int pageSpread,
                                          String fontOption, String layoutOption, int mediaType, int pageConfig,
                                          int orientation, double displaySize, int bgColor, int pageWidth,
                                          int pageHeight, String koFontUrl, String jaFontUrl, String enFontUrl);

    public native int jniFirstRunFunctions(Object obj);

    public native int jniGetImgTableInfo(Object obj);

    /**
     * Returns the rendered page bytes, or null, which loadChapter treats as unsupported DRM.
     */
    public native byte[] jniLoadDataReflow(String baseUrl, String opfDir, String href, int spineIndex,
                                           String drmContentId, String drmKey, String drmType, int pageMode,
                                           int screenWidth, int screenHeight, String fontFace,
                                           int pageConfig, int orientation, String koFontUrl, String jaFontUrl,
                                           String enFontUrl, int layoutMode, String language);
}
