/*
 * Reads FILE_BOOK_LIST back as BookFile objects and appends them to the caller's list. Each file
 * is marked as already imported when a BOOK_LIST row for the current company has the same import
 * file name. Rows come back with root directories first, then directories before files, then by
 * name ignoring case.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calrovio.epub.reader.entity.BookFile;

import java.util.ArrayList;

public final class FileListLoader extends BaseFileListStore {

	public FileListLoader(Context context) {
		super(context);
	}
	
	@Override
	public void loadFileList(ArrayList<BookFile> fileList) {
		
		SQLiteDatabase db = DatabaseHelper.getDatabase(this.context);
		String query = "";
		Cursor cur = null;	
		
		// The left outer join keeps every file row, and the CASE turns a match into 1 and no match
		// into 0; several BOOK_LIST rows with one name give that file once per match.
		query =   " SELECT  A.ITEM_SEL_CHK, A.DEPTH, A.ROOT_DIR, A.IS_DIRECTORY, "
				+ "         A.FILE_PATH, A.FILE_NAME, A.FILE_SIZE, A.FILE_DATE, "
				+ "         CASE WHEN B.BOOK_ID IS NULL THEN 0 ELSE 1 END AS ALREADY_IMPORTED, CAN_READ "
	            + " FROM FILE_BOOK_LIST A "
	            + " LEFT OUTER JOIN BOOK_LIST B "
	            + " ON  A.FILE_NAME = B.EPUB_IMPORT_FILE_NAME "
	            + " AND B.COMPANY_ID = ? "
	            + " ORDER BY A.ROOT_DIR DESC, A.IS_DIRECTORY DESC, UPPER(A.FILE_NAME) ASC ";
		// The company id is bound as text to the single placeholder.
		String[] args = new String[] { String.valueOf(AppPrefs.getCompanyId(context)) };

		try {
			cur = db.rawQuery(query, args);
			
			// On an empty result the cursor is already past the end, so the loop adds nothing.
			cur.moveToFirst();
						
			while (!cur.isAfterLast()) {
				
				BookFile bookFile = new BookFile();
				bookFile.selected = cur.getInt(cur.getColumnIndex("ITEM_SEL_CHK"));
				bookFile.depth = cur.getInt(cur.getColumnIndex("DEPTH"));
				bookFile.rootDir = cur.getInt(cur.getColumnIndex("ROOT_DIR"));
				bookFile.isDirectory = cur.getInt(cur.getColumnIndex("IS_DIRECTORY"));
				bookFile.filePath = cur.getString(cur.getColumnIndex("FILE_PATH"));
				bookFile.fileName = cur.getString(cur.getColumnIndex("FILE_NAME"));
				bookFile.fileSize = cur.getString(cur.getColumnIndex("FILE_SIZE"));
				bookFile.fileDate = cur.getString(cur.getColumnIndex("FILE_DATE"));
				bookFile.alreadyImported = cur.getInt(cur.getColumnIndex("ALREADY_IMPORTED"));
				bookFile.canRead = cur.getInt(cur.getColumnIndex("CAN_READ"));
				
				// The list is not cleared first, so rows are appended after whatever the caller
				// passed in.
				fileList.add(bookFile);
				cur.moveToNext();
			}
		} catch (Exception ex) {
			throw new RuntimeException("Could not load the file list", ex);
		} finally {
			// On an error, fileList keeps the rows added before the failure and the error is thrown on.
			if (cur != null) {
				cur.close();
			}
		}
	}

}
