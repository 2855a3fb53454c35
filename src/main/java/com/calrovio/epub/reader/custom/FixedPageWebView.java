package com.calrovio.epub.reader.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;

import com.calrovio.epub.reader.config.PathConfig;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.database.EncryptionDao;
import com.calrovio.epub.reader.database.ReadingPageDao;
import com.calrovio.epub.reader.database.ReadingProgressDao;
import com.calrovio.epub.reader.database.ReflowPageLoader;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.entity.FileEntry;
import com.calrovio.epub.reader.entity.SpineItem;
import com.calrovio.epub.reader.main.WebViewFixedMain;
import com.calrovio.epub.reader.util.DeviceUtil;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.MimeTypeUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Off-screen renderer of the fixed-layout readers. open() takes every spine that is not complete
 * for the book's layout, loads its page, and once the page is drawn (FixedPageWebViewHandler)
 * saves its image, marks the spine and its TOC rows complete, tells the host handler (3011) and
 * goes on with the next spine. The images are the page and thumbnail pictures the readers load.
 */
public class FixedPageWebView extends WebViewFixedMain {
	public EntityBookInfo bookInfo = new EntityBookInfo();
	/** The host's handler from open(); receives 3011 for every saved page. */
	public Handler handler = null;
	public final Handler uiHandler = new FixedPageWebViewHandler(this);
	/** Cleared by the host to stop the run; checked between the steps of each spine. */
	public boolean running = false;

	ReadingProgressDao pageLoader = null;
	/** Spines still to render, and the position in that list (-1 when no run is on). */
	ArrayList<SpineItem> spineItems = new ArrayList<SpineItem>();
	int spineIndex = -1;
	/** Incomplete TOC rows of the current spine, marked together with it. */
	ArrayList pageFiles = new ArrayList();
	int pageCount = 0;
	boolean hasSvg = false;
	private ArrayList<FileEntry> resourceEntries = new ArrayList<FileEntry>();

	public FixedPageWebView(Context context) {
		super(context);
		initWebView();
	}

	public FixedPageWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWebView();
	}

	private void initWebView() {
		webView.setWebChromeClient(new FixedPageWebChromeClient(this));
		webView.setWebViewClient(new FixedPageWebViewClient(this));
	}

	public void open(EntityBookInfo info, Handler hostHandler) {
		bookInfo = info;
		handler = hostHandler;
		running = true;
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
		spineItems.clear();
		pageLoader.loadIncompleteSpines(spineItems, bookInfo);
		resourceEntries.clear();
		new EncryptionDao(context).loadEncryptions(resourceEntries, bookInfo);
		spineIndex = -1;
		loadNextSpine();
	}

	/**
	 * Loads the next spine's page; after the last one the run ends.
	 */
	void loadNextSpine() {
		spineIndex++;
		if (spineIndex >= spineItems.size()) {
			stopPageLoading();
			return;
		}
		SpineItem item = spineItems.get(spineIndex);
		pageFiles.clear();
		pageLoader.loadIncompleteTocs(pageFiles, bookInfo, item.spineIndex, item.href);
		pageCount = pageFiles.size();

		String pageUri = ReaderUtil.fileUriWithSuffix(item.opfDir, item.href);
		Point screen = DeviceUtil.getScreenSize(context);
		byte[] data = jniLoadDataFixedLayout(pageUri, item.opfDir, item.href, 0,
				bookInfo.epubKey, bookInfo.epubIv, bookInfo.epubChk, bookInfo.dualPageMode,
				screen.x, screen.y, bookInfo.title,
				AppPrefs.getPageConfig(context), DeviceUtil.getOrientation(context), PathConfig.koFontUrl,
				PathConfig.jaFontUrl, PathConfig.enFontUrl, "");
		if (data == null) {
			// A page the loader refuses stays incomplete; the run goes on with the next one.
			loadNextSpine();
			return;
		}
		String html = new String(data);
		hasSvg = html.toLowerCase().indexOf("<svg") >= 0;
		contentsKind = 1;
		webView.loadDataWithBaseURL(pageUri, html, MimeTypeUtil.getDocumentMimeType(pageUri), "utf-8", null);
	}

	/**
	 * Ends the run; a render message still queued finds spineIndex -1 and is dropped.
	 */
	public void stopPageLoading() {
		running = false;
		spineIndex = -1;
		webView.stopLoading();
	}

	/**
	 * Whether url names a file listed in the book's encryption entries, which the client serves
	 * itself. For example, "OPS/a.png" is looked up as epubDir + "/OPS/a.png".
	 */
	public boolean hasCachedFile(String url) {
		String name = FileUtil.getRelativePath(context, url, bookInfo.epubDir);
		name = name.replace(bookInfo.epubDir + "/", "");
		String filePath = bookInfo.epubDir + "/" + name;
		for (int i = 0; i < resourceEntries.size(); i++) {
			if (filePath.equals(resourceEntries.get(i).path)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns "" when there are no spines. Outside a run it falls back to the first spine.
	 */
	public String getSpineOpfDir() {
		if (spineItems.size() == 0) {
			return "";
		}
		int index = spineIndex < 0 || spineIndex >= spineItems.size() ? 0 : spineIndex;
		return spineItems.get(index).opfDir;
	}

	/**
	 * Draws the page as it stands into the image file the spine loaders read:
	 * OPF_DIR/k01320cgiceestd71ebf2nd/in6b0fiedfald26 + spine index.
	 */
	public void saveThumbnail() {
		if (getWidth() <= 0 || getHeight() <= 0) {
			return;
		}
		SpineItem item = spineItems.get(spineIndex);
		File dir = new File(item.opfDir + "/k01320cgiceestd71ebf2nd");
		dir.mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		draw(new Canvas(bitmap));
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(dir, "in6b0fiedfald26" + item.spineIndex));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
		} finally {
			if (out != null) {
				try { out.close(); } catch (Exception e) {}
			}
			bitmap.recycle();
		}
	}

	public native int jniSVGText(Object htmlDoc);

	public native int jniFirstRunFunctions(Object htmlDoc);

	/**
	 * Same loader as FixedWebView's; it returns the page's markup, or null when it cannot load it.
	 */
	public native byte[] jniLoadDataFixedLayout(String baseUrl, String fixedBaseDir, String filePath,
			int fadeFlag, String epub_key, String epub_iv, String epub_chk, int dualPageMode,
			int screenWidth, int screenHeight, String title, int viewportMode, int screenRotation,
			String koreanFontUrl, String japaneseFontUrl, String englishFontUrl, String extraOption);
}
