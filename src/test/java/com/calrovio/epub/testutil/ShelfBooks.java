/*
 * Derives a book id by encrypting the normalized file name, extracts the EPUB into the package
 * folder under that id, then registers one BookEntry with the book list store. It returns that id,
 * or null when extraction fails.
 */
package com.calrovio.epub.testutil;

import android.content.Context;

import com.calrovio.epub.reader.config.PathConfig;
import com.calrovio.epub.reader.database.BookListStore;
import com.calrovio.epub.reader.entity.BookEntry;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.File;
import java.util.ArrayList;

/** Puts an EPUB on the shelf with the calls that ImportBookList's BookImportThread makes. */
public final class ShelfBooks {

	private ShelfBooks() {
	}

	/** Imports the file and returns its book id (the encrypted file name). */
	public static String importEpub(Context context, File epub) {
		String fileName = epub.getName();
		FileUtil.makeDirectory(context, PathConfig.getEpubPackagePath(context));
		// The id depends only on the file name, not its contents, so two files with the same name
		// get the same id and destination folder.
		String bookId = DrmUtil.encrypt(ReaderUtil.normalizeNfc(fileName));
		String dstPath = FileUtil.buildPath(PathConfig.getEpubPackagePath(context), bookId);
		BookListStore store = new BookListStore(context);
		store.setCollectionChecked(bookId, false);
		// On failure this returns before loadBooks, but the collection flag set just above stays
		// written.
		if (!FileUtil.extractBook(epub.getPath(), dstPath, bookId, context, 2)) {
			return null;
		}
		BookEntry entry = new BookEntry();
		entry.epubDir = dstPath;
		entry.fileName = fileName;
		entry.bookId = bookId;
		ArrayList<BookEntry> entries = new ArrayList<BookEntry>();
		entries.add(entry);
		store.loadBooks(entries, "N", "N", "Y", context, new ArrayList());
		return bookId;
	}
}
