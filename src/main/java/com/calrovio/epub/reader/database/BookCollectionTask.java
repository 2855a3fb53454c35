/*
 * Declares, as an abstract base, the operations a collection-related task must supply: counting
 * books, loading a collection's books into a list, and reacting to a collection being selected or
 * checked.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;

import java.util.ArrayList;

public abstract class BookCollectionTask {
	/**
	 * Set once by the constructor and left for subclasses to use.
	 */
	protected Context context;
	public BookCollectionTask (Context context) {
		this.context = context;
	}
	public abstract int countBooks(String bookIdKey);
	public abstract ArrayList loadBooks(ArrayList list, String bookIdKey, String collectionId, String companyId, Context context, ArrayList books);
	public abstract void onCollectionSelected(String collectionId);
	public abstract void setCollectionChecked(String newCollectionId, boolean isChecked);
	public abstract void applyCollectionChange(String newCollectionId, boolean isChecked, ArrayList books, String companyId);
}
