/*
 * Imports the bundled books on a worker thread. Once copyAssetBooks reports a positive count, it
 * lists the books in the epub_src2 staging folder and unpacks each under an encrypted name in the
 * package path. It then registers them through bookRepository.insertBooks and reports progress to
 * owner.handler. owner.importing is checked again around each step, and once it is false the
 * thread returns without calling finishWork or sending 1300.
 */
package com.calrovio.epub.store.order;

import android.os.Message;

import com.calrovio.epub.reader.config.PathConfig;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.database.EncryptionDao;
import com.calrovio.epub.reader.entity.BookEntry;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.FileUtil;

import java.util.ArrayList;

class ImportBooksThread extends Thread {
	final BookShelfMain owner;

	public ImportBooksThread(BookShelfMain main) {
		super();
		owner = main;
		// showLoading runs on the constructing thread, so the loading view appears before start().
		owner.showLoading("");
	}

	public void run() {
		int validateSdcardFlag = FileUtil.makeDirectory(owner.context, PathConfig.getEpubPackagePath(owner.context));
		// A negative makeDirectory result is sent as message 225 with the code in arg1, and the
		// import stops.
		if(validateSdcardFlag < 0){
			Message m = owner.handler.obtainMessage(225);
			m.arg1 = validateSdcardFlag;
			owner.handler.sendMessage(m);
			return;
		}
		// The staging folder is cleared before the importing flag is read, so files left in it
		// earlier are gone before books are listed from it.
		FileUtil.deleteRecursively(FileUtil.getExternalStoragePath() + PathConfig.rootPath + "/epub_src2");
		if (owner.importing) {
			ArrayList<BookEntry> newBookList = new ArrayList<BookEntry>();
			// Unpacking runs only when copyAssetBooks returns a positive count and the books
			// setting is still 0. Otherwise newBookList stays empty and only the insert step below
			// runs.
			if (owner.copyAssetBooks() > 0
					&& AppPrefs.getBooksSetting(owner.context) == 0) {
				if (!owner.importing) {
					return;
				} else {
					int count = 0;
					ArrayList<BookEntry> books = FileUtil.listBooks(
							FileUtil.buildPath(PathConfig.rootPath + "/epub_src2", ""), 1);
					for (BookEntry book : books) {
						if (!owner.importing) {
							return;
						} else {
							String srcFilePath = FileUtil.buildPath(
									PathConfig.rootPath + "/epub_src2", book.fileName);
							String encryptedFileName = DrmUtil
									.encrypt(book.fileName);
							String targetFilePath = FileUtil.buildPath(
									PathConfig.getEpubPackagePath(owner.context),
									encryptedFileName);
							// Any earlier copy under the same encrypted name is removed, both on
							// disk and in the repository, so importing again replaces it.
							FileUtil.deleteRecursively(targetFilePath);
							owner.bookRepository.deleteBook(encryptedFileName, false);
							// count goes up before extraction and back down on failure, so arg1 of
							// message 1000 is the number unpacked so far. For example, success,
							// failure, success sends 1 and then 2.
							count++;
							boolean success = FileUtil.extractBook(
									srcFilePath, targetFilePath,
									DrmUtil.encrypt(book.fileName), owner.context, 2);
							if (success) {
								if (owner.importing) {
									Message msg = owner.handler.obtainMessage(1000);
									msg.arg1 = count;
									owner.handler.sendMessage(msg);
									BookEntry newBook = new BookEntry();
									newBook.epubDir = FileUtil.buildPath(PathConfig.getEpubPackagePath(owner.context), encryptedFileName);
									newBook.fileName = book.fileName;
									newBook.bookId = encryptedFileName;
									newBookList.add(newBook);
								} else {
									return;
								}
							}else{
								count--;
								if (owner.importing) {
									Message msg = owner.handler.obtainMessage(1100);
									msg.obj = book.fileName;
									owner.handler.sendMessage(msg);
								} else {
									return;
								}
							}
						}
					}
					if (owner.importing) {
						FileUtil.deleteRecursively(FileUtil.getExternalStoragePath()
								+ PathConfig.rootPath + "/epub_src2");
					} else {
						return;
					}
				}
			}
			ArrayList<EntityBookInfo> wrongIpBooks = new ArrayList<EntityBookInfo>();
			// insertBooks fills wrongIpBooks as an output list. A non-empty result sends 1200. An
			// empty one loads encryptions for newBookList and sets the books setting to 1, so the
			// bundled import does not start again.
			ArrayList<BookEntry> validBooks = owner.bookRepository.insertBooks(newBookList, "Y", "N", "Y", owner.context, wrongIpBooks);
			if (validBooks.size() > 0) {
				Message m = owner.handler.obtainMessage(1200);
				owner.handler.sendMessage(m);
			}else{
				EncryptionDao dao = new EncryptionDao(owner.context);
				dao.loadEncryptionsForBooks(newBookList, wrongIpBooks);
				AppPrefs.setBooksSetting(owner.context, 1);
			}
			owner.finishWork();
			owner.handler.sendEmptyMessage(1300);
		}
	}
}
