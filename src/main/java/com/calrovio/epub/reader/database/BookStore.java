/*
 * Abstract base for book storage: it keeps the Context given at construction and declares the
 * methods subclasses implement to save and remove books, load spines, track reading position,
 * insert bookmarks and update book info.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;

import com.calrovio.epub.reader.entity.AnnotationEntity;
import com.calrovio.epub.reader.entity.EntityBookInfo;

import java.util.ArrayList;

public abstract class BookStore {
	/**
	 * The constructor stores it as given, and it stays available to every subclass method.
	 */
	protected Context context;

	public BookStore(Context context) {
		this.context = context;
	}

	public abstract void saveBookList(ArrayList bookList);
	
	public abstract void removeBook(EntityBookInfo book);
	
	public abstract void addBookToList(ArrayList bookList, EntityBookInfo book);

	public abstract ArrayList loadSpineList(EntityBookInfo book);

	public abstract int saveReadPosition(EntityBookInfo book, int spineIndex, int spinePage);
	
	public abstract int insertBookmark(AnnotationEntity item);
	
	public abstract void updateBookInfo(EntityBookInfo book, String bookTitle, String bookCreator, String bookPublisher, int gridPosition, String thumbPath);

	public abstract AnnotationEntity loadBookInfo(EntityBookInfo book, String epubWwwDir);

	public abstract void updateSpinePage(EntityBookInfo book, int spineIndex, int spinePage);
}
