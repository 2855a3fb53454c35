/*
 * Reads and updates per-book page layout records in a SQLite database. SPINE_LIST rows hold each
 * spine file's page count and page offset, and TOC_LIST rows hold table-of-contents entries. Every
 * query narrows rows by company, login and book id, bound as parameters, and by the six layout
 * settings from EntityBookInfo (orientation, page spread, font size, line height, font type, text
 * align), so each layout keeps its own page counts. Each concrete method opens the database
 * through DatabaseHelper with the shared context, closes its cursor in finally, and on any
 * exception returns whatever default or partial result it had built. Inserting rows, initializing,
 * reading book info, counting pages and saving progress are left to subclasses.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.entity.Size;
import com.calrovio.epub.reader.entity.SpineItem;
import com.calrovio.epub.reader.entity.TocItem;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

public abstract class SpineDao {
	/**
	 * Used to open the database in every concrete method, and in deleteBook to read the current
	 * company and login ids.
	 */
	protected Context context;

	public SpineDao(Context context) {
		this.context = context;
	}

	/**
	 * Implemented by subclasses; the concrete methods below only select, update or delete rows and
	 * never insert them.
	 */
	public abstract void initialize(EntityBookInfo bookInfo, Context appContext);
	public abstract EntityBookInfo getBookInfo(String bookId);

	/* 스파인 */
	public abstract void insertSpine(EntityBookInfo bookInfo, TocItem spineItem, int orderNo, int reflowPageCount);

	/**
	 * Returns one item per spine, ordered by SPINE_INDEX, holding only TOTAL_PAGE and
	 * DISTANCE_PAGE; the list is empty if no rows match or the query fails.
	 */
	public ArrayList <SpineItem> getSpinePageList(EntityBookInfo bookInfo) {
		Cursor cursor = null;
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		ArrayList <SpineItem> spineItems = new ArrayList <SpineItem>();

		try {
			String query
			= " SELECT  TOTAL_PAGE, DISTANCE_PAGE  FROM SPINE_LIST  WHERE COMPANY_ID = ?  AND   LOGIN_ID = ?  AND   BOOK_ID = ?  AND   SCREEN_ORIENTATION = "+ bookInfo.screenOrientation +"  AND   PAGE_SPREAD = "+ bookInfo.pageSpread +"  AND   FONT_SIZE = "+ bookInfo.fontSize +"  AND   LINE_HEIGHT = "+ bookInfo.lineHeight +"  AND   FONT_TYPE = "+ bookInfo.fontType +"  AND   TEXT_ALIGN = "+ bookInfo.textAlign +"  ORDER BY SPINE_INDEX ";
			cursor = db.rawQuery(query, new String[] {bookInfo.companyId, bookInfo.loginId, bookInfo.bookId});
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				SpineItem item = new SpineItem();

				item.totalPage = cursor.getInt(cursor.getColumnIndex("TOTAL_PAGE"));
				item.distancePage = cursor.getInt(cursor.getColumnIndex("DISTANCE_PAGE"));

				spineItems.add(item);

				cursor.moveToNext();
			}

			//시작 페이지 계산
			int startPage = 0;
			// The book's page total is the last spine's DISTANCE_PAGE plus its TOTAL_PAGE. For
			// example, a last spine with DISTANCE_PAGE 40 and TOTAL_PAGE 12 gives 52, which is
			// then written into every item's bookTotalPage.
			if (spineItems.size() > 0) {
				startPage = spineItems.get(spineItems.size()  -1).totalPage + spineItems.get(spineItems.size()  -1).distancePage;
			}

			for (int i = 0; i < spineItems.size(); i++) {
				spineItems.get(i).bookTotalPage = startPage;
			}

		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return spineItems;
	}

	/**
	 * Runs the same filter as getSpinePageList but copies every column, and appends to the
	 * caller's list instead of clearing it.
	 */
	public void loadSpineList(ArrayList <SpineItem> spineItems, EntityBookInfo bookInfo) {
		Cursor cursor = null;
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);

		try {
			String query
			= " SELECT  COMPANY_ID, LOGIN_ID, BOOK_ID, SCREEN_ORIENTATION, PAGE_SPREAD, FONT_SIZE, LINE_HEIGHT, FONT_TYPE, TEXT_ALIGN, SPINE_INDEX,          OPF_DIR, HREF, TOTAL_PAGE, DISTANCE_PAGE, COMPLETE_YN  FROM SPINE_LIST  WHERE COMPANY_ID = ?  AND   LOGIN_ID = ?  AND   BOOK_ID = ?  AND   SCREEN_ORIENTATION = "+ bookInfo.screenOrientation +"  AND   PAGE_SPREAD = "+ bookInfo.pageSpread +"  AND   FONT_SIZE = "+ bookInfo.fontSize +"  AND   LINE_HEIGHT = "+ bookInfo.lineHeight +"  AND   FONT_TYPE = "+ bookInfo.fontType +"  AND   TEXT_ALIGN = "+ bookInfo.textAlign +"  ORDER BY SPINE_INDEX ";
			cursor = db.rawQuery(query, new String[] {bookInfo.companyId, bookInfo.loginId, bookInfo.bookId});
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				SpineItem item = new SpineItem();

				item.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
				item.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
				item.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
				item.screenOrientation = cursor.getInt(cursor.getColumnIndex("SCREEN_ORIENTATION"));
				item.pageSpread = cursor.getInt(cursor.getColumnIndex("PAGE_SPREAD"));
				item.fontSize = cursor.getInt(cursor.getColumnIndex("FONT_SIZE"));
				item.lineHeight = cursor.getInt(cursor.getColumnIndex("LINE_HEIGHT"));
				item.fontType = cursor.getInt(cursor.getColumnIndex("FONT_TYPE"));
				item.textAlign = cursor.getInt(cursor.getColumnIndex("TEXT_ALIGN"));

				item.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
				item.opfDir = cursor.getString(cursor.getColumnIndex("OPF_DIR"));
				item.href = cursor.getString(cursor.getColumnIndex("HREF"));
				item.totalPage = cursor.getInt(cursor.getColumnIndex("TOTAL_PAGE"));
				item.distancePage = cursor.getInt(cursor.getColumnIndex("DISTANCE_PAGE"));
				item.completeYn = cursor.getString(cursor.getColumnIndex("COMPLETE_YN"));

				spineItems.add(item);

				cursor.moveToNext();
			}

			//시작 페이지 계산
			int startPage = 0;
			// The total comes from the list's last element and is written to every element,
			// including any the caller had already put in the list; with an empty list nothing is
			// set.
			if (spineItems.size() > 0) {
				startPage = spineItems.get(spineItems.size()  -1).totalPage + spineItems.get(spineItems.size()  -1).distancePage;
			}

			for (int i = 0; i < spineItems.size(); i++) {
				spineItems.get(i).bookTotalPage = startPage;
			}

		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns 1 when at least one spine row, or one TOC row with COL_1 empty or '1', in this
	 * layout still has COMPLETE_YN = 'N'; otherwise it returns 0, which is also the result when
	 * the query fails.
	 */
	public int hasIncompleteSpine(EntityBookInfo bookInfo) {
		Cursor cursor = null;
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		int result = 0;
		try {
			String query
			= " SELECT  BOOK_ID  FROM SPINE_LIST  WHERE COMPANY_ID = ?  AND   LOGIN_ID = ?  AND   BOOK_ID = ?  AND   SCREEN_ORIENTATION = "+ bookInfo.screenOrientation +"  AND   PAGE_SPREAD = "+ bookInfo.pageSpread +"  AND   FONT_SIZE = "+ bookInfo.fontSize +"  AND   LINE_HEIGHT = "+ bookInfo.lineHeight +"  AND   FONT_TYPE = "+ bookInfo.fontType +"  AND   TEXT_ALIGN = "+ bookInfo.textAlign +"  AND   COMPLETE_YN = 'N'  UNION ALL  SELECT  BOOK_ID  FROM TOC_LIST  WHERE COMPANY_ID = ?  AND   LOGIN_ID = ?  AND   BOOK_ID = ?  AND   SCREEN_ORIENTATION = "+ bookInfo.screenOrientation +"  AND   PAGE_SPREAD = "+ bookInfo.pageSpread +"  AND   FONT_SIZE = "+ bookInfo.fontSize +"  AND   LINE_HEIGHT = "+ bookInfo.lineHeight +"  AND   FONT_TYPE = "+ bookInfo.fontType +"  AND   TEXT_ALIGN = "+ bookInfo.textAlign +"  AND   (COL_1 = '' OR COL_1 = '1')  AND   COMPLETE_YN = 'N'  LIMIT 1 OFFSET 0 ";
			// The id triple is passed twice because each half of the UNION ALL has its own three
			// placeholders; LIMIT 1 caps the combined result, so only existence is checked.
			cursor = db.rawQuery(query, new String[] {bookInfo.companyId, bookInfo.loginId, bookInfo.bookId, bookInfo.companyId, bookInfo.loginId, bookInfo.bookId});
			cursor.moveToFirst();

			if (!cursor.isAfterLast()) {
				result = 1;
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Looks up the spine whose HREF equals the link as given, its ReaderUtil.urlDecode form, or
	 * the form with only %20 turned into spaces; returns -1 when none match.
	 */
	public int findSpineIndex(EntityBookInfo bookInfo, String href) {
		Cursor cursor = null;
		int result = -1;
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		String encodedUrl = ReaderUtil.urlDecode(href);
		// href must not be null: replace runs outside the try, so a null reaches the caller as a
		// NullPointerException.
		String encodedUrl2 = href.replace("%20", " ");
		
		try {
			String query
			= " SELECT  SPINE_INDEX  FROM SPINE_LIST  WHERE COMPANY_ID = ?  AND   LOGIN_ID = ?  AND   BOOK_ID = ?"
			+ "  AND   SCREEN_ORIENTATION = "+ bookInfo.screenOrientation +"  AND   PAGE_SPREAD = "+ bookInfo.pageSpread
			+ "  AND   FONT_SIZE = "+ bookInfo.fontSize +"  AND   LINE_HEIGHT = "+ bookInfo.lineHeight +"  AND   FONT_TYPE = "+ bookInfo.fontType
			+ "  AND   TEXT_ALIGN = "+ bookInfo.textAlign
			+ "  AND   (HREF = ?         OR HREF = ?         OR HREF = ? )";
			
			cursor = db.rawQuery(query, new String[] {bookInfo.companyId, bookInfo.loginId, bookInfo.bookId, href, encodedUrl, encodedUrl2});
			cursor.moveToFirst();

			// If several spines match one of the three forms, only the first returned row is used.
			if (!cursor.isAfterLast()) {
				result = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Builds OPF_DIR + "/" + HREF for the spine at bookInfo.spineIndex, so OEBPS and ch1.xhtml
	 * give OEBPS/ch1.xhtml; returns an empty string when no row matches.
	 */
	public String getSpineHref(EntityBookInfo bookInfo) {
		Cursor cursor = null;
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		String result = "";
		try {
			String query
			= " SELECT  OPF_DIR, HREF  FROM SPINE_LIST  WHERE COMPANY_ID = ?  AND   LOGIN_ID = ?  AND   BOOK_ID = ?  AND   SCREEN_ORIENTATION = "+ bookInfo.screenOrientation +"  AND   PAGE_SPREAD = "+ bookInfo.pageSpread +"  AND   FONT_SIZE = "+ bookInfo.fontSize +"  AND   LINE_HEIGHT = "+ bookInfo.lineHeight +"  AND   FONT_TYPE = "+ bookInfo.fontType +"  AND   TEXT_ALIGN = "+ bookInfo.textAlign +"  AND   SPINE_INDEX = "+ bookInfo.spineIndex +" ";
			cursor = db.rawQuery(query, new String[] {bookInfo.companyId, bookInfo.loginId, bookInfo.bookId});
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				result = cursor.getString(cursor.getColumnIndex("OPF_DIR")) +"/"+ cursor.getString(cursor.getColumnIndex("HREF"));
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}
	
	/**
	 * Counts the spine rows stored for this book in the current layout; returns 0 when there are
	 * none or the query fails.
	 */
	public int getSpineCount(EntityBookInfo bookInfo) {
		Cursor cursor = null;
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);

		int result = 0;

		try {
			String query
			= " SELECT  COUNT(*) AS CNT  FROM SPINE_LIST  WHERE COMPANY_ID = ?  AND   LOGIN_ID = ?  AND   BOOK_ID = ?  AND   SCREEN_ORIENTATION = "+ bookInfo.screenOrientation +"  AND   PAGE_SPREAD = "+ bookInfo.pageSpread +"  AND   FONT_SIZE = "+ bookInfo.fontSize +"  AND   LINE_HEIGHT = "+ bookInfo.lineHeight +"  AND   FONT_TYPE = "+ bookInfo.fontType +"  AND   TEXT_ALIGN = "+ bookInfo.textAlign +" ";

			cursor = db.rawQuery(query, new String[] {bookInfo.companyId, bookInfo.loginId, bookInfo.bookId});
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				result = cursor.getInt(cursor.getColumnIndex("CNT"));
			}

		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	public abstract int getPageCount(EntityBookInfo bookInfo);

	/**
	 * Checks each spine's cached file on disk, sets COMPLETE_YN to 'N' for every spine whose file
	 * is missing, and returns how many spines were marked.
	 */
	public int markMissingFiles(EntityBookInfo bookInfo) {
		Cursor cursor = null;
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		int result = 0;
		try {
			// All updates run in one transaction. They are committed only when
			// setTransactionSuccessful is reached, so an exception partway through makes
			// endTransaction roll them back.
			db.beginTransaction();
			String query
			= "   SELECT  SPINE_INDEX, OPF_DIR    FROM SPINE_LIST    WHERE COMPANY_ID = ?    AND   LOGIN_ID = ?    AND   BOOK_ID = ?    AND   SCREEN_ORIENTATION = "+ bookInfo.screenOrientation +"    AND   PAGE_SPREAD = "+ bookInfo.pageSpread +"    AND   FONT_SIZE = "+ bookInfo.fontSize +"    AND   LINE_HEIGHT = "+ bookInfo.lineHeight +"    AND   FONT_TYPE = "+ bookInfo.fontType +"    AND   TEXT_ALIGN = "+ bookInfo.textAlign +" ";

			cursor = db.rawQuery(query, new String[] {bookInfo.companyId, bookInfo.loginId, bookInfo.bookId});
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				int spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
				String spineDir = cursor.getString(cursor.getColumnIndex("OPF_DIR"));

				// 스파인별 캐시 파일이 없으면 미완료로 표시
				spineDir = spineDir + "/k01320cgiceestd71ebf2nd";
				// The path is OPF_DIR, then a fixed subdirectory, then a fixed file-name prefix
				// followed by the spine index, so each spine has its own file.
				String tempFilePath = spineDir + "/in6b0fiedfald26" + spineIndex;
				if (!FileUtil.fileExists(tempFilePath)) {
					query = " UPDATE SPINE_LIST SET    COMPLETE_YN = 'N'  WHERE COMPANY_ID = ?  AND   LOGIN_ID = ?  AND   BOOK_ID = ?  AND   SCREEN_ORIENTATION = "+ bookInfo.screenOrientation +"  AND   PAGE_SPREAD = "+ bookInfo.pageSpread +"  AND   FONT_SIZE = "+ bookInfo.fontSize +"  AND   LINE_HEIGHT = "+ bookInfo.lineHeight +"  AND   FONT_TYPE = "+ bookInfo.fontType +"  AND   TEXT_ALIGN = "+ bookInfo.textAlign +"  AND   SPINE_INDEX = "+ spineIndex +" ";

					db.execSQL(query, new Object[] {bookInfo.companyId, bookInfo.loginId, bookInfo.bookId});
					++result ;
				}

				cursor.moveToNext();
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			if (db != null) {
				db.endTransaction();
			}
		}

		return result;
	}

	/**
	 * Maps a book-wide page number to a spine. The matching spine covers pages DISTANCE_PAGE+1
	 * through DISTANCE_PAGE+TOTAL_PAGE, and the result puts the spine index in width and the page
	 * within that spine in height.
	 */
	public Size findSpinePosition(EntityBookInfo bookInfo, String startPageStr) {
		Cursor cursor = null;
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		Size result = new Size();
		int startPage = ReaderUtil.parseIntOrZero(startPageStr);
		String query
		= " SELECT  SPINE_INDEX, DISTANCE_PAGE  FROM SPINE_LIST  WHERE COMPANY_ID = ?  AND   LOGIN_ID = ?  AND   BOOK_ID = ?  AND   SCREEN_ORIENTATION = "+ bookInfo.screenOrientation +"  AND   PAGE_SPREAD = "+ bookInfo.pageSpread +"  AND   FONT_SIZE = "+ bookInfo.fontSize +"  AND   LINE_HEIGHT = "+ bookInfo.lineHeight +"  AND   FONT_TYPE = "+ bookInfo.fontType +"  AND   TEXT_ALIGN = "+ bookInfo.textAlign +"  AND   DISTANCE_PAGE < "+ startPage +" AND   TOTAL_PAGE + DISTANCE_PAGE >= "+ startPage;
		try {
			cursor = db.rawQuery(query, new String[] {bookInfo.companyId, bookInfo.loginId, bookInfo.bookId});
			cursor.moveToFirst();
			// Example: startPageStr "45" matches a spine with DISTANCE_PAGE 40 and TOTAL_PAGE 12
			// (40 < 45 <= 52), giving width = that SPINE_INDEX and height = 45 - 40 = 5. If no
			// spine matches, the Size is returned as constructed.
			if (!cursor.isAfterLast()) {
				result.width = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
				result.height = ReaderUtil.parseIntOrZero(startPageStr) - cursor.getInt(cursor.getColumnIndex("DISTANCE_PAGE"));
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	/* 목차 */
	public void loadTocList(ArrayList <TocItem> entries, EntityBookInfo bookInfo) {
		// Appends one TocItem per TOC entry to entries, ordered by spine and then by TOC_INDEX.
		Cursor cursor = null;
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		String lastTocText = bookInfo.title;
		// The LEFT OUTER JOIN keeps spines that have no matching TOC row. Such a spine yields one
		// entry with empty TEXT and FRAGMENT_ID and page 1, so it takes the previous title through
		// the rule below. TOC rows are limited to COL_1 empty or '1', the same filter that
		// hasIncompleteSpine uses.
		String query
		= " SELECT  A.SPINE_INDEX, A.TOTAL_PAGE, A.DISTANCE_PAGE, A.COMPLETE_YN,          CASE WHEN B.TEXT IS NULL THEN '' ELSE B.TEXT END AS TEXT,          CASE WHEN B.FRAGMENT_ID IS NULL THEN '' ELSE B.FRAGMENT_ID END AS FRAGMENT_ID,          CASE WHEN B.PAGE IS NULL THEN 1 ELSE B.PAGE END AS TOC_PAGE  FROM SPINE_LIST A  LEFT OUTER JOIN TOC_LIST B  ON    A.COMPANY_ID = B.COMPANY_ID  AND   A.LOGIN_ID = B.LOGIN_ID  AND   A.BOOK_ID = B.BOOK_ID  AND   A.SCREEN_ORIENTATION = B.SCREEN_ORIENTATION  AND   A.PAGE_SPREAD = B.PAGE_SPREAD  AND   A.FONT_SIZE = B.FONT_SIZE  AND   A.LINE_HEIGHT = B.LINE_HEIGHT  AND   A.FONT_TYPE = B.FONT_TYPE  AND   A.TEXT_ALIGN = B.TEXT_ALIGN  AND   A.SPINE_INDEX = B.SPINE_INDEX  AND   (B.COL_1 = '' OR B.COL_1 = '1')  WHERE A.COMPANY_ID = ?  AND   A.LOGIN_ID = ?  AND   A.BOOK_ID = ?  AND   A.SCREEN_ORIENTATION = "+ bookInfo.screenOrientation +"  AND   A.PAGE_SPREAD = "+ bookInfo.pageSpread +"  AND   A.FONT_SIZE = "+ bookInfo.fontSize +"  AND   A.LINE_HEIGHT = "+ bookInfo.lineHeight +"  AND   A.FONT_TYPE = "+ bookInfo.fontType +"  AND   A.TEXT_ALIGN = "+ bookInfo.textAlign +"  ORDER BY A.SPINE_INDEX, B.TOC_INDEX ";

		try {
			cursor = db.rawQuery(query, new String[] {bookInfo.companyId, bookInfo.loginId, bookInfo.bookId});
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				TocItem item = new TocItem();

				item.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
				item.totalPage = cursor.getInt(cursor.getColumnIndex("TOTAL_PAGE"));
				item.distancePage = cursor.getInt(cursor.getColumnIndex("DISTANCE_PAGE"));
				item.completeYn = cursor.getString(cursor.getColumnIndex("COMPLETE_YN"));
				item.title = cursor.getString(cursor.getColumnIndex("TEXT"));
				// Empty TEXT reuses the latest non-empty text. Rows before any text get
				// bookInfo.title.
				if (item.title.equals("")) {
					item.title = lastTocText;
				} else {
					lastTocText = item.title;
				}

				item.fragmentId = cursor.getString(cursor.getColumnIndex("FRAGMENT_ID"));
				item.page = cursor.getInt(cursor.getColumnIndex("TOC_PAGE"));

				entries.add(item);

				cursor.moveToNext();
			}

			//전체 페이지 수 및 완료 구분 업데이트
			int pageCount = entries.get(entries.size() - 1).totalPage + entries.get(entries.size() - 1).distancePage;
			String completeYn = entries.get(entries.size() - 1).completeYn;

			// Every entry gets the last row's TOTAL_PAGE + DISTANCE_PAGE as bookTotalPage, plus that
			// row's COMPLETE_YN. If no rows were read into an empty list, get(-1) throws, the
			// exception is swallowed, and the list stays empty.
			for (int i = 0; i < entries.size(); i++) {
				entries.get(i).bookTotalPage = pageCount;
				entries.get(i).completeYn = completeYn;
			}

		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Removes the current user's spine, SMIL, TOC, bookmark and pen rows for one book, taking the
	 * company and login ids from AppPrefs rather than from an EntityBookInfo.
	 */
	public void deleteBook(String bookId) {
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		String companyId = AppPrefs.getCompanyId(context);
		String loginId = AppPrefs.getLoginId(context);

		try {
			// All six statements share one transaction, so either every delete takes effect or, if
			// any statement throws, none do.
			db.beginTransaction();
			String query;
			Object[] args = new Object[] {companyId, loginId, bookId};
			query = " DELETE FROM SPINE_LIST WHERE COMPANY_ID = ?  AND LOGIN_ID = ?  AND BOOK_ID = ?";
			db.execSQL(query, args);

			query = " DELETE FROM SMIL_LIST WHERE COMPANY_ID = ?  AND LOGIN_ID = ?  AND BOOK_ID = ?";
			db.execSQL(query, args);

			query = " DELETE FROM TOC_LIST WHERE COMPANY_ID = ?  AND LOGIN_ID = ?  AND BOOK_ID = ?";
			db.execSQL(query, args);

			query = " DELETE FROM BOOKMARK_PAGE_LIST WHERE COMPANY_ID = ?  AND LOGIN_ID = ?  AND BOOK_ID = ?";
			db.execSQL(query, args);

			query = " DELETE FROM PEN_PAGE_LIST WHERE COMPANY_ID = ?  AND LOGIN_ID = ?  AND BOOK_ID = ?";
			db.execSQL(query, args);

			// This statement has no WHERE clause, so it empties SEARCH_TEXT_LIST for every book
			// and user.
			query = " DELETE FROM SEARCH_TEXT_LIST ";
			db.execSQL(query);

			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
	}

	/* 이어보기 */
	public abstract void saveProgress(EntityBookInfo bookInfo, int spineIndex, int spinePageNo);
}
