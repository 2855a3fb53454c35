/*
 * Replaces the whole FILE_BOOK_LIST table with a given list of BookFile entries and leaves reading
 * the table back to subclasses through loadFileList. saveFileList deletes every row, then inserts
 * one row per entry, all in one transaction. The delete and the inserts commit together only when
 * every insert succeeds, so a failed insert leaves the previous table contents in place.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.calrovio.epub.reader.entity.BookFile;

import java.util.ArrayList;

public abstract class BaseFileListStore {

	/**
	 * Subclasses use this context to open the database and read preferences.
	 */
	protected Context context;
			
	public BaseFileListStore(Context context) {
		this.context = context;
	}
			
	public void saveFileList(ArrayList<BookFile> fileList) {
		
		SQLiteDatabase db = DatabaseHelper.getDatabase(this.context);
		DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "FILE_BOOK_LIST");
		BookFile bookFile = null;
		// Starting at 1 means an empty list still commits, which leaves the table empty.
		long executeVal = 1;
		
		int iCountColumnIndex = 0;
		int iDepthIndex = 0;
		int iRootDirIndex = 0;
		int iIsDirectoryIndex = 0;
		int iFilePathIndex = 0;
		int iFileNameIndex = 0;
		int iFileSizeIndex = 0;
		int iFileDateIndex= 0;
		int iAlreadyImportedIndex = 0;
		int iCanReadIndex = 0;
		
		try {
			db.beginTransaction();
			
			db.execSQL(" DELETE FROM FILE_BOOK_LIST ");
		
			// Column positions are looked up once before the loop, so each row only binds values
			// by position and never searches by name.
			iCountColumnIndex = ih.getColumnIndex("ITEM_SEL_CHK");
			iDepthIndex = ih.getColumnIndex("DEPTH");
			iRootDirIndex = ih.getColumnIndex("ROOT_DIR");
			iIsDirectoryIndex = ih.getColumnIndex("IS_DIRECTORY");
			iFilePathIndex = ih.getColumnIndex("FILE_PATH");
			iFileNameIndex = ih.getColumnIndex("FILE_NAME");
			iFileSizeIndex = ih.getColumnIndex("FILE_SIZE");
			iFileDateIndex = ih.getColumnIndex("FILE_DATE");
			iAlreadyImportedIndex = ih.getColumnIndex("ALREADY_IMPORTED");
			iCanReadIndex = ih.getColumnIndex("CAN_READ");
			
			for (int i = 0; i < fileList.size(); i++) {
				bookFile = fileList.get(i);
				
				ih.prepareForInsert();
				
				ih.bind(iCountColumnIndex, bookFile.selected);
				ih.bind(iDepthIndex , bookFile.depth);
				ih.bind(iRootDirIndex, bookFile.rootDir);
				ih.bind(iIsDirectoryIndex, bookFile.isDirectory);
				ih.bind(iFilePathIndex, bookFile.filePath);
				ih.bind(iFileNameIndex, bookFile.fileName);
				ih.bind(iFileSizeIndex, bookFile.fileSize);
				ih.bind(iFileDateIndex, bookFile.fileDate);
				ih.bind(iAlreadyImportedIndex, bookFile.alreadyImported);
				ih.bind(iCanReadIndex, bookFile.canRead);
			
				executeVal = ih.execute();
				
				// The value from execute is treated as a row id; any value below 1 counts as a
				// failure, stops the loop and keeps the transaction from being marked successful.
				if (executeVal < 1) {
					executeVal = -1;
					break;
				} else {
					executeVal = 1;
				}
			}
			
			if (executeVal > 0) {
				db.setTransactionSuccessful();
			}
		} catch(Exception ex) {
			// Any error is rethrown unchecked; the finally block still ends the transaction
			// without the success mark, so the delete and any inserts are rolled back.
			throw new RuntimeException(ex);
		} finally {
			if (ih != null) {
				ih.close();
			}
			
			if (db != null) {
				// Without a prior setTransactionSuccessful call, endTransaction rolls back
				// everything done since beginTransaction.
				db.endTransaction();
			}
		}
	}
	
	public abstract void loadFileList(ArrayList<BookFile> fileList);
	
}
