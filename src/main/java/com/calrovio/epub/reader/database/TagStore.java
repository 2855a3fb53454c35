/*
 * Stores reader tags per book and layout in an SQLite TAG_LIST table, and reads them back, tests
 * them and soft-deletes them. saveTags inserts each tag not already marked deleted. For each one
 * it takes the page from the matching tableOfContentsRaw entry, adjusts it against the spine's
 * TOTAL_PAGE from SPINE_LIST, and attaches the nearest TOC_LIST text at or before that page.
 * loadTags returns only rows with DELETE_YN = 'N'. markDeleted sets DELETE_YN = 'Y' rather than
 * removing the row, which is what isDeleted and getUpdateDate look for. Every method opens its
 * database through DatabaseHelper with the stored context.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.calrovio.epub.reader.entity.ContentItem;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

public class TagStore {

	/**
	 * Context handed to DatabaseHelper.getDatabase and AppPrefs; every method needs it set through
	 * the constructor.
	 */
	private Context context = null;

	public TagStore(Context context) {
		this.context = context;
	}

	/**
	 * Inserts one TAG_LIST row per tag in tagList, all inside a single transaction. Any exception
	 * is printed and swallowed, and the transaction then ends without being marked successful, so
	 * none of the inserts from that call remain.
	 */
	public void saveTags(ArrayList<ContentItem> tagList, int viewMode,int pagesPerSpread, String[] tableOfContentsRaw, int spreadPagesPerRow,
			int viewerSpreadPagesPerRow, EntityBookInfo bookInfo, int listType) {
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		Cursor cursor = null;
		SQLiteStatement statement = null;
		String anchorNodeId = "";

		try {
			db.beginTransaction();

			// tableOfContentsRaw is read from position viewMode onwards, one entry per tag
			int endIndex = viewMode + tagList.size();
			// itemIndex walks tagList from 0 while viewMode, reused as the loop counter, walks
			// tableOfContentsRaw. For example, viewMode 5 with three tags pairs tags 0, 1 and 2
			// with entries 5, 6 and 7.
			int itemIndex = 0;

			for (; viewMode < endIndex; viewMode++) {
				ContentItem contentItem = tagList.get(itemIndex);
				itemIndex++;

				// Tags whose spine index and anchor node already have a DELETE_YN = 'Y' row are
				// skipped, so deleting a tag is not undone by saving it again.
				if (!isDeleted(contentItem)) {
					anchorNodeId = "";

					// Holds the spine's TOTAL_PAGE, not TOC text; it stays 0 when SPINE_LIST has
					// no row for this layout.
					int tocText = 0;

					// The spine lookup filters on the tag's own layout settings, while the TOC
					// lookups below use bookInfo's settings.
					String q = " SELECT  TOTAL_PAGE  FROM SPINE_LIST  WHERE COMPANY_ID = ?  AND   LOGIN_ID = ?"
							+ "  AND   BOOK_ID = ?  AND   SCREEN_ORIENTATION = " + contentItem.screenOrientation + "  AND   PAGE_SPREAD = "
							+ contentItem.pageSpread + "  AND   FONT_SIZE = " + contentItem.fontSize + "  AND   LINE_HEIGHT = "
							+ contentItem.lineHeight + "  AND   FONT_TYPE = " + contentItem.fontType + "  AND   TEXT_ALIGN = "
							+ contentItem.textAlign + "  AND   SPINE_INDEX = " + contentItem.spineIndex + " ";

					// The cursor is reused across iterations, so the previous one is closed before
					// it is replaced.
					if (cursor != null) {
						cursor.close();
					}
					cursor = db.rawQuery(q, new String[] { String.valueOf(contentItem.companyId),
							String.valueOf(contentItem.loginId), String.valueOf(contentItem.bookId) });
					cursor.moveToFirst();

					if (!cursor.isAfterLast()) {
						tocText = cursor.getInt(cursor.getColumnIndex("TOTAL_PAGE"));
					}


					// Only the text before the first ':' is used as the page. For example,
					// "12:xyz" gives "12", and an entry with no ':' is used whole.
					String page = tableOfContentsRaw[viewMode].split(":")[0];
					int pageCalc = 0;
					// With listType 4, the two per-row counts are used the other way round from
					// every other list type, depending on epubFormat.
					if (listType == 4) {

						// 페이지 계산
						if (bookInfo.epubFormat == 3) {
							// clampPage receives the parsed page, a lower bound of 1, the spine's
							// page total and one of the two per-row counts.
							pageCalc = ReaderUtil.clampPage(ReaderUtil.parseRoundedInt(page), 1, tocText, spreadPagesPerRow);
						} else {
							pageCalc = ReaderUtil.clampPage(ReaderUtil.parseRoundedInt(page), 1, tocText, viewerSpreadPagesPerRow);
						}
					} else {
						// 스프레드된 페이지 계산
						if (bookInfo.epubFormat == 3) {
							pageCalc = ReaderUtil.clampPage(ReaderUtil.parseRoundedInt(page), 1, tocText, viewerSpreadPagesPerRow);
						} else {
							pageCalc = ReaderUtil.clampPage(ReaderUtil.parseRoundedInt(page), 1, tocText, spreadPagesPerRow);
						}
					}

					// Company, login and book ids here come from bookInfo, not from the tag, and
					// both TOC queries reuse these arguments.
					String[] bookArgs = { String.valueOf(bookInfo.companyId), String.valueOf(bookInfo.loginId),
							String.valueOf(bookInfo.bookId) };

					// Descending PAGE order puts first the TOC entry with the highest page not
					// above pageCalc in the same spine. For example, entries on pages 1, 8 and 15
					// with pageCalc 10 yield the page-8 text.
					q =  " SELECT  TEXT  FROM TOC_LIST " + 
					" WHERE COMPANY_ID = ? " +
					" AND   LOGIN_ID = ? " +
					" AND   BOOK_ID = ? " +
					" AND   SCREEN_ORIENTATION = " + bookInfo.screenOrientation + " " +
					" AND   PAGE_SPREAD = " + bookInfo.pageSpread + " " +
					" AND   FONT_SIZE = " + bookInfo.fontSize + " " +
					" AND   LINE_HEIGHT = " + bookInfo.lineHeight + " " +
					" AND   FONT_TYPE = " + bookInfo.fontType + " " +
					" AND   TEXT_ALIGN = " + bookInfo.textAlign + " " +
					" AND   SPINE_INDEX = " + contentItem.spineIndex + " " +
					" AND   PAGE <= " + pageCalc + " " +
					" AND   (COL_1 = '' OR COL_1 = '1') " +
					" ORDER BY PAGE DESC ";

					cursor.close();
					cursor = db.rawQuery(q, bookArgs);
					cursor.moveToFirst();

					if (!cursor.isAfterLast()) {
						anchorNodeId = cursor.getString(cursor.getColumnIndex("TEXT"));
					} else {
						// Nothing in the tag's spine starts at or before its page, so the search
						// falls back to earlier spines. The highest spine is taken first, then its
						// last entry. If this also finds nothing, the TOC text stays empty.
						q =  " SELECT  TEXT  FROM TOC_LIST " + 
						" WHERE COMPANY_ID = ? " +
						" AND   LOGIN_ID = ? " +
						" AND   BOOK_ID = ? " +
						" AND   SCREEN_ORIENTATION = " + bookInfo.screenOrientation + " " +
						" AND   PAGE_SPREAD = " + bookInfo.pageSpread + " " +
						" AND   FONT_SIZE = " + bookInfo.fontSize + " " +
						" AND   LINE_HEIGHT = " + bookInfo.lineHeight + " " +
						" AND   FONT_TYPE = " + bookInfo.fontType + " " +
						" AND   TEXT_ALIGN = " + bookInfo.textAlign + " " +
						" AND   SPINE_INDEX < " + contentItem.spineIndex + " " +
						" AND   (COL_1 = '' OR COL_1 = '1') " +
						" ORDER BY SPINE_INDEX DESC, PAGE DESC ";

						cursor.close();
						cursor = db.rawQuery(q, bookArgs);
						cursor.moveToFirst();

						if (!cursor.isAfterLast()) {
							anchorNodeId = cursor.getString(cursor.getColumnIndex("TEXT"));
						}
					}

					// Twenty-seven columns are matched by twenty-seven placeholders; adding a
					// column means keeping the list, the placeholders and the bind indexes in
					// step.
					q = " INSERT INTO TAG_LIST( " + "  COMPANY_ID  " + ",LOGIN_ID  " + ",BOOK_ID  "
							+ ",SPINE_INDEX  " + ",TAG_DATE  " + ",TOC_TEXT  " + ",ANCHORNODE_ID  "
							+ ",ANCHOROFFSET_VALUE  " + ",FOCUSNODE_ID  " + ",FOCUSOFFSET_VALUE  "
							+ ",SCREEN_ORIENTATION  " + ",PAGE_SPREAD  " + ",FONT_SIZE  " + ",LINE_HEIGHT  "
							+ ",FONT_TYPE  " + ",TEXT_ALIGN  " + ",TAG_TYPE  " + ",IMG_SRC  " + ",IMG_ALT  "
							+ ",TABLE_HTML  " + ",TABLE_CAPTION  " + ",TABLE_URL  " + ",TABLE_HEADER_HORI  "
							+ ",TABLE_HEADER_VERT  " + ",HTML_HEAD  " + ",PAGE  " + ",DISTANCE_PAGE  "
							+ ") VALUES (?, ?, ?, ?, ?, "
							+ "?, ?, ?, ?, ?, "
							+ "?, ?, ?, ?, ?, "
							+ "?, ?, ?, ?, ?, "
							+ "?, ?, ?, ?, ?, "
							+ "?, ?) ";

					// The statement is recompiled on every iteration, so the one from the previous
					// tag is closed first.
					if (statement != null) {
						statement.close();
					}
					statement = db.compileStatement(q);
					statement.bindString(1, bookInfo.companyId);
					statement.bindString(2, bookInfo.loginId);
					statement.bindString(3, bookInfo.bookId);
					statement.bindLong(4, contentItem.spineIndex);
					statement.bindString(5, contentItem.tagDate);
					// Column 6, TOC_TEXT, receives the TOC text found above; the tag's own anchor
					// node id goes to ANCHORNODE_ID.
					statement.bindString(6, anchorNodeId);
					statement.bindString(7, contentItem.anchorNodeId);
					statement.bindLong(8, contentItem.anchorOffset);
					statement.bindString(9, contentItem.focusNodeId);
					statement.bindLong(10, contentItem.focusOffset);
					statement.bindLong(11, contentItem.screenOrientation);
					statement.bindLong(12, contentItem.pageSpread);
					statement.bindLong(13, contentItem.fontSize);
					statement.bindLong(14, contentItem.lineHeight);
					statement.bindLong(15, contentItem.fontType);
					statement.bindLong(16, contentItem.textAlign);
					statement.bindLong(17, contentItem.tagType);
					statement.bindString(18, contentItem.imgSrc);
					statement.bindString(19, contentItem.imgAlt);
					statement.bindString(20, contentItem.tableHtml);
					statement.bindString(21, contentItem.tableCaption);
					statement.bindString(22, contentItem.tableUrl);
					statement.bindString(23, contentItem.tableHeaderHori);
					statement.bindString(24, contentItem.tableHeaderVert);
					statement.bindString(25, contentItem.htmlHead);
					statement.bindLong(26, pageCalc);
					// DISTANCE_PAGE stores the pagesPerSpread argument unchanged for every tag in
					// this call.
					statement.bindLong(27, pagesPerSpread);
					statement.execute();
				}
			}
			// Reached only when every tag was processed without an exception; only then do the
			// inserts survive endTransaction.
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if( cursor != null ) {
				cursor.close();
			}
			if( statement != null ) {
				statement.close();
			}
			if( db != null ) {
				db.endTransaction();
			}
		}
	}

	/**
	 * Returns UPDATE_DATE from the first row matching company, book, spine index and anchor node,
	 * whatever the login. It returns the empty string when no row matches or the query throws.
	 */
	public String getUpdateDate(ContentItem contentItem) {
		String updateDate = "";

		SQLiteDatabase db = DatabaseHelper.getDatabase(context);

		String q = " SELECT  UPDATE_DATE  FROM TAG_LIST " + " WHERE COMPANY_ID = ? "
				+ " AND   BOOK_ID = ? " + " AND   SPINE_INDEX = " + contentItem.spineIndex + " "
				+ " AND   ANCHORNODE_ID = ? ";

		Cursor cursor = null;
		try {

			cursor = db.rawQuery(q, new String[] { String.valueOf(contentItem.companyId),
					String.valueOf(contentItem.bookId), String.valueOf(contentItem.anchorNodeId) });
			cursor.moveToFirst();

			if (!cursor.isAfterLast()) {

				updateDate = cursor.getString(cursor.getColumnIndex("UPDATE_DATE"));
			}
		} catch (Exception ex) {
			// on failure the empty date is returned
		} finally {
			if( cursor != null ) {
				cursor.close();
			}
		}
		return updateDate;
	}

	/**
	 * Appends rather than replaces: tagList is not cleared, and rows already read stay in it if a
	 * later one throws. Only rows for the book's current layout, not deleted, with TAG_TYPE equal
	 * to viewMode, are added, ordered by spine index and then page.
	 */
	public void loadTags(ArrayList<ContentItem> tagList, EntityBookInfo entityBookInfo, int viewMode) {
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);

		String q = " SELECT  COMPANY_ID, LOGIN_ID, BOOK_ID, SPINE_INDEX, TAG_DATE, " + " TOC_TEXT, ANCHORNODE_ID, "
				+ "ANCHOROFFSET_VALUE, FOCUSNODE_ID, FOCUSOFFSET_VALUE, " + " IMG_SRC, IMG_ALT, TABLE_HTML, "
				+ "TABLE_CAPTION, TABLE_URL, TABLE_HEADER_HORI, TABLE_HEADER_VERT, HTML_HEAD, " + " PAGE, DISTANCE_PAGE "
				+ " FROM TAG_LIST" + " WHERE COMPANY_ID = ? " + " AND LOGIN_ID = ? " + " AND BOOK_ID = ? "
				+ " AND   SCREEN_ORIENTATION = " + entityBookInfo.screenOrientation + " " + " AND   PAGE_SPREAD = "
				+ entityBookInfo.pageSpread + " " + " AND   FONT_SIZE = " + entityBookInfo.fontSize + " " + " AND   LINE_HEIGHT = "
				+ entityBookInfo.lineHeight + " " + " AND   FONT_TYPE = " + entityBookInfo.fontType + " " + " AND   TEXT_ALIGN = "
				+ entityBookInfo.textAlign + " " + " AND \t DELETE_YN = 'N' " + " AND \t TAG_TYPE = " + viewMode + " "
				+ " ORDER BY SPINE_INDEX, PAGE ";

		Cursor cursor = null;

		try {
			cursor = db.rawQuery(q, new String[] { String.valueOf(entityBookInfo.companyId),
					String.valueOf(entityBookInfo.loginId), String.valueOf(entityBookInfo.bookId) });
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {

				ContentItem contentItem = new ContentItem();

				contentItem.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
				contentItem.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
				contentItem.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
				contentItem.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
				contentItem.tagDate = cursor.getString(cursor.getColumnIndex("TAG_DATE"));
				contentItem.tocText = cursor.getString(cursor.getColumnIndex("TOC_TEXT"));
				contentItem.anchorNodeId = cursor.getString(cursor.getColumnIndex("ANCHORNODE_ID"));
				contentItem.anchorOffset = cursor.getInt(cursor.getColumnIndex("ANCHOROFFSET_VALUE"));
				contentItem.focusNodeId = cursor.getString(cursor.getColumnIndex("FOCUSNODE_ID"));
				contentItem.focusOffset = cursor.getInt(cursor.getColumnIndex("FOCUSOFFSET_VALUE"));

				contentItem.imgSrc = cursor.getString(cursor.getColumnIndex("IMG_SRC"));
				contentItem.imgAlt = cursor.getString(cursor.getColumnIndex("IMG_ALT"));
				contentItem.tableHtml = cursor.getString(cursor.getColumnIndex("TABLE_HTML"));
				contentItem.tableCaption = cursor.getString(cursor.getColumnIndex("TABLE_CAPTION"));
				contentItem.tableUrl = cursor.getString(cursor.getColumnIndex("TABLE_URL"));
				contentItem.tableHeaderHori = cursor.getString(cursor.getColumnIndex("TABLE_HEADER_HORI"));
				contentItem.tableHeaderVert = cursor.getString(cursor.getColumnIndex("TABLE_HEADER_VERT"));
				contentItem.htmlHead = cursor.getString(cursor.getColumnIndex("HTML_HEAD"));

				// PAGE holds the adjusted page computed in saveTags, and DISTANCE_PAGE holds that
				// call's pagesPerSpread.
				contentItem.page = cursor.getInt(cursor.getColumnIndex("PAGE"));
				contentItem.distancePage = cursor.getInt(cursor.getColumnIndex("DISTANCE_PAGE"));
				tagList.add(contentItem);
				cursor.moveToNext();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if( cursor != null ) {
				cursor.close();
			}
		}
	}

	/**
	 * True when at least one row for the same company, login, book, spine index and anchor node
	 * has DELETE_YN = 'Y'. A failed query leaves the count at 0 and so reports false.
	 */
	public boolean isDeleted(ContentItem contentItem) {
		boolean isDeleted = false;
		int count = 0;

		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		String q = " SELECT  COUNT(*) AS CNT  FROM TAG_LIST " + " WHERE \tCOMPANY_ID = ? "
				+ " AND \t\tLOGIN_ID = ? " + " AND \t\tBOOK_ID = ? "
				+ " AND   \tSPINE_INDEX = " + contentItem.spineIndex + " " + " AND   \tANCHORNODE_ID = ? "
				+ " AND \t \tDELETE_YN = 'Y' ";

		Cursor cursor = null;

		try {
			cursor = db.rawQuery(q, new String[] { String.valueOf(contentItem.companyId),
					String.valueOf(contentItem.loginId), String.valueOf(contentItem.bookId),
					String.valueOf(contentItem.anchorNodeId) });
			cursor.moveToFirst();

			// COUNT(*) always yields one row; the loop simply keeps its value.
			while (!cursor.isAfterLast()) {
				count = cursor.getInt(cursor.getColumnIndex("CNT"));
				cursor.moveToNext();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if( cursor != null ) {
				cursor.close();
			}
		}

		isDeleted = (count > 0);
		return isDeleted;
	}

	/**
	 * Soft-deletes the matching rows by setting DELETE_YN = 'Y' and storing the current login id
	 * in COL_1. The match is on company, book, spine index and anchor node, with no login filter.
	 */
	public void markDeleted(ContentItem contentItem) {
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);

		String loginId = AppPrefs.getLoginId(context);

		try {
			db.beginTransaction();
			// SEND_YN depends on this date: a row with no update date is marked 'Y', and one that
			// has a date is marked 'N'.
			String updateDate = getUpdateDate(contentItem);
			// When the decrypted login id equals a fixed literal, the update date is discarded, so
			// the SEND_YN = 'Y' form is always used for that login.
			String drmKey = DrmUtil.decrypt(AppPrefs.getLoginId(context));
			if (drmKey.equals("calrovio user"))
				updateDate = "";

			SQLiteStatement statement;
			if (updateDate.equals(""))
				statement = db.compileStatement(
						" UPDATE TAG_LIST SET "
								+ "   DELETE_YN  = 'Y'   "
								+ ",SEND_YN  = 'Y'   "
								+ ",COL_1  = ? "
								+ " WHERE COMPANY_ID = ? "
								+ " AND   BOOK_ID = ? "
								+ " AND   SPINE_INDEX = "+contentItem.spineIndex+" "
								+ " AND   ANCHORNODE_ID = ? ");
			else
				statement = db.compileStatement(
						" UPDATE TAG_LIST SET "
								+ "   DELETE_YN  = 'Y'   "
								+ ",SEND_YN  = 'N'   "
								+ ",COL_1  = ? "
								+ " WHERE COMPANY_ID = ? "
								+ " AND   BOOK_ID = ? "
								+ " AND   SPINE_INDEX = "+contentItem.spineIndex+" "
								+ " AND   ANCHORNODE_ID = ? ");
			statement.bindString(1, String.valueOf(loginId));
			statement.bindString(2, String.valueOf(contentItem.companyId));
			statement.bindString(3, String.valueOf(contentItem.bookId));
			statement.bindString(4, String.valueOf(contentItem.anchorNodeId));
			// The inner finally closes the statement even when execute throws. The outer catch
			// then skips setTransactionSuccessful, so the update is rolled back.
			try {
				statement.execute();
			} finally {
				statement.close();
			}

			db.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if( db != null ) {
				db.endTransaction();
			}
		}
	}
}
