/*
 * Worker thread that puts the book named by an Intent onto the shelf and reports each step as a
 * numbered message to the caller's Handler. run derives the file name and .epub or .pdf type, and
 * skips the work when the encrypted NFC name already has store rows. It then fetches the file by
 * scheme: http(s) and content go through downloadBook, which runs a Looper on this thread until
 * DownloadHandler quits it, and file paths go straight to finishDownload. finishDownload makes the
 * package folder, extracts EPUBs and registers a BookEntry. The final message 14 carries
 * resultPath; cancel sets a flag that is checked between steps.
 */
package com.calrovio.epub.reader.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.OpenableColumns;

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

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

public class BookOpenTask extends Thread {

    private Handler handler = null;
    private DownloadHandler downloadHandler = null;
    private DownloadStarter downloader = null;

    private BookCollectionTask bookStore = null;

    /**
     * True for .pdf names: the file is not extracted, and epubDir points at the file itself.
     */
    private boolean pdfMode;

    private Context appContext;

    /**
     * Cleared by sendDoneMessage; run tests it at the end, so a path that already sent message 14
     * does not send it again.
     */
    private volatile boolean running;

    private String scheme;
    private String uriString;
    private Uri uri;

    private String fileName = "";
    private String fileExtension = "";

    private volatile boolean cancelled;

    /**
     * Book id reported with message 14; it is "" when nothing was registered.
     */
    private String resultPath = "";

    /**
     * 1 for http(s) and content sources, 2 for file; passed to FileUtil.extractBook.
     */
    private int sourceType = 2;

    public BookOpenTask(Context context, Handler handler, Intent intent) {
        this.appContext = context;
        this.handler = handler;

        this.uri = intent.getData();
        this.uriString = intent.getDataString();
        this.uriString = ReaderUtil.urlDecode(this.uriString);
        this.scheme = intent.getScheme();

        // The switch value is the constant 1, so bookStore is always a BookListStore.
        switch(1) {
            case 1: {
                this.bookStore = new BookListStore(context);
                break;
            }
            case 2: {
                this.bookStore = new BookListDao(context);
                break;
            }
        }

        setDaemon(true);
    }

    public static String queryDisplayName(ContentResolver contentResolver, Uri uri) {
        Cursor cursor = contentResolver.query(uri,
                new String[] { OpenableColumns.DISPLAY_NAME },
                null, null, null);
        try {
            cursor.moveToFirst();

            String[] columnNames = cursor.getColumnNames();
            // Only DISPLAY_NAME was requested, so this looks up column 0; a negative index returns
            // null.
            int index = cursor.getColumnIndex(columnNames[0]);

            if (index >= 0 ) {
                return cursor.getString(index);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    private void downloadBook(String uri, String protocol, InputStream inputStream) {
        this.handler.sendEmptyMessage(5);

        // Binds a message queue to this worker thread, so DownloadHandler, created next, receives
        // DownloadStarter's messages here.
        Looper.prepare();

        this.downloadHandler = new DownloadHandler(this.handler);
        this.downloader = new DownloadStarter(this.appContext,
                this.fileName, uri, this.downloadHandler, protocol, inputStream);
        this.downloader.startDownload();

        // Blocks until DownloadHandler calls quit, which it does on its codes 1 and 2; code 3 only
        // relays and keeps the loop running.
        Looper.loop();

        int resultCode = this.downloadHandler.getResultCode();

        // 8 means DownloadHandler saw code 1; the file is then expected in external storage's
        // download folder under this.fileName.
        if (resultCode == 8) {

            String folder = FileUtil.getExternalStoragePath() + "/" + "download";
            finishDownload(folder);

        } else {
            sendDoneMessage();
        }

    }

    /**
     * True for http, https, file and content; null or empty gives false.
     */
    public static boolean isRemoteScheme(String scheme) {
        return scheme != null && !scheme.isEmpty() && (scheme.equals("http") || scheme.equals("https")
                || scheme.equals("file") || scheme.equals("content"));
    }

    /**
     * Each cancel check ends with message 14; the other exits leave running true, so run sends
     * that message afterwards.
     */
    private void finishDownload(String folderPath) {

        if (this.cancelled) {
            sendDoneMessage();
            return;
        }

        BookFile bookFile = new BookFile();
        bookFile.filePath = folderPath + "/" + this.fileName;
        bookFile.fileName = this.fileName;
        // Uses the same id formula as run's duplicate check, so a later open of this name finds
        // these rows.
        bookFile.bookId = DrmUtil.encrypt(ReaderUtil.normalizeNfc(bookFile.fileName));

        this.handler.sendEmptyMessage(9);

        int packageFolderResult = FileUtil.makeDirectory(this.appContext, PathConfig.getEpubPackagePath(this.appContext));
        // Results -1 and -2 from makeDirectory map to messages 10 and 11; both end the task.
        if (packageFolderResult == -1) {

            this.handler.sendEmptyMessage(10);
            sendDoneMessage();
            return;
        } else if (packageFolderResult == -2) {

            this.handler.sendEmptyMessage(11);
            sendDoneMessage();
            return;
        }

        if (this.cancelled) {
            sendDoneMessage();
            return;
        }

        FileUtil.buildPath(PathConfig.getEpubPackagePath(this.appContext), "");

        String packageFileName = bookFile.filePath;
        String bookPackagePath = FileUtil.buildPath(PathConfig.getEpubPackagePath(this.appContext),
                bookFile.bookId);

        if (this.cancelled) {
            sendDoneMessage();
            return;
        }

        // Drops any earlier extraction of this id so old files do not mix with the new one.
        if (!this.pdfMode) {
            FileUtil.deleteRecursively(bookPackagePath);
        }

        // Called with false before registering; DataManager.deleteBook(String, boolean) forwards
        // to this same call.
        this.bookStore.setCollectionChecked(bookFile.bookId, false);

        if (!this.pdfMode && !FileUtil.extractBook(packageFileName, bookPackagePath,
                DrmUtil.encrypt(ReaderUtil.normalizeNfc(bookFile.fileName)), this.appContext, this.sourceType)) {

            // Returns without message 14; run sends it next, with resultPath still "".
            this.handler.sendEmptyMessage(12);
            return;

        } else if(this.cancelled) {
            sendDoneMessage();
            return;
        }

        // Set before registering so message 14 reports the new id; it is cleared below if the
        // store rejects the entry.
        this.resultPath = bookFile.bookId;

        ArrayList<BookEntry> list = new ArrayList<BookEntry>();
        BookEntry item = new BookEntry();
        item.epubDir = this.pdfMode ? bookFile.filePath : bookPackagePath;
        item.fileName = bookFile.fileName;
        item.bookId = bookFile.bookId;

        if (this.pdfMode) {
            item.setPdf();
        } else {
            item.setEpub();
        }

        list.add(item);

        ArrayList deniedList = new ArrayList();
        String searchKey = "N";
        // loadBooks returns the entries it rejected; a non-empty list clears resultPath and sends
        // message 13.
        ArrayList removed = this.bookStore.loadBooks(list, searchKey, "N", "Y", this.appContext, deniedList);
        if (removed.size() > 0) {
            this.resultPath = "";
            this.handler.sendEmptyMessage(13);
            sendDoneMessage();
        }
    }

    private void sendDoneMessage() {
        // Posted 500 ms late; clearing running stops run from posting a second one.
        Message msg = this.handler.obtainMessage(14);
        msg.obj = this.resultPath;

        this.handler.sendMessageDelayed(msg, 500L);
        this.running = false;
    }

    public boolean isRunning() {
        return this.running;
    }

    /**
     * Cooperative only: the flags are read between steps, and the downloader is told through its
     * own cancelled field.
     */
    public void cancel() {
        if (this.downloader != null) {
            this.downloader.cancelled = true;
        }

        this.cancelled = true;
    }

    /**
     * Overridden as a no-op, so Thread.interrupt on this task has no effect; use cancel instead.
     */
    public void interrupt() {
        // do nothing
    }

    public void run() {
        this.running = true;
        this.cancelled = false;

        this.resultPath = "";

        if (this.scheme.equals("content")) {
            this.fileName = queryDisplayName(this.appContext.getContentResolver(), this.uri);
            this.fileName = this.fileName.substring(this.fileName.lastIndexOf("/") + 1);
            String temp = this.fileName.toLowerCase();
            // indexOf finds the tag anywhere after position 0, so "a.epub.bak" counts as EPUB and
            // a name that is just ".epub" does not.
            int index = temp.indexOf(".epub");
            if (index > 0) {
                this.fileExtension = ".epub";
                this.pdfMode = false;
            } else {
                index = temp.indexOf(".pdf");
                if (index > 0) {
                    this.fileExtension = ".pdf";
                    this.pdfMode = true;
                } else {
                    this.fileExtension = "";
                    this.pdfMode = false;
                }
            }
        } else {
            // Takes everything after the last '/', query string included; http(s) names are
            // trimmed below.
            this.fileName = this.uriString.substring(
                    this.uriString.lastIndexOf("/") + 1, this.uriString.length());

            String k = this.fileName.toLowerCase();
            int index = k.indexOf(".epub");
            if (index > 0) {
                this.fileExtension = ".epub";
                this.pdfMode = false;
            } else {

                index = k.indexOf(".pdf");
                if (index > 0) {
                    this.fileExtension = ".pdf";
                    this.pdfMode = true;
                } else {
                    this.fileExtension = "";
                    this.pdfMode = false;
                }
            }
            if (!this.fileExtension.equals("")) {
                if ((this.scheme.equals("http")) || (this.scheme.equals("https"))) {
                    // Cuts off a query right after the extension: "book.epub?t=1" has index 4 and
                    // check 9, '?' is there, giving "book.epub".
                    int check = index + this.fileExtension.length();
                    if (check < this.fileName.length()) {
                        if (this.fileName.substring(check, check + 1).equals("?")) {
                            this.fileName = this.fileName.substring(0, check);
                        }
                    }
                }
            }
        }

        // Unknown types and names starting with '.' send message 2 and end the task without
        // message 14.
        if ((this.fileExtension.equals("")) || (this.fileName.substring(0, 1).equals("."))) {
            this.handler.sendEmptyMessage(2);
            return;
        }

        if (this.cancelled) {
            sendDoneMessage();
            return;
        }

        String encryptedName = DrmUtil.encrypt(ReaderUtil.normalizeNfc(this.fileName));
        // Already on the shelf: report its id and skip the copy.
        if (this.bookStore.countBooks(encryptedName) > 0) {
            this.resultPath = encryptedName;
            sendDoneMessage();
            return;
        }

        if (this.cancelled) {
            sendDoneMessage();
            return;
        }

        if ((this.scheme.equals("http")) || (this.scheme.equals("https"))) {

            this.sourceType = 1;
            downloadBook(this.uriString, "http", null);

        } else if (this.scheme.equals("file")) {

            this.sourceType = 2;
            String path = this.uriString.replace("file:", "")
                    .replace("/" + this.fileName, "")
                    .replace("//", "/")
                    .replace("//", "/");
            finishDownload(path);

        } else if (this.scheme.equals("content")) {

            this.sourceType = 1;
            ContentResolver contentResolver = this.appContext.getContentResolver();
            InputStream inputStream = null;

            try {
                inputStream = contentResolver.openInputStream(this.uri);
            } catch (FileNotFoundException neglected) {
            }

            // An unopenable content URI sends message 4 and ends without message 14.
            if (inputStream == null) {
                this.handler.sendEmptyMessage(4);
                return;
            }
            downloadBook(this.uriString, "content", inputStream);
        }

        // Sends message 14 unless a branch already did and cleared running.
        if (this.running) {
            sendDoneMessage();
        }
    }
}
