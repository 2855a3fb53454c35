/*
 * Stores user-made book collections in two SQLite tables: BOOK_COLLECTION_LIST has one row per
 * collection, and BOOK_COLLECTION_REF_LIST links collection ids to book ids. Each method gets the
 * database from DatabaseHelper, runs its own query or transaction, and reports the outcome as a
 * NameResult. The exceptions are the count and single-collection lookups, which return 0 or null
 * on failure. Collection rows come back to callers packed into BookSummary fields, and
 * updateCollectionOrder reads that same layout back. Listing and search take their sort order from
 * AppPrefs.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.calrovio.epub.reader.entity.BookSummary;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

public class CollectionStore {
	/**
	 * Used only to open the database and to read AppPrefs settings.
	 */
	private Context context;

	public CollectionStore(Context context) { 
		this.context = context;
	}
	
	//컬렉션 리스트 개수 불러오기 
	public int getCollectionCount() {
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		int count = 0;
		String sql = "SELECT COUNT(*) AS COLLECTION_COUNT FROM BOOK_COLLECTION_LIST";		
		
		Cursor cursor = null;
		try {			
			cursor = db.rawQuery(sql, null);			
			cursor.moveToFirst();			
			// Any exception is swallowed and leaves count at 0, so an empty table and a failed
			// query look the same to callers.
			count = cursor.getInt(cursor.getColumnIndex("COLLECTION_COUNT"));			
		} catch (Exception e) {} 
		finally {
			if (cursor != null) cursor.close();
		}
		return count;
	}
	
	//신규 컬렉션 생성하기 
	public NameResult addCollection(String name) {
		NameResult nameResult = NameResult.SUCCESS;
		// Only null and zero-length names are rejected here; a name made of spaces passes and is
		// stored as is.
		if (name == null || name.isEmpty()) {
			nameResult = NameResult.ERR_INVALID_NAME;
			return nameResult;
		}		
		
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		
		// sqlEscapeString wraps the name in single quotes and doubles any apostrophe inside it, so
		// it can be placed straight into the SQL.
		String sql = "SELECT COUNT(*) AS CNT FROM BOOK_COLLECTION_LIST WHERE COLLECTION_NAME = " 
				+ DatabaseUtils.sqlEscapeString(name) + " ";
		
		//동일한 이름이 있는지 체크
		long cnt = 0;					
		Cursor cursor = null;
		
		try {
			cursor = db.rawQuery(sql, null);
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				cnt = cursor.getInt(cursor.getColumnIndex("CNT"));				
			}
		} catch (Exception e) {
			nameResult = NameResult.FAIL;
		} finally {
			if (cursor != null) cursor.close();
		}
		
		// A failed lookup returns FAIL before any insert; otherwise a nonzero count means an exact
		// name match already exists.
		if (nameResult == NameResult.FAIL) return nameResult;
		if (cnt != 0) {
			nameResult = NameResult.ERR_DUPLICATED_NAME;
			return nameResult;
		} 

		DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(db, "BOOK_COLLECTION_LIST");
		String now = ReaderUtil.currentTimestamp();
		// The id is a fixed prefix plus the same timestamp that is stored as CREATION_DATE.
		String id = "CALROVIO_CID_" + now;
		try {
			db.beginTransaction();
			final int colIndexId = helper.getColumnIndex("COLLECTION_ID");
			final int colIndexName = helper.getColumnIndex("COLLECTION_NAME");
			final int colIndexCreationDate = helper.getColumnIndex("CREATION_DATE");
			helper.prepareForInsert();
			helper.bind(colIndexId, id);			
			helper.bind(colIndexName, name);									
			helper.bind(colIndexCreationDate, now);			 				
			
			long rowId = helper.execute();
			// InsertHelper.execute returns -1 on failure, and only a positive row id marks the
			// transaction successful; otherwise endTransaction in the finally block rolls the
			// insert back.
			if (rowId < 1) { //새로 생긴 행이 없을 때 에러 처리 
				nameResult = NameResult.FAIL;
			} else {
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
			nameResult = NameResult.FAIL;
		} finally {
			if (helper != null) helper.close();
			if (db != null) db.endTransaction();			
		}				
		return nameResult;
	}
	
	//컬렉션 레퍼런스 추가하기 
	public NameResult addBookToCollection(String collectionId, String bookId) {
		NameResult nameResult = NameResult.SUCCESS;
		
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		// The reference key is the plain concatenation of the two ids, for example collection "C1"
		// and book "B7" give "C1B7".
		String refId = collectionId + bookId;
		
		String sql = "SELECT COUNT(*) AS CNT FROM BOOK_COLLECTION_REF_LIST WHERE REF_ID = ? ";
		
		//이미 컬렉션에 존재하는지 확인 
		long cnt = 0;					
		Cursor cursor = null;
		
		try {
			cursor = db.rawQuery(sql, new String[] { refId });
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				cnt = cursor.getInt(cursor.getColumnIndex("CNT"));				
			}
		} catch (Exception e) {
			nameResult = NameResult.FAIL;
		} finally {
			if (cursor != null) cursor.close();
		}
		
		if (nameResult == NameResult.FAIL) return nameResult;
		// A link that already exists returns SUCCESS without inserting, so adding the same book
		// twice leaves one row.
		if (cnt != 0) return nameResult;

		DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(db, "BOOK_COLLECTION_REF_LIST");
		String now = ReaderUtil.currentTimestamp();
		try {
			db.beginTransaction();
			final int colIndexRefId = helper.getColumnIndex("REF_ID");
			final int colIndexCollectionId = helper.getColumnIndex("COLLECTION_ID");
			final int colIndexBookId = helper.getColumnIndex("BOOK_ID");
			final int colIndexRefDate = helper.getColumnIndex("REF_DATE");
			helper.prepareForInsert();
			helper.bind(colIndexRefId, refId);			
			helper.bind(colIndexCollectionId, collectionId);									
			helper.bind(colIndexBookId, bookId);
			helper.bind(colIndexRefDate, now);
			
			long rowId = helper.execute();
			if (rowId < 1) { //새로 생긴 행이 없을 때 에러 처리 
				nameResult = NameResult.FAIL;
			} else {
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
			nameResult = NameResult.FAIL;
		} finally {
			if (helper != null) helper.close();
			if (db != null) db.endTransaction();			
		}		
		return nameResult;
	}
	
	//컬렉션 리스트 읽어오기
	public NameResult loadCollections(ArrayList list) {
		NameResult nameResult = NameResult.SUCCESS;
		
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		String sql = "";
		
		String sortQuery = "";
		// Only values 1 to 3 add an ORDER BY; any other value leaves row order to SQLite.
		int sortType = AppPrefs.getCollectionSort(context);
		if (sortType == 1) { //사용자 지정순
			sortQuery = " ORDER BY PRIORITY_LEVEL DESC, USER_SEQ";	
		} else if (sortType == 2) { //이름순
			sortQuery = " ORDER BY PRIORITY_LEVEL DESC, UPPER(COLLECTION_NAME), CREATION_DATE DESC";
		} else if (sortType == 3) { //날짜순
			sortQuery = " ORDER BY PRIORITY_LEVEL DESC, CREATION_DATE DESC, UPPER(COLLECTION_NAME)";
		}
		// The correlated subquery counts references per collection, giving 0 for an empty
		// collection.
		sql = "SELECT A.COLLECTION_ID, A.COLLECTION_NAME, A.DEFAULT_YN, A.USER_SEQ, " 
				+ " \t(SELECT COUNT(*) FROM BOOK_COLLECTION_REF_LIST B" 
				+ " \t\tWHERE B.COLLECTION_ID = A.COLLECTION_ID) AS BOOK_COUNT " 
				+ " FROM BOOK_COLLECTION_LIST A " + sortQuery ;		
		
		Cursor cursor = null;
		try {			
			cursor = db.rawQuery(sql, null);			
			cursor.moveToFirst();			
			while (!cursor.isAfterLast()) {							
				BookSummary book = new BookSummary();
				// The collection fields are packed into BookSummary: title holds the collection
				// id, author the name, coverPath DEFAULT_YN, id USER_SEQ and progress the book
				// count.
				book.title = cursor.getString(cursor.getColumnIndex("COLLECTION_ID")); 
				book.author = cursor.getString(cursor.getColumnIndex("COLLECTION_NAME"));
				book.coverPath = cursor.getString(cursor.getColumnIndex("DEFAULT_YN"));
				book.id = cursor.getInt(cursor.getColumnIndex("USER_SEQ"));
				book.progress = cursor.getInt(cursor.getColumnIndex("BOOK_COUNT"));
				
				list.add(book);				
				cursor.moveToNext();
			}
		} catch (Exception e) {
			nameResult = NameResult.FAIL;
		} finally { 
			if (cursor != null) cursor.close();
		}
		return nameResult;
	}
	
	//컬렉션 검색 
	public NameResult searchCollections(ArrayList list, String keyword) {
		NameResult nameResult = NameResult.SUCCESS;		
		
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		String sql = "";
		
		String[] focusBooks = new String[] { 
				"A.COLLECTION_ID", "A.COLLECTION_NAME"
				, "A.DEFAULT_YN", "A.USER_SEQ"
		};
		
		String companyId = AppPrefs.getCompanyId(context);
		// keyword must be non-null, since toUpperCase runs outside the try. Escaping "o'neil"
		// gives "'O''NEIL'", and the substring strips the outer quotes to leave O''NEIL for
		// embedding inside '%...%'.
		String userKw = DatabaseUtils.sqlEscapeString(keyword.toUpperCase());
		userKw = userKw.substring(1, userKw.length()-1); 
		// The company filter applies only to book-field matches. A collection whose name matches
		// is returned for any company, even when it has no books, because the joined C columns are
		// then null.
		String where = "(C.COMPANY_ID = ? AND (UPPER(C.TITLE) LIKE '%" + userKw + "%' " //기본 도서 검색
				+ "OR UPPER(C.CREATOR) LIKE '%" + userKw + "%' " 
				+ "OR UPPER(C.PUBLISHER) LIKE '%" + userKw + "%' )) "
				+ "OR UPPER(A.COLLECTION_NAME) LIKE '%" + userKw + "%' "; //컬렉션 이름 검색 
		
		String sortQuery = "";
		
		int sortType = AppPrefs.getCollectionSort(context);
		if (sortType == 1) { //사용자 지정순
			sortQuery = "PRIORITY_LEVEL DESC, USER_SEQ";	
		} else if (sortType == 2) { //이름순
			sortQuery = "PRIORITY_LEVEL DESC, UPPER(COLLECTION_NAME), CREATION_DATE DESC";
		} else if (sortType == 3) { //날짜순
			sortQuery = "PRIORITY_LEVEL DESC, CREATION_DATE DESC, UPPER(COLLECTION_NAME)";
		}
		
		// The left joins give one row per collection and book. Distinct plus grouping by
		// A.COLLECTION_ID collapses these back to one row per collection.
		sql = SQLiteQueryBuilder.buildQueryString(true, 
				  "BOOK_COLLECTION_LIST A " 
				+ " LEFT OUTER JOIN BOOK_COLLECTION_REF_LIST B "
				+ " ON B.COLLECTION_ID = A.COLLECTION_ID "
				+ " LEFT OUTER JOIN BOOK_LIST C "
				+ " ON C.BOOK_ID = B.BOOK_ID"
				, focusBooks //구문에 명시하고자 하는 Projection Column들
				, where, "A.COLLECTION_ID", null,
				sortQuery, null);
		
		Cursor cursor = null;
		try {			
			// The only placeholder is the company id; the keyword is already embedded in the WHERE
			// text.
			cursor = db.rawQuery(sql, new String[] { companyId });			
			cursor.moveToFirst();			
			while (!cursor.isAfterLast()) {							
				BookSummary book = new BookSummary();
				book.title = cursor.getString(cursor.getColumnIndex("COLLECTION_ID")); 
				book.author = cursor.getString(cursor.getColumnIndex("COLLECTION_NAME"));
				book.coverPath = cursor.getString(cursor.getColumnIndex("DEFAULT_YN"));
				// Unlike loadCollections, no book count is selected here, so progress keeps its
				// default.
				book.id = cursor.getInt(cursor.getColumnIndex("USER_SEQ"));
				
				list.add(book);				
				cursor.moveToNext();
			}
		} catch (Exception e) {
			nameResult = NameResult.FAIL;
		} finally { 
			if (cursor != null) cursor.close();
		}
		return nameResult;
	}
	
	//컬렉션 이름 변경 
	public NameResult renameCollection(String collectionId, String newName) {
		NameResult nameResult = NameResult.SUCCESS;
		if (newName == null || newName.isEmpty()) {
			nameResult = NameResult.ERR_INVALID_NAME;
			return nameResult;
		}
		
		// The check covers every collection, including the one being renamed, so renaming to its
		// current name gives ERR_DUPLICATED_NAME.
		String sql = "SELECT COUNT(*) AS CNT FROM BOOK_COLLECTION_LIST WHERE COLLECTION_NAME = " 
				+ DatabaseUtils.sqlEscapeString(newName) + " ";		
				
		//동일한 이름이 있는지 체크
		long cnt = 0;
		
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, null);
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {				
				cnt = cursor.getInt(cursor.getColumnIndex("CNT"));				
			}
		} catch (Exception e) {
			nameResult = NameResult.FAIL;
		} finally {
			if (cursor != null) cursor.close();
		}
		
		if (nameResult == NameResult.FAIL) return nameResult;
		if (cnt != 0) {
			nameResult = NameResult.ERR_DUPLICATED_NAME;
			return nameResult;
		} 
		
		try {
			db.beginTransaction();			
			String updateSql = "UPDATE BOOK_COLLECTION_LIST "
					+ " SET COLLECTION_NAME = " + DatabaseUtils.sqlEscapeString(newName) + " "
					+ " WHERE COLLECTION_ID = ? ";
			
			// An id that matches no row updates nothing and still returns SUCCESS.
			db.execSQL(updateSql, new Object[] { collectionId });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			nameResult = NameResult.FAIL;
		} finally {
			if (db != null) db.endTransaction();
		}	
		
		return nameResult;
	}
	
	//컬렉션 순서 변경 
	public NameResult updateCollectionOrder(ArrayList list) {
		NameResult nameResult = NameResult.SUCCESS;
		
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		
		try { 
			db.beginTransaction();
			// List position becomes USER_SEQ starting at 1, so the third entry gets 3; the sort by
			// user order then follows this list.
			for (int i = 0; i < list.size(); i++) {
				BookSummary book = (BookSummary) list.get(i);
				String sql = " UPDATE BOOK_COLLECTION_LIST "
						+ " SET USER_SEQ = " + (i+1) 
						+ " WHERE COLLECTION_ID = ?";
				// book.title holds the collection id, as filled by loadCollections and
				// searchCollections.
				db.execSQL(sql, new Object[] { book.title });					
			}
			// All updates share one transaction, so one failing update rolls back the whole
			// reordering; an empty list commits nothing and returns SUCCESS.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			nameResult = NameResult.FAIL;
		} finally {
			if (db != null) db.endTransaction();
		}
		return nameResult;
	}
	
	//컬렉션 하나 불러오기
	public BookSummary getCollection(String collectionId) {
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		String sql = "";
		
		sql = "SELECT A.COLLECTION_ID, A.COLLECTION_NAME, A.DEFAULT_YN, A.USER_SEQ, " 
				+ " \t(SELECT COUNT(*) FROM BOOK_COLLECTION_REF_LIST B" 
				+ " \t\tWHERE B.COLLECTION_ID = A.COLLECTION_ID) AS BOOK_COUNT " 
				+ " FROM BOOK_COLLECTION_LIST A " 
				+ " WHERE COLLECTION_ID = ? " ;		
		
		BookSummary book = null;
		
		Cursor cursor = null;
		try {			
			cursor = db.rawQuery(sql, new String[] { collectionId });			
			cursor.moveToFirst();
			// With no matching row the method returns null, and it also returns null when an
			// exception is swallowed.
			if (cursor.getCount() > 0) {
				book = new BookSummary();
				book.title = cursor.getString(cursor.getColumnIndex("COLLECTION_ID")); 
				book.author = cursor.getString(cursor.getColumnIndex("COLLECTION_NAME"));
				book.coverPath = cursor.getString(cursor.getColumnIndex("DEFAULT_YN"));
				book.id = cursor.getInt(cursor.getColumnIndex("USER_SEQ"));
				book.progress = cursor.getInt(cursor.getColumnIndex("BOOK_COUNT"));
			}			
		} catch (Exception e) {} 
		finally { 			
			if (cursor != null) cursor.close();
		}
		return book;
	}
	
	//컬렉션 삭제하기 
	public NameResult deleteCollection(String collectionId) {
		NameResult nameResult = NameResult.SUCCESS;
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		
		try {
			db.beginTransaction();
			// References are removed and committed in their own transaction before the collection
			// row is deleted. If the second delete fails, the collection remains with no books.
			String dropRefSql = "DELETE FROM BOOK_COLLECTION_REF_LIST WHERE COLLECTION_ID = ? ";
			db.execSQL(dropRefSql, new Object[] { collectionId });			
			db.setTransactionSuccessful();
		} catch (Exception e) {
			nameResult = NameResult.FAIL;
		} finally {
			if (db != null) db.endTransaction();
		}		
		
		if (nameResult == NameResult.FAIL) return nameResult;
		
		// Reached only when the reference delete succeeded.
		try { 
			db.beginTransaction();
			String sql = "DELETE FROM BOOK_COLLECTION_LIST WHERE COLLECTION_ID = ? ";
			db.execSQL(sql, new Object[] { collectionId });			
			db.setTransactionSuccessful();
		} catch (Exception e) {
			nameResult = NameResult.FAIL;
		} finally {
			if (db != null) db.endTransaction();
		}
		return nameResult;
	}
	
	//컬렉션에서 책 하나 제거하기
	public NameResult removeBookFromCollection(String collectionId, String bookId) {
		NameResult nameResult = NameResult.SUCCESS;
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);

		try {
			db.beginTransaction();
			String sql = "DELETE FROM BOOK_COLLECTION_REF_LIST "
					+ "WHERE COLLECTION_ID = ? AND BOOK_ID = ? ";
			// Removing a book that is not in the collection deletes nothing and still returns
			// SUCCESS.
			db.execSQL(sql, new Object[] { collectionId, bookId });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			nameResult = NameResult.FAIL;
		} finally {
			if (db != null) db.endTransaction();
		}
		return nameResult;
	}
}
