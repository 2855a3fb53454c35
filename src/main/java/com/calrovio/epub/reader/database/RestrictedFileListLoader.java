/*
 * Reads FILE_BOOK_LIST back as BookFile objects and appends them to the caller's list. A file
 * counts as already imported only when a BOOK_LIST row with its name matches the current company
 * and a login id built by passing a fixed string through DrmUtil.encrypt. Rows are ordered with
 * root directories first, then directories before files, then by name ignoring case.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calrovio.epub.reader.entity.BookFile;
import com.calrovio.epub.reader.util.DrmUtil;

import java.util.ArrayList;

public final class RestrictedFileListLoader extends BaseFileListStore {

	public RestrictedFileListLoader(Context context) {
		super(context);
	}
	
	@Override
	public void loadFileList(ArrayList<BookFile> fileList) {
		
		SQLiteDatabase db = DatabaseHelper.getDatabase(this.context);
		String query = "";
		Cursor cur = null;	
		
		// Each file row is kept by the left outer join; ALREADY_IMPORTED is 1 only when both
		// company and login match, and one file row is returned per matching BOOK_LIST row.
		query =   " SELECT  A.ITEM_SEL_CHK, A.DEPTH, A.ROOT_DIR, A.IS_DIRECTORY, "
				+ "         A.FILE_PATH, A.FILE_NAME, A.FILE_SIZE, A.FILE_DATE, "
				+ "         CASE WHEN B.BOOK_ID IS NULL THEN 0 ELSE 1 END AS ALREADY_IMPORTED, CAN_READ "
	            + " FROM FILE_BOOK_LIST A "
	            + " LEFT OUTER JOIN BOOK_LIST B "
	            + " ON  A.FILE_NAME = B.EPUB_IMPORT_FILE_NAME "
	            + " AND B.COMPANY_ID = ? "
	            + " AND B.LOGIN_ID = ? "
	            + " ORDER BY A.ROOT_DIR DESC, A.IS_DIRECTORY DESC, UPPER(A.FILE_NAME) ASC ";
		// The order of these values must follow the placeholders: company id first, login id
		// second.
		String[] args = new String[] {
				String.valueOf(AppPrefs.getCompanyId(context)),
				String.valueOf(DrmUtil.encrypt("calrovio user")) };

		try {
			cur = db.rawQuery(query, args);
			
			// An empty result leaves the cursor past the end, so nothing is added.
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
				
				// Entries are appended and the list is never cleared here.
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
