/*
 * Imports the files selected in an ImportBookList on a background thread and reports each step to
 * the list's handler. The constructor marks the list as importing and shows progress. run then
 * creates the package folder and walks fileItems: PDFs are recorded with their source path, and
 * other books are extracted into a folder named by the encoded file name. Codes posted include 200
 * per added file, 300 per failed extraction, 301 on a failed license check and 225 when the folder
 * cannot be made. After the loop it may post 500, then always posts 600. Setting currentDepth to
 * 1, as ImportStopThread does, ends the loop early.
 */
package com.calrovio.epub.reader.epub;

import android.os.Message;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.config.PathConfig;
import com.calrovio.epub.reader.database.BookListDao;
import com.calrovio.epub.reader.database.BookListStore;
import com.calrovio.epub.reader.database.EncryptionDao;
import com.calrovio.epub.reader.entity.BookEntry;
import com.calrovio.epub.reader.entity.BookFile;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

class BookImportThread extends Thread {
    final ImportBookList concern;

    /**
     * The constructor updates views, so the object must be created on the UI thread; only run
     * executes in the background.
     */
    public BookImportThread(ImportBookList list) {
        concern = list;
        concern.isImporting = true;
        concern.importedCountView.setText("(" + concern.importedCount + ")");
        concern.showProgress(concern.getString(R.string.import_book_list_msg_importing_book));
    }

    @Override
    public void run() {
        // A negative result means the folder could not be made; it is forwarded as arg1 of message
        // 225, where -1 and -2 choose different dialogs.
        int res = FileUtil.makeDirectory(concern.context, PathConfig.getEpubPackagePath(concern.context));
        if(res>=0){
            // The constant selects case 1, so the store is a BookListStore.
            switch (1) {
                case 1:
                    concern.dataStore = new BookListStore(concern.context);
                    break;
                case 2:
                    concern.dataStore = new BookListDao(concern.context);
                    break;
                default:
                    break;
            }
            // import books from selected items by thread
            ArrayList<BookEntry> bookEntries = new ArrayList<BookEntry>();
            // The loop ends at the last item or as soon as currentDepth becomes 1, whether it is
            // set below on a license failure or by ImportStopThread.
            for (int i = 0; i < concern.fileItems.size() && concern.currentDepth != 1; i++) { //回圈汇入所有被选择的档案
                BookFile f = concern.fileItems.get(i);
                if (f.selected == 1) { //如果是处於checkbox=1档
                    String srcPath = f.filePath; //档案清单中的原始路径
                    // The encoded name serves as the collection key, the destination folder and
                    // the book id.
                    String dstName = DrmUtil.encrypt(ReaderUtil.normalizeNfc(f.fileName)); //给予一个转码的名称(译为:遮挡档名)
                    String dstPath = FileUtil.buildPath(PathConfig.getEpubPackagePath(concern.context), dstName); //转码后的路径

                    // Rechecking currentDepth between steps lets a stop request take effect
                    // partway through a file, before this file's progress message is sent.
                    if(concern.currentDepth == 1) break;
                    if(f.fileName.toLowerCase().endsWith(".pdf")){ //如果是PDF档
                        if(f.fileName.substring(0,1).equals(".")) continue;//略过隐藏档

                            concern.dataStore.setCollectionChecked(dstName, false);
                            concern.importedCount++;
                            if(concern.currentDepth == 1) break;
                            Message msg = concern.handler.obtainMessage(200);
                            msg.arg1 = concern.importedCount;
                            msg.arg2 = i;
                            concern.handler.sendMessage(msg);

                            BookEntry bookInfo = new BookEntry();
                            // A PDF keeps its original path as epubDir; the other branch points
                            // epubDir at the extracted folder instead.
                            bookInfo.epubDir = concern.fileItems.get(i).filePath;
                            bookInfo.fileName = concern.fileItems.get(i).fileName;
                            bookInfo.bookId = dstName;
                            bookInfo.setPdf();
                            bookEntries.add(bookInfo);
                    }
                    else{
                            // The destination is cleared first, so this also runs for hidden files
                            // that are skipped on the next line.
                            FileUtil.deleteRecursively(dstPath);
                            //略过隐藏档
                            if(f.fileName.substring(0,1).equals(".")) continue;

                            concern.dataStore.setCollectionChecked(dstName, false);
                            concern.importedCount++;

                            // The count was already raised, so a failed check lowers it again
                            // before ending the whole import.
                            if(!FileUtil.isLicenseValid(srcPath)){
                                concern.importedCount--;
                                concern.handler.sendEmptyMessage(301);
                                concern.currentDepth = 1; //中止汇入
                                break;
                            }

                            boolean isSuccess = FileUtil.extractBook(srcPath, dstPath, DrmUtil.encrypt(ReaderUtil.normalizeNfc(f.fileName)), concern.context, 2);

                            if (isSuccess) {
                                if (concern.currentDepth == 1) break;
                                Message msg = concern.handler.obtainMessage(200);
                                msg.arg1 = concern.importedCount;
                                msg.arg2 = i; //已汇入的档案索引
                                concern.handler.sendMessage(msg);

                                BookEntry bookInfo = new BookEntry();
                                bookInfo.epubDir = FileUtil.buildPath(PathConfig.getEpubPackagePath(concern.context), dstName);
                                bookInfo.fileName = concern.fileItems.get(i).fileName;
                                bookInfo.bookId = dstName;

                                bookEntries.add(bookInfo);
                            } else {
                                // Undoes the increment made above; the file name then travels as
                                // msg.obj so the handler can name it in a toast.
                                concern.importedCount--;

                                if(concern.currentDepth == 1) break;

                                //send message to the handler to inform the fail to import book
                                Message msg = concern.handler.obtainMessage(300);
                                msg.obj = f.fileName;
                                concern.handler.sendMessage(msg);
                            }
                    }

                }
            }// end for loop


            ArrayList booksInfo = new ArrayList();
            // A non-empty list from loadBooks triggers message 500, which ImportBookHandler shows
            // as a DRM-not-supported notice.
            if(concern.dataStore.loadBooks(bookEntries, "N", "N", "Y", concern.context, booksInfo).size()>0)
                concern.handler.sendMessage(concern.handler.obtainMessage(500));

            // The same entries and the booksInfo list given to loadBooks are passed to the
            // encryption store.
            EncryptionDao encDao = new EncryptionDao(concern.context);
            encDao.loadEncryptionsForBooks(bookEntries, booksInfo);

            //reset importing flag
            concern.isImporting = false;
            // ImportStopThread polls the isImporting flag cleared just above; message 600 makes
            // the handler call resetLoadingState.
            concern.handler.sendEmptyMessage(600);
        }
        else{
            Message msg = concern.handler.obtainMessage(225);
            msg.arg1 = res;
            concern.handler.sendMessage(msg);
        }
    }
}
