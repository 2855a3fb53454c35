/*
 * Imports downloaded book files into the app's EPUB package directory on a background thread,
 * reporting back to the bookshelf through its downloadHandler. It first creates the package
 * directory, then walks shelf.deleteList, clearing each book's target folder, dropping its old
 * rows and extracting the file into a folder named by its bookId. The loop stops early once
 * shelf.reloadFlag becomes 1. Afterwards it records a single BookEntry built from the list's first
 * element and posts message 4. Failures post message 6 or 225 instead.
 */
package com.calrovio.epub.store.order;

import android.os.Message;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.config.PathConfig;
import com.calrovio.epub.reader.database.EncryptionDao;
import com.calrovio.epub.reader.entity.BookEntry;
import com.calrovio.epub.reader.entity.BookFile;
import com.calrovio.epub.reader.entity.DownloadStatus;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.FileUtil;

import java.util.ArrayList;

class BookImportThread extends Thread {
    /**
     * Sent as obj with every message posted back; its message field carries the error text on
     * failure.
     */
    private DownloadStatus book = null;

    final BookShelfMain shelf;

    public BookImportThread(BookShelfMain shelf, DownloadStatus book) {
        super();
        this.shelf = shelf;
        this.book = book;
    }

    @Override
    public void run() {
        // 建立目錄
        int iResult = FileUtil.makeDirectory(this.shelf.context, PathConfig.getEpubPackagePath(this.shelf.context));
        // A negative result means the directory could not be made; that code is forwarded as arg1
        // of message 225.
        if (iResult >= 0) {
            // reloadFlag is read on every pass, so setting it to 1 from another thread stops the
            // remaining files from being imported.
            for (int i = 0; (i < this.shelf.deleteList.size()) && (this.shelf.reloadFlag != 1); i++) {
                BookFile bookFile = (BookFile) this.shelf.deleteList.get(i);

                // 取得專案路徑(書籍暫存路徑)
                String sourcePath = bookFile.filePath;

                // 取得系統路徑(書籍解壓縮路徑)
                String targetPath = FileUtil.buildPath(PathConfig.getEpubPackagePath(this.shelf.context), bookFile.bookId);

                if (this.shelf.reloadFlag == 1)
                    break;

                // 清空書籍解壓縮路徑
                FileUtil.deleteRecursively(targetPath);

                // 判斷是否為系統檔
                if (bookFile.fileName.substring(0, 1).equals(".")) {
                    Message message = this.shelf.downloadHandler.obtainMessage(6);
                    this.book.message = this.shelf.getString(R.string.open_in_importing_error);
                    message.obj = this.book;
                    this.shelf.downloadHandler.sendMessage(message);
                    return;
                }

                // remove the book's old rows before it is extracted again
                this.shelf.bookRepository.deleteBook(bookFile.bookId, false);

                // 將書籍(書籍暫存路徑)解壓縮至指定路徑(書籍解壓縮路徑)
                if (!FileUtil.extractBook(sourcePath, targetPath, DrmUtil.encrypt(bookFile.fileName), this.shelf.context, 1)) {
                    Message message = this.shelf.downloadHandler.obtainMessage(6);
                    this.book.message = this.shelf.getString(R.string.open_in_importing_error);
                    message.obj = this.book;
                    this.shelf.downloadHandler.sendMessage(message);
                    return;
                }

                // Checked again after extraction, which can take a while, before starting the next
                // file.
                if (this.shelf.reloadFlag == 1) {
                    break;
                }

            }

            // 更新書籍資料庫
            ArrayList<BookEntry> insertData = new ArrayList<>();
            BookEntry bookEntry = new BookEntry();
            // Only the first list entry is recorded, and its path matches the targetPath the loop
            // built for that book.
            bookEntry.epubDir = FileUtil.buildPath(PathConfig.getEpubPackagePath(this.shelf.context), ((BookFile) this.shelf.deleteList.get(0)).bookId);
            bookEntry.fileName = ((BookFile) this.shelf.deleteList.get(0)).fileName;
            bookEntry.bookId = ((BookFile) this.shelf.deleteList.get(0)).bookId;
            insertData.add(bookEntry);
            // The same list object is passed to both insertBooks and loadEncryptionsForBooks.
            ArrayList encryptionList = new ArrayList();

            this.shelf.bookRepository.insertBooks(insertData, "Y", "N", "N", this.shelf.context, encryptionList);
            new EncryptionDao(this.shelf.context).loadEncryptionsForBooks(insertData, encryptionList);

            // 更新書籍螢幕(BookShelfMain)
            Message importedMessage = this.shelf.downloadHandler.obtainMessage(4); // 書籍下載解壓縮成功之後
            importedMessage.obj = this.book;
            // Posted with a 20 ms delay instead of immediately.
            this.shelf.downloadHandler.sendMessageDelayed(importedMessage, 20);
        } else {
            Message errorMessage = this.shelf.downloadHandler.obtainMessage(225);
            errorMessage.arg1 = iResult;
            errorMessage.obj = this.book;
            this.shelf.downloadHandler.sendMessage(errorMessage);
        }
    }
}
