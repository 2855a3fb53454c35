/*
 * Downloads one book from a catalog URL on its own daemon thread and imports it into the local
 * book list. run() derives the file name and a key from the URL and stops if that key is already
 * stored. fetchStream then runs a Looper on this thread while DownloadStarter works, and
 * DownloadHandler quits that loop once the download ends. After a completed download,
 * downloadAndImport unpacks EPUB files, records the entry through cacheStore and leaves the book
 * id in resultPath. Progress and outcome reach the caller as numbered messages on uiHandler,
 * ending with code 14 from notifyFinished; cancel() may be called from another thread and is
 * checked between steps.
 */
package com.calrovio.epub.opds.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calrovio.epub.reader.config.PathConfig;
import com.calrovio.epub.reader.database.BookCollectionTask;
import com.calrovio.epub.reader.database.BookListDao;
import com.calrovio.epub.reader.database.BookListStore;
import com.calrovio.epub.reader.entity.BookEntry;
import com.calrovio.epub.reader.entity.BookFile;
import com.calrovio.epub.reader.util.DownloadStarter;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.InputStream;
import java.util.ArrayList;

public class BookDownloader extends Thread {

    // メンバフィールド
    private Context context = null;
    private Handler uiHandler = null;
    private DownloadHandler loopHandler = null;
    private DownloadStarter fetcher = null;
    /**
     * Written by cancel() from another thread and read here between steps, hence volatile; run()
     * clears it when the thread starts.
     */
    private volatile boolean cancelled;
    private BookCollectionTask cacheStore = null;
    private String fileName = "";
    private String author = null;
    private String publisher = null;
    private String extension = "";
    private String url;
    private boolean isPdf;
    /**
     * True from the start of run() until notifyFinished; run() checks it at the end so the finish
     * message is sent only once.
     */
    private volatile boolean running;
    /**
     * Book id reported with the finish message; it stays empty unless the import reaches the
     * database step and the store hands no entries back.
     */
    private String resultPath = "";
    /**
     * Chooses the book-list store in the constructor: 1 selects BookListStore and 2 selects
     * BookListDao. The value is also passed to extractBook.
     */
    private int mode = 1;
    
    // コンストラクタ
    public BookDownloader(Context context, Handler handler, String author, String publisher, String url, boolean isPdf) {
    	this.context = context;
    	this.uiHandler = handler;
    	this.author = author;
    	this.publisher = publisher;
    	this.url = url;
    	this.isPdf = isPdf;
        if (this.isPdf) {
        	this.extension = ".pdf";
        } else {
        	this.extension = ".epub";
        }
        switch(mode) {
	        case 1:
	        	cacheStore = new BookListStore(context);
	        	break;
	        case 2:
	        	cacheStore = new BookListDao(context);
	        	break;
        }
        // Daemon status lets the process exit while a download is still looping.
        setDaemon(true);
    }
    
    private void downloadAndImport(String mediaPath)
    {
    	// Returning here without notifyFinished is covered by run(), which sends the finish
    	// message while running is still true.
    	if (cancelled) return;

        // mediaPath is the external-storage download folder passed by fetchStream, so filePath is
        // where the fetched file is expected to be.
        BookFile file = new BookFile();
    	// filePathは、ダウンロードしたファイルの場所を示す
        file.filePath = mediaPath + "/" + fileName;

        file.fileName = fileName;
        // The book id is built from the URL the same way as drmKey in run(). One URL therefore always
        // maps to one key and one extraction directory.
        file.bookId = DrmUtil.encrypt(ReaderUtil.digestToHex(url));
	   	// 展開先ディレクトリを用意する
	   	uiHandler.sendEmptyMessage(9);
	    // Results -1 and -2 are reported as messages 10 and 11, and each ends the task with an
	    // empty resultPath.
	    int stat = FileUtil.makeDirectory(context, PathConfig.getEpubPackagePath(context));
	    if (stat == -1) {
	       uiHandler.sendEmptyMessage(10);
	       notifyFinished();
	       return;
	    }
	    if (stat == -2) {
	       uiHandler.sendEmptyMessage(11);
	       notifyFinished();
	       return;
	    }

	    if (cancelled) {
    		notifyFinished();
    		return;
    	}

	    FileUtil.buildPath(PathConfig.getEpubPackagePath(context), "");
        String epubFile = file.filePath;
        String destDir = FileUtil.buildPath(PathConfig.getEpubPackagePath(context), file.bookId);
	
	    if (cancelled) {
    		notifyFinished();
    		return;
    	}

        // For EPUB, a directory left from an earlier extraction of the same URL is removed first,
        // since one URL maps to one directory; a PDF stays as the downloaded file and needs no
        // directory.
        if (!isPdf) {
        	// 展開先ディレクトリを削除
    	    FileUtil.deleteRecursively(destDir);
        }
	
	    //　いったんチェックフラグを外す
    	cacheStore.setCollectionChecked(file.bookId, false);

		// EPUB解凍処理
    	if (!isPdf && !FileUtil.extractBook(epubFile, destDir, DrmUtil.encrypt(file.fileName), context, mode)) {
        	// Extraction failure sends 12; the finish message then comes from run(), because
        	// running is still true.
        	uiHandler.sendEmptyMessage(12);
            return;
        }

	    if (cancelled) {
    		notifyFinished();
    		return;
    	}

    	resultPath = file.bookId;
    	// 書籍データをDBに読み込み
        ArrayList<BookEntry> booklist = new ArrayList<BookEntry>();
        BookEntry book = new BookEntry();
        // A PDF entry points at the downloaded file itself, an EPUB entry at its extraction
        // directory.
        book.epubDir = isPdf? file.filePath : destDir;
        book.fileName = file.fileName;
        book.bookId = file.bookId;
        // author carries the catalog entry's title and publisher its authors.
        book.title = author == null? "" : author;
        book.creator = publisher == null? "" : publisher;
        if (isPdf) {
        	book.setPdf();
        } else {
        	book.setEpub();
        }
        booklist.add(book);
        
        ArrayList<BookEntry> loadedList = new ArrayList<BookEntry>();
        // A non-empty returned list is treated as failure: resultPath is cleared and message 13 is
        // sent. On an empty list the method falls through with resultPath holding the book id, and
        // run() sends it.
        if (cacheStore.loadBooks(
	    	booklist, "N", "N", "Y", context, loadedList).size() > 0) {
    	    resultPath = "";
    		uiHandler.sendEmptyMessage(13);
    		notifyFinished();
    		return;
        }
        
    }

    // ファイルダウンロード処理
    private void fetchStream(String referer, String scheme, InputStream cert) {
    	
        // Message 5 marks the start of the transfer. Looper.prepare below gives this worker thread
        // a message loop, so the DownloadHandler created next delivers the downloader's callbacks
        // on this thread.
        uiHandler.sendEmptyMessage(5);

        // ファイルダウンロード処理（DL開始後、ダウンロードが終了するまでループ実行）
        Looper.prepare();
        
        // インスタンス生成
        loopHandler = new DownloadHandler(uiHandler);
        fetcher = new DownloadStarter(context, fileName, referer, loopHandler, scheme, cert);
        fetcher.startDownload();
        // Blocks until DownloadHandler quits the looper, on either a fetched-content or a finished
        // notice.
        Looper.loop();
        
        // Only DOWNLOAD_COMPLETE leads to the import; status 6 from a fetched-content notice just
        // ends the task.
        if (loopHandler.getStatus() == (DownloadHandler.DOWNLOAD_COMPLETE)) {
    	    downloadAndImport(FileUtil.getExternalStoragePath() + "/" + "download");
        } else {
        	notifyFinished();
        }
    }

	private void notifyFinished() {
        // メインスレッドに完了通知
    	Message msg = uiHandler.obtainMessage(14);
    	msg.obj = resultPath;
    	// The message arrives 500 ms later, while running is cleared at once, so isRunning() turns
    	// false before the UI receives code 14.
    	uiHandler.sendMessageDelayed(msg, 500);
		running = false;	
	}
    
    // 処理が実行中か否かを返す
    public boolean isRunning(){
    	return running;
    }
    
    // 処理のキャンセル指示を受けた場合に使用
    public void cancel(){
    	// fetcher exists only once fetchStream has started, so a cancel before that sets only the
    	// local flag.
    	if (fetcher != null) fetcher.cancelled = true;
    	cancelled = true;
    }

    /**
     * The empty body makes interrupt() do nothing; cancel() is the way to stop the task.
     */
    @Override
    public void interrupt() {
    }
    
    @Override
    public void run() {
    	
    	running = true;
        cancelled = false;
        resultPath = "";

	    // The file name is the text after the last slash, NFC-normalized, then cut at the first
	    // '?'. For example ".../books/a.epub?x=1" gives "a.epub"; a '?' at position 0 is not cut.
	    fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
	    fileName = ReaderUtil.normalizeNfc(fileName);
    	
        int pos = fileName.indexOf("?");
        if (pos > 0) {
    	    fileName = fileName.substring(0, pos);
        }

	    //　キャンセル通知
		if (cancelled) {
    		notifyFinished();
    		return;
    	}

	    String drmKey;
        // A count above zero means this URL was imported before: message 3 is sent and nothing is
        // downloaded.
        drmKey = DrmUtil.encrypt(ReaderUtil.digestToHex(url));
	    if (cacheStore.countBooks(drmKey) > 0) {
        	// すでに存在している場合はインポートしない
     		uiHandler.sendEmptyMessage(3);
    	    notifyFinished();
    		return;
        }

	    if (cancelled) {
    		notifyFinished();
    		return;
    	}

        // ファイルダウンロード処理（DL開始後、ダウンロードが終了するまでループ実行）
        String scheme = url.startsWith("https")?"https":"http";
        fetchStream(url, scheme, null);
        // Runs only for paths through fetchStream that have not already called
        // notifyFinished.
        if (running) notifyFinished();
    }

}
