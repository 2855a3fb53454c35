/*
 * Reads and writes per-layout pagination records for a book in two SQLite tables, SPINE_LIST (one
 * row per spine item) and TOC_LIST (one row per table-of-contents entry). Every query keys rows by
 * company, login and book ids plus six layout values (screen orientation, page spread, font size,
 * line height, font type, text align), so each layout combination keeps its own page numbers.
 * Loaders fill a caller-supplied list, and updaters write TOTAL_PAGE, DISTANCE_PAGE or PAGE inside
 * a transaction while moving COMPLETE_YN among 'N', 'Y' and 'M'. Subclasses supply the abstract
 * loaders and TOC page recalculation, and every method takes its database from
 * DatabaseHelper.getDatabase with the stored context.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calrovio.epub.reader.entity.AnnotationEntity;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.entity.SpineItem;
import com.calrovio.epub.reader.entity.TocItem;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

public abstract class ReadingProgressDao {
	/**
	 * Passed to DatabaseHelper.getDatabase and AppPrefs.getPageConfig on every call, so it must
	 * stay valid for as long as this object is used.
	 */
	protected Context context;

	public ReadingProgressDao(Context context) {
		this.context = context;
	}

	/**
	 * Appends every spine row for this book and layout whose SPINE_INDEX is at or above
	 * bookInfo.spineIndex, in ascending index order, whatever its COMPLETE_YN value. For example,
	 * with spineIndex 3 and rows 0 to 7 stored, rows 3 to 7 are added.
	 */
	public void loadSpines(ArrayList spines, EntityBookInfo bookInfo) {
		SQLiteDatabase db = null;
		Cursor c = null;

		db = DatabaseHelper.getDatabase(context);

		// The three ids are bound as parameters, while the six layout values and the start index
		// are written into the SQL text as numbers. A stored row matches only if all six layout
		// values are equal.
		String sql = " SELECT  COMPANY_ID, LOGIN_ID, BOOK_ID, SCREEN_ORIENTATION, PAGE_SPREAD, FONT_SIZE, LINE_HEIGHT, FONT_TYPE, TEXT_ALIGN, SPINE_INDEX,"
				+ "          OPF_DIR, HREF, TOTAL_PAGE, DISTANCE_PAGE, COMPLETE_YN" + " FROM SPINE_LIST"
				+ " WHERE COMPANY_ID = ? " + "  AND   LOGIN_ID = ? "
				+ "  AND   BOOK_ID = ? " + "  AND   SCREEN_ORIENTATION = " + bookInfo.screenOrientation + " "
				+ "  AND   PAGE_SPREAD = " + bookInfo.pageSpread + " " + "  AND   FONT_SIZE = " + bookInfo.fontSize + " "
				+ "  AND   LINE_HEIGHT = " + bookInfo.lineHeight + " " + "  AND   FONT_TYPE = " + bookInfo.fontType + " "
				+ "  AND   TEXT_ALIGN = " + bookInfo.textAlign + " " + "  AND   SPINE_INDEX >= " + bookInfo.spineIndex + " "
				+ " ORDER BY SPINE_INDEX ";

		try {
			c = db.rawQuery(sql, new String[] { String.valueOf(bookInfo.companyId), String.valueOf(bookInfo.loginId),
					String.valueOf(bookInfo.bookId) });

			// On an empty result, moveToFirst leaves the cursor after the last row, so the loop
			// body never runs and the list is unchanged. If an exception occurs partway, the rows
			// already appended stay in the list.
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				SpineItem spine = new SpineItem();

				spine.companyId = c.getString(c.getColumnIndex("COMPANY_ID"));
				spine.loginId = c.getString(c.getColumnIndex("LOGIN_ID"));
				spine.bookId = c.getString(c.getColumnIndex("BOOK_ID"));
				spine.screenOrientation = c.getInt(c.getColumnIndex("SCREEN_ORIENTATION"));
				spine.pageSpread = c.getInt(c.getColumnIndex("PAGE_SPREAD"));
				spine.fontSize = c.getInt(c.getColumnIndex("FONT_SIZE"));
				spine.lineHeight = c.getInt(c.getColumnIndex("LINE_HEIGHT"));
				spine.fontType = c.getInt(c.getColumnIndex("FONT_TYPE"));
				spine.textAlign = c.getInt(c.getColumnIndex("TEXT_ALIGN"));
				spine.spineIndex = c.getInt(c.getColumnIndex("SPINE_INDEX"));
				spine.opfDir = c.getString(c.getColumnIndex("OPF_DIR"));
				spine.href = c.getString(c.getColumnIndex("HREF"));
				spine.totalPage = c.getInt(c.getColumnIndex("TOTAL_PAGE"));
				spine.distancePage = c.getInt(c.getColumnIndex("DISTANCE_PAGE"));
				spine.completeYn = c.getString(c.getColumnIndex("COMPLETE_YN"));

				spines.add(spine);
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Same columns and key as loadSpines, but it filters on COMPLETE_YN = 'M' and has no
	 * start-index bound. Those are the rows that updateSpineCompleteFlag has moved from 'Y' to
	 * 'M'.
	 */
	public void loadPartialSpines(ArrayList spines, EntityBookInfo bookInfo) {
		SQLiteDatabase db = null;
		Cursor c = null;

		db = DatabaseHelper.getDatabase(context);

		String sql = " SELECT  COMPANY_ID, LOGIN_ID, BOOK_ID, SCREEN_ORIENTATION, PAGE_SPREAD, FONT_SIZE, LINE_HEIGHT, FONT_TYPE, TEXT_ALIGN, SPINE_INDEX,"
				+ "          OPF_DIR, HREF, TOTAL_PAGE, DISTANCE_PAGE, COMPLETE_YN" + " FROM SPINE_LIST"
				+ " WHERE COMPANY_ID = ? " + "  AND   LOGIN_ID = ? "
				+ "  AND   BOOK_ID = ? " + "  AND   SCREEN_ORIENTATION = " + bookInfo.screenOrientation + " "
				+ "  AND   PAGE_SPREAD = " + bookInfo.pageSpread + " " + "  AND   FONT_SIZE = " + bookInfo.fontSize + " "
				+ "  AND   LINE_HEIGHT = " + bookInfo.lineHeight + " " + "  AND   FONT_TYPE = " + bookInfo.fontType + " "
				+ "  AND   TEXT_ALIGN = " + bookInfo.textAlign + " " + "  AND   COMPLETE_YN = 'M' " + " ORDER BY SPINE_INDEX ";

		try {
			c = db.rawQuery(sql, new String[] { String.valueOf(bookInfo.companyId), String.valueOf(bookInfo.loginId),
					String.valueOf(bookInfo.bookId) });

			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				SpineItem spine = new SpineItem();

				spine.companyId = c.getString(c.getColumnIndex("COMPANY_ID"));
				spine.loginId = c.getString(c.getColumnIndex("LOGIN_ID"));
				spine.bookId = c.getString(c.getColumnIndex("BOOK_ID"));
				spine.screenOrientation = c.getInt(c.getColumnIndex("SCREEN_ORIENTATION"));
				spine.pageSpread = c.getInt(c.getColumnIndex("PAGE_SPREAD"));
				spine.fontSize = c.getInt(c.getColumnIndex("FONT_SIZE"));
				spine.lineHeight = c.getInt(c.getColumnIndex("LINE_HEIGHT"));
				spine.fontType = c.getInt(c.getColumnIndex("FONT_TYPE"));
				spine.textAlign = c.getInt(c.getColumnIndex("TEXT_ALIGN"));
				spine.spineIndex = c.getInt(c.getColumnIndex("SPINE_INDEX"));
				spine.opfDir = c.getString(c.getColumnIndex("OPF_DIR"));
				spine.href = c.getString(c.getColumnIndex("HREF"));
				spine.totalPage = c.getInt(c.getColumnIndex("TOTAL_PAGE"));
				spine.distancePage = c.getInt(c.getColumnIndex("DISTANCE_PAGE"));
				spine.completeYn = c.getString(c.getColumnIndex("COMPLETE_YN"));

				spines.add(spine);
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public abstract void loadSpineList(ArrayList<SpineItem> spines, EntityBookInfo bookInfo);

	public abstract void loadSpineListFrom(ArrayList<AnnotationEntity> spines, EntityBookInfo bookInfo, int spineIndex);

	/**
	 * Appends the spine rows that still need work: those whose own COMPLETE_YN is 'N', plus those
	 * holding any TOC entry with COL_1 '' or '1' that is still 'N'. For example, if spine 4 is 'Y'
	 * but one of its TOC entries is 'N', spine 4 is returned with its 'Y' flag, because the outer
	 * query does not filter on COMPLETE_YN.
	 */
	public void loadIncompleteSpines(ArrayList spines, EntityBookInfo bookInfo) {
		SQLiteDatabase db = null;
		Cursor c = null;

		db = DatabaseHelper.getDatabase(context);

		// Subquery that unions the incomplete spine indexes from both tables. DISTINCT removes an
		// index that appears in both branches or several times in TOC_LIST.
		String sql01 = " SELECT DISTINCT SPINE_INDEX" + " FROM ( " + "   SELECT  SPINE_INDEX "
				+ "   FROM SPINE_LIST " + "   WHERE COMPANY_ID = ? " + "   AND   LOGIN_ID = ? "
				+ "   AND   BOOK_ID = ? " + "   AND   SCREEN_ORIENTATION = "
				+ bookInfo.screenOrientation + " " + "   AND   PAGE_SPREAD = " + bookInfo.pageSpread + " " + "   AND   FONT_SIZE = "
				+ bookInfo.fontSize + " " + "   AND   LINE_HEIGHT = " + bookInfo.lineHeight + " " + "   AND   FONT_TYPE = "
				+ bookInfo.fontType + " " + "   AND   TEXT_ALIGN = " + bookInfo.textAlign + " " + "   AND   COMPLETE_YN = 'N'"
				+ "   UNION ALL" + "   SELECT  SPINE_INDEX" + "   FROM TOC_LIST" + "   WHERE COMPANY_ID = ? "
				+ "   AND   LOGIN_ID = ? " + "   AND   BOOK_ID = ? "
				+ "   AND   SCREEN_ORIENTATION = " + bookInfo.screenOrientation + " " + "   AND   PAGE_SPREAD = "
				+ bookInfo.pageSpread + " " + "   AND   FONT_SIZE = " + bookInfo.fontSize + " " + "   AND   LINE_HEIGHT = "
				+ bookInfo.lineHeight + " " + "   AND   FONT_TYPE = " + bookInfo.fontType + " " + "   AND   TEXT_ALIGN = "
				+ bookInfo.textAlign + " " + "   AND   (COL_1 = '' OR COL_1 = '1')" + "   AND   COMPLETE_YN = 'N' " + " ) ";

		String sql = " SELECT  COMPANY_ID, LOGIN_ID, BOOK_ID, SCREEN_ORIENTATION, PAGE_SPREAD, FONT_SIZE, LINE_HEIGHT, FONT_TYPE, TEXT_ALIGN, SPINE_INDEX,"
				+ "          OPF_DIR, HREF, TOTAL_PAGE, DISTANCE_PAGE, COMPLETE_YN" + " FROM SPINE_LIST"
				+ " WHERE COMPANY_ID = ? " + "  AND   LOGIN_ID = ? "
				+ "  AND   BOOK_ID = ? " + "  AND   SCREEN_ORIENTATION = " + bookInfo.screenOrientation + " "
				+ "  AND   PAGE_SPREAD = " + bookInfo.pageSpread + " " + "  AND   FONT_SIZE = " + bookInfo.fontSize + " "
				+ "  AND   LINE_HEIGHT = " + bookInfo.lineHeight + " " + "  AND   FONT_TYPE = " + bookInfo.fontType + " "
				+ "  AND   TEXT_ALIGN = " + bookInfo.textAlign + " " + "  AND   SPINE_INDEX IN (" + sql01 + ") "
				+ " ORDER BY SPINE_INDEX ";

		// The id triple is bound three times, once for the outer query and once for each union
		// branch, matching the nine placeholders in text order. Adding a placeholder to either
		// part means changing this array too.
		String companyId = String.valueOf(bookInfo.companyId);
		String loginId = String.valueOf(bookInfo.loginId);
		String bookId = String.valueOf(bookInfo.bookId);

		try {
			c = db.rawQuery(sql, new String[] { companyId, loginId, bookId, companyId, loginId, bookId, companyId,
					loginId, bookId });

			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				SpineItem spine = new SpineItem();

				spine.companyId = c.getString(c.getColumnIndex("COMPANY_ID"));
				spine.loginId = c.getString(c.getColumnIndex("LOGIN_ID"));
				spine.bookId = c.getString(c.getColumnIndex("BOOK_ID"));
				spine.screenOrientation = c.getInt(c.getColumnIndex("SCREEN_ORIENTATION"));
				spine.pageSpread = c.getInt(c.getColumnIndex("PAGE_SPREAD"));
				spine.fontSize = c.getInt(c.getColumnIndex("FONT_SIZE"));
				spine.lineHeight = c.getInt(c.getColumnIndex("LINE_HEIGHT"));
				spine.fontType = c.getInt(c.getColumnIndex("FONT_TYPE"));
				spine.textAlign = c.getInt(c.getColumnIndex("TEXT_ALIGN"));
				spine.spineIndex = c.getInt(c.getColumnIndex("SPINE_INDEX"));
				spine.opfDir = c.getString(c.getColumnIndex("OPF_DIR"));
				spine.href = c.getString(c.getColumnIndex("HREF"));
				spine.totalPage = c.getInt(c.getColumnIndex("TOTAL_PAGE"));
				spine.distancePage = c.getInt(c.getColumnIndex("DISTANCE_PAGE"));
				spine.completeYn = c.getString(c.getColumnIndex("COMPLETE_YN"));

				spines.add(spine);
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Counts pages from pageData[0] through ReaderUtil.pageCountFromString with the page settings
	 * from AppPrefs. It stores that count and distancePage on the spine's row, marks the row 'Y'
	 * and returns the count. The count is returned even when the update fails and is rolled back.
	 */
	public int computeSpinePages(SpineItem spine, int distancePage, String[] pageData, int startPage,
			int deltaPage, int isUnitMode) {
		SQLiteDatabase db = null;

		db = DatabaseHelper.getDatabase(context);

		int totalPage = ReaderUtil.pageCountFromString(pageData[0], startPage, deltaPage, isUnitMode,
				AppPrefs.getPageConfig(context));

		try {
			// endTransaction in the finally block commits only when setTransactionSuccessful has
			// run. An exception from execSQL skips that call, so nothing is written.
			db.beginTransaction();

			// The WHERE clause takes the layout values and index from the spine object, not from
			// any book info, so a spine loaded under one layout updates only that layout's row.
			String sql = " UPDATE SPINE_LIST SET" + "    TOTAL_PAGE = " + totalPage + "   ,DISTANCE_PAGE = "
					+ distancePage + "   ,COMPLETE_YN = 'Y'" + "  WHERE COMPANY_ID = ? "
					+ "  AND   LOGIN_ID = ? " + "  AND   BOOK_ID = ? "
					+ "  AND   SCREEN_ORIENTATION = " + spine.screenOrientation + " " + "  AND   PAGE_SPREAD = " + spine.pageSpread + " "
					+ "  AND   FONT_SIZE = " + spine.fontSize + " " + "  AND   LINE_HEIGHT = " + spine.lineHeight + " "
					+ "  AND   FONT_TYPE = " + spine.fontType + " " + "  AND   TEXT_ALIGN = " + spine.textAlign + " "
					+ "  AND   SPINE_INDEX = " + spine.spineIndex + " ";

			db.execSQL(sql, new Object[] { spine.companyId, spine.loginId, spine.bookId });
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}

		return totalPage;
	}

	/**
	 * Does the same work as computeSpinePages, but only when the spine is not already 'Y', so both
	 * 'N' and 'M' rows are recounted. It returns nothing. The check runs outside the try, so a
	 * null completeYn throws to the caller.
	 */
	public void updateSpinePagesIfIncomplete(SpineItem spine, int distancePage, String[] pageData,
			int startPage, int deltaPage, int isUnitMode) {
		SQLiteDatabase db = null;

		db = DatabaseHelper.getDatabase(context);

		if (!spine.completeYn.equals("Y")) {
			int totalPage = ReaderUtil.pageCountFromString(pageData[0], startPage, deltaPage, isUnitMode,
					AppPrefs.getPageConfig(context));

			try {
				db.beginTransaction();

				String sql = " UPDATE SPINE_LIST SET" + "    TOTAL_PAGE = " + totalPage + "   ,DISTANCE_PAGE = "
						+ distancePage + "   ,COMPLETE_YN = 'Y'" + "  WHERE COMPANY_ID = ? "
						+ "  AND   LOGIN_ID = ? " + "  AND   BOOK_ID = ? "
						+ "  AND   SCREEN_ORIENTATION = " + spine.screenOrientation + " " + "  AND   PAGE_SPREAD = " + spine.pageSpread + " "
						+ "  AND   FONT_SIZE = " + spine.fontSize + " " + "  AND   LINE_HEIGHT = " + spine.lineHeight + " "
						+ "  AND   FONT_TYPE = " + spine.fontType + " " + "  AND   TEXT_ALIGN = " + spine.textAlign + " "
						+ "  AND   SPINE_INDEX = " + spine.spineIndex + " ";

				db.execSQL(sql, new Object[] { spine.companyId, spine.loginId, spine.bookId });
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				if (db != null) {
					db.endTransaction();
				}
			}
		}
	}

	/**
	 * Stores a page count the caller has already worked out, together with distancePage, marks the
	 * row 'Y' and returns the same totalPage it was given. No counting happens here.
	 */
	public int updateSpinePages(SpineItem spine, int distancePage, int totalPage, int startPage,
			int deltaPage, int unitMode) {
		SQLiteDatabase db = null;

		db = DatabaseHelper.getDatabase(context);

		try {
			db.beginTransaction();

			String sql = " UPDATE SPINE_LIST SET" + "    TOTAL_PAGE = " + totalPage + "   ,DISTANCE_PAGE = "
					+ distancePage + "   ,COMPLETE_YN = 'Y'" + "  WHERE COMPANY_ID = ? "
					+ "  AND   LOGIN_ID = ? " + "  AND   BOOK_ID = ? "
					+ "  AND   SCREEN_ORIENTATION = " + spine.screenOrientation + " " + "  AND   PAGE_SPREAD = " + spine.pageSpread + " "
					+ "  AND   FONT_SIZE = " + spine.fontSize + " " + "  AND   LINE_HEIGHT = " + spine.lineHeight + " "
					+ "  AND   FONT_TYPE = " + spine.fontType + " " + "  AND   TEXT_ALIGN = " + spine.textAlign + " "
					+ "  AND   SPINE_INDEX = " + spine.spineIndex + " ";

			db.execSQL(sql, new Object[] { spine.companyId, spine.loginId, spine.bookId });
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}

		return totalPage;
	}

	/**
	 * Returns the number of pages that come before spineIndex in this layout, read as TOTAL_PAGE +
	 * DISTANCE_PAGE of the previous spine row. For example, if spine 2 has 12 pages and starts
	 * after 30, spine 3 gets 42.
	 */
	public int getSpineDistancePage(EntityBookInfo bookInfo, int spineIndex) {
		SQLiteDatabase db = null;
		Cursor c = null;

		db = DatabaseHelper.getDatabase(context);

		int distancePage = 0;

		// The first spine has no predecessor, so it starts at 0 without a query.
		if (spineIndex == 0) {
			return distancePage;
		} else {
			String sql = " SELECT  (TOTAL_PAGE + DISTANCE_PAGE) AS SPINE_DISTANCE_PAGE" + " FROM SPINE_LIST"
					+ " WHERE COMPANY_ID = ? " + "  AND   LOGIN_ID = ? "
					+ "  AND   BOOK_ID = ? " + "  AND   SCREEN_ORIENTATION = " + bookInfo.screenOrientation + " "
					+ "  AND   PAGE_SPREAD = " + bookInfo.pageSpread + " " + "  AND   FONT_SIZE = " + bookInfo.fontSize + " "
					+ "  AND   LINE_HEIGHT = " + bookInfo.lineHeight + " " + "  AND   FONT_TYPE = " + bookInfo.fontType + " "
					+ "  AND   TEXT_ALIGN = " + bookInfo.textAlign + " " + "  AND   SPINE_INDEX = " + (spineIndex - 1) + " ";

			try {
				c = db.rawQuery(sql, new String[] { String.valueOf(bookInfo.companyId),
						String.valueOf(bookInfo.loginId), String.valueOf(bookInfo.bookId) });

				// If the previous spine has no row, or the query fails, distancePage stays 0.
				c.moveToFirst();
				if (!c.isAfterLast()) {
					distancePage = c.getInt(c.getColumnIndex("SPINE_DISTANCE_PAGE"));
				}
			} catch (Exception e) {
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}

		return distancePage;
	}

	public abstract void loadPens(ArrayList<AnnotationEntity> tocs, EntityBookInfo bookInfo, int spineIndex);

	public abstract void applyTocPageText(ArrayList<AnnotationEntity> tocs, int startPage, int deltaPage, String[] pageData,
			int startPageVal, int endPageVal, int unitMode);

	public abstract void recalculateTocPages(ArrayList<AnnotationEntity> tocs, int spineIndex, int startPage, String[] pageData,
			int startPageVal, int endPageVal, int unitMode);

	/**
	 * Appends each TOC entry of the given HREF whose COL_1 is '' or '1', in TOC_INDEX order, with
	 * its stored page. Its state is not checked, so entries in any COMPLETE_YN state are included.
	 */
	public void loadTocsByHref(ArrayList tocs, EntityBookInfo bookInfo, int spineIndex, String href) {
		SQLiteDatabase db = null;
		Cursor c = null;

		db = DatabaseHelper.getDatabase(context);

		String sql = " SELECT  TOC_INDEX, FRAGMENT_ID, PAGE" + " FROM TOC_LIST" + " WHERE COMPANY_ID = ? "
				+ "  AND   LOGIN_ID = ? " + "  AND   BOOK_ID = ? "
				+ "  AND   SCREEN_ORIENTATION = " + bookInfo.screenOrientation + " " + "  AND   PAGE_SPREAD = " + bookInfo.pageSpread + " "
				+ "  AND   FONT_SIZE = " + bookInfo.fontSize + " " + "  AND   LINE_HEIGHT = " + bookInfo.lineHeight + " "
				+ "  AND   FONT_TYPE = " + bookInfo.fontType + " " + "  AND   TEXT_ALIGN = " + bookInfo.textAlign + " "
				+ "  AND   HREF = ? " + "  AND   (COL_1 = '' OR COL_1 = '1') " + " ORDER BY TOC_INDEX ";

		try {
			c = db.rawQuery(sql, new String[] { String.valueOf(bookInfo.companyId), String.valueOf(bookInfo.loginId),
					String.valueOf(bookInfo.bookId), String.valueOf(href) });

			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				TocItem toc = new TocItem();

				// The layout fields are copied from bookInfo instead of read from the row, since
				// the WHERE clause already makes them equal. spineIndex is taken from the
				// argument, because the query does not select it.
				toc.companyId = bookInfo.companyId;
				toc.loginId = bookInfo.loginId;
				toc.bookId = bookInfo.bookId;
				toc.screenOrientation = bookInfo.screenOrientation;
				toc.pageSpread = bookInfo.pageSpread;
				toc.fontSize = bookInfo.fontSize;
				toc.lineHeight = bookInfo.lineHeight;
				toc.fontType = bookInfo.fontType;
				toc.textAlign = bookInfo.textAlign;
				toc.tocIndex = c.getInt(c.getColumnIndex("TOC_INDEX"));
				toc.spineIndex = spineIndex;
				toc.fragmentId = c.getString(c.getColumnIndex("FRAGMENT_ID"));
				// PAGE is read as a string and parsed. A null or non-numeric value throws, which
				// ends the loop and leaves only the entries appended before it.
				toc.page = Integer.parseInt(c.getString(c.getColumnIndex("PAGE")));

				tocs.add(toc);
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Appends every incomplete TOC entry of the HREF whatever its COL_1 value, carrying SRC into
	 * src and COL_1 into tocType. updateTocPagesFromText needs both fields, because it tests src
	 * and matches COL_1 against tocType.
	 */
	public void loadTocsWithSource(ArrayList tocs, EntityBookInfo bookInfo, int spineIndex, String href) {
		SQLiteDatabase db = null;
		Cursor c = null;

		db = DatabaseHelper.getDatabase(context);

		String sql = " SELECT  TOC_INDEX, FRAGMENT_ID, SRC, COL_1" + " FROM TOC_LIST" + " WHERE COMPANY_ID = ? "
				+ "  AND   LOGIN_ID = ? " + "  AND   BOOK_ID = ? "
				+ "  AND   SCREEN_ORIENTATION = " + bookInfo.screenOrientation + " " + "  AND   PAGE_SPREAD = "
				+ bookInfo.pageSpread + " " + "  AND   FONT_SIZE = " + bookInfo.fontSize + " " + "  AND   LINE_HEIGHT = "
				+ bookInfo.lineHeight + " " + "  AND   FONT_TYPE = " + bookInfo.fontType + " " + "  AND   TEXT_ALIGN = " + bookInfo.textAlign
				+ " " + "  AND   HREF = ? " + "  AND   COMPLETE_YN = 'N' " + " ORDER BY TOC_INDEX ";

		try {
			c = db.rawQuery(sql, new String[] { String.valueOf(bookInfo.companyId), String.valueOf(bookInfo.loginId),
					String.valueOf(bookInfo.bookId), String.valueOf(href) });

			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				TocItem toc = new TocItem();

				toc.companyId = bookInfo.companyId;
				toc.loginId = bookInfo.loginId;
				toc.bookId = bookInfo.bookId;
				toc.screenOrientation = bookInfo.screenOrientation;
				toc.pageSpread = bookInfo.pageSpread;
				toc.fontSize = bookInfo.fontSize;
				toc.lineHeight = bookInfo.lineHeight;
				toc.fontType = bookInfo.fontType;
				toc.textAlign = bookInfo.textAlign;
				toc.tocIndex = c.getInt(c.getColumnIndex("TOC_INDEX"));
				toc.spineIndex = spineIndex;
				toc.fragmentId = c.getString(c.getColumnIndex("FRAGMENT_ID"));
				toc.src = c.getString(c.getColumnIndex("SRC"));
				toc.tocType = c.getString(c.getColumnIndex("COL_1"));

				tocs.add(toc);
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Like loadTocsWithSource but narrowed to COL_1 '' or '1', and it fills only tocIndex and
	 * fragmentId beyond the key. It suits writers such as updateTocPages and markTocsComplete,
	 * which match the same COL_1 filter.
	 */
	public void loadIncompleteTocs(ArrayList tocs, EntityBookInfo bookInfo, int spineIndex, String href) {
		SQLiteDatabase db = null;
		Cursor c = null;

		db = DatabaseHelper.getDatabase(context);

		String sql = " SELECT  TOC_INDEX, FRAGMENT_ID" + " FROM TOC_LIST" + " WHERE COMPANY_ID = ? "
				+ "  AND   LOGIN_ID = ? " + "  AND   BOOK_ID = ? "
				+ "  AND   SCREEN_ORIENTATION = " + bookInfo.screenOrientation + " " + "  AND   PAGE_SPREAD = " + bookInfo.pageSpread + " "
				+ "  AND   FONT_SIZE = " + bookInfo.fontSize + " " + "  AND   LINE_HEIGHT = " + bookInfo.lineHeight + " "
				+ "  AND   FONT_TYPE = " + bookInfo.fontType + " " + "  AND   TEXT_ALIGN = " + bookInfo.textAlign + " "
				+ "  AND   HREF = ? " + "  AND   (COL_1 = '' OR COL_1 = '1') "
				+ "  AND   COMPLETE_YN = 'N' " + " ORDER BY TOC_INDEX ";

		try {
			c = db.rawQuery(sql, new String[] { String.valueOf(bookInfo.companyId), String.valueOf(bookInfo.loginId),
					String.valueOf(bookInfo.bookId), String.valueOf(href) });

			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				TocItem toc = new TocItem();

				toc.companyId = bookInfo.companyId;
				toc.loginId = bookInfo.loginId;
				toc.bookId = bookInfo.bookId;
				toc.screenOrientation = bookInfo.screenOrientation;
				toc.pageSpread = bookInfo.pageSpread;
				toc.fontSize = bookInfo.fontSize;
				toc.lineHeight = bookInfo.lineHeight;
				toc.fontType = bookInfo.fontType;
				toc.textAlign = bookInfo.textAlign;
				toc.tocIndex = c.getInt(c.getColumnIndex("TOC_INDEX"));
				toc.spineIndex = spineIndex;
				toc.fragmentId = c.getString(c.getColumnIndex("FRAGMENT_ID"));

				tocs.add(toc);
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Writes each entry's own page field and the shared distancePage to its TOC row and marks it
	 * 'Y'. All entries go through one transaction, so a failure on any entry rolls back all of
	 * them.
	 */
	public void updateTocPages(ArrayList tocs, int spineIndex, int distancePage, int base, int totalPage,
			int startPageNumber, int trailingPages) {
		SQLiteDatabase db = null;

		db = DatabaseHelper.getDatabase(context);

		// The counter runs from spineIndex, and i - startIndex maps it back to list positions 0 to
		// size-1. For example, spineIndex 4 with three entries gives i = 4, 5, 6 and list
		// positions 0, 1, 2.
		int startIndex = spineIndex;
		int endIndex = startIndex + tocs.size();

		try {
			db.beginTransaction();

			for (int i = startIndex; i < endIndex; i++) {
				// Each row is found by the entry's own layout values and TOC_INDEX, with no HREF
				// or spine index, and only if COL_1 is '' or '1'.
				String sql = " UPDATE TOC_LIST SET" + "    PAGE = " + ((TocItem) tocs.get(i - startIndex)).page
						+ "   ,DISTANCE_PAGE = " + distancePage + "   ,COMPLETE_YN = 'Y'" + "  WHERE COMPANY_ID = ?"
						+ "  AND LOGIN_ID = ?" + "  AND BOOK_ID = ?"
						+ "  AND SCREEN_ORIENTATION = " + ((TocItem) tocs.get(i - startIndex)).screenOrientation + ""
						+ "  AND PAGE_SPREAD = " + ((TocItem) tocs.get(i - startIndex)).pageSpread + ""
						+ "  AND FONT_SIZE = " + ((TocItem) tocs.get(i - startIndex)).fontSize + ""
						+ "  AND LINE_HEIGHT = " + ((TocItem) tocs.get(i - startIndex)).lineHeight + ""
						+ "  AND FONT_TYPE = " + ((TocItem) tocs.get(i - startIndex)).fontType + ""
						+ "  AND TEXT_ALIGN = " + ((TocItem) tocs.get(i - startIndex)).textAlign + ""
						+ "  AND (COL_1 = '' OR COL_1 = '1')" + "  AND TOC_INDEX = "
						+ ((TocItem) tocs.get(i - startIndex)).tocIndex + " ";

				db.execSQL(sql, new Object[] { ((TocItem) tocs.get(i - startIndex)).companyId,
						((TocItem) tocs.get(i - startIndex)).loginId, ((TocItem) tocs.get(i - startIndex)).bookId });
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
	}

	/**
	 * Parses a page number for each entry from pageData and writes it with distancePage, marking
	 * each row 'Y' in a single transaction. pageData is read at i, which starts at spineIndex, so
	 * it needs at least spineIndex + tocs.size() elements. A shorter array throws and rolls back
	 * the whole call.
	 */
	public void updateTocPagesFromText(ArrayList tocs, int spineIndex, int distancePage, String[] pageData,
			int startPageVal, int endPageVal, int unitMode) {
		SQLiteDatabase db = null;

		db = DatabaseHelper.getDatabase(context);

		int startIndex = spineIndex;
		int endIndex = startIndex + tocs.size();

		try {
			db.beginTransaction();

			for (int i = startIndex; i < endIndex; i++) {
				int page;
				// When unitMode is 3, startPageVal is passed as the second argument to
				// parseIntOrDefault; in every other mode endPageVal is passed.
				if (unitMode == 3) {
					page = ReaderUtil.parseIntOrDefault(pageData[i], startPageVal);
				} else {
					page = ReaderUtil.parseIntOrDefault(pageData[i], endPageVal);
				}

				// An entry without a source keeps -1 for its page and its own distance
				int entryDistance = distancePage;
				if (((TocItem) tocs.get(i - startIndex)).src.equals("")) {
					page = -1;
					entryDistance = -1;
				}

				String sql = " UPDATE TOC_LIST SET" + "    PAGE = " + page + "   ,DISTANCE_PAGE = " + entryDistance
						+ "   ,COMPLETE_YN = 'Y'" + "  WHERE COMPANY_ID = ?"
						+ "  AND LOGIN_ID = ?"
						+ "  AND BOOK_ID = ?"
						+ "  AND SCREEN_ORIENTATION = " + ((TocItem) tocs.get(i - startIndex)).screenOrientation + ""
						+ "  AND PAGE_SPREAD = " + ((TocItem) tocs.get(i - startIndex)).pageSpread + ""
						+ "  AND FONT_SIZE = " + ((TocItem) tocs.get(i - startIndex)).fontSize + ""
						+ "  AND LINE_HEIGHT = " + ((TocItem) tocs.get(i - startIndex)).lineHeight + ""
						+ "  AND FONT_TYPE = " + ((TocItem) tocs.get(i - startIndex)).fontType + ""
						+ "  AND TEXT_ALIGN = " + ((TocItem) tocs.get(i - startIndex)).textAlign + ""
						+ "  AND (COL_1 = ?)"
						+ "  AND TOC_INDEX = " + ((TocItem) tocs.get(i - startIndex)).tocIndex + " ";

				// COL_1 is matched against the entry's own tocType rather than '' or '1', so entries
				// loaded by loadTocsWithSource are written back whatever their COL_1 value. A null
				// src throws inside the try and rolls back every entry in the call.
				db.execSQL(sql, new Object[] { ((TocItem) tocs.get(i - startIndex)).companyId,
						((TocItem) tocs.get(i - startIndex)).loginId, ((TocItem) tocs.get(i - startIndex)).bookId,
						((TocItem) tocs.get(i - startIndex)).tocType });
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
	}

	/**
	 * Used for a spine whose pages are not counted: it stores TOTAL_PAGE 1 and the given
	 * distancePage and marks the row 'Y'. Nothing happens if the spine is already 'Y', and a null
	 * completeYn throws to the caller.
	 */
	public void markSpineComplete(SpineItem spine, int distancePage) {
		SQLiteDatabase db = null;

		db = DatabaseHelper.getDatabase(context);

		if (!spine.completeYn.equals("Y")) {
			try {
				db.beginTransaction();

				String sql = " UPDATE SPINE_LIST SET" + "    TOTAL_PAGE = 1" + "   ,DISTANCE_PAGE = " + distancePage
						+ "   ,COMPLETE_YN = 'Y'" + "  WHERE COMPANY_ID = ? " + "  AND   LOGIN_ID = ? "
						+ "  AND   BOOK_ID = ? " + "  AND   SCREEN_ORIENTATION = "
						+ spine.screenOrientation + " " + "  AND   PAGE_SPREAD = " + spine.pageSpread + " " + "  AND   FONT_SIZE = " + spine.fontSize
						+ " " + "  AND   LINE_HEIGHT = " + spine.lineHeight + " " + "  AND   FONT_TYPE = " + spine.fontType + " "
						+ "  AND   TEXT_ALIGN = " + spine.textAlign + " " + "  AND   SPINE_INDEX = " + spine.spineIndex + " ";

				db.execSQL(sql, new Object[] { spine.companyId, spine.loginId, spine.bookId });
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				if (db != null) {
					db.endTransaction();
				}
			}
		}
	}

	/**
	 * Marks every listed TOC entry 'Y' with PAGE 1 and the shared distancePage in a single
	 * transaction. It matches rows the same way updateTocPages does, so only entries with COL_1 ''
	 * or '1' change.
	 */
	public void markTocsComplete(ArrayList tocs, int distancePage) {
		SQLiteDatabase db = null;

		db = DatabaseHelper.getDatabase(context);

		// The counter starts at 0, so i - startIndex is just i. This keeps the loop the same shape
		// as updateTocPages.
		int startIndex = 0;
		int endIndex = startIndex + tocs.size();

		try {
			db.beginTransaction();

			for (int i = startIndex; i < endIndex; i++) {
				String sql = " UPDATE TOC_LIST SET" + "    PAGE = 1" + "   ,DISTANCE_PAGE = " + distancePage
						+ "   ,COMPLETE_YN = 'Y'" + "  WHERE COMPANY_ID = ?"
						+ "  AND LOGIN_ID = ?"
						+ "  AND BOOK_ID = ?"
						+ "  AND SCREEN_ORIENTATION = " + ((TocItem) tocs.get(i - startIndex)).screenOrientation + ""
						+ "  AND PAGE_SPREAD = " + ((TocItem) tocs.get(i - startIndex)).pageSpread + ""
						+ "  AND FONT_SIZE = " + ((TocItem) tocs.get(i - startIndex)).fontSize + ""
						+ "  AND LINE_HEIGHT = " + ((TocItem) tocs.get(i - startIndex)).lineHeight + ""
						+ "  AND FONT_TYPE = " + ((TocItem) tocs.get(i - startIndex)).fontType + ""
						+ "  AND TEXT_ALIGN = " + ((TocItem) tocs.get(i - startIndex)).textAlign + ""
						+ "  AND (COL_1 = '' OR COL_1 = '1')" + "  AND TOC_INDEX = "
						+ ((TocItem) tocs.get(i - startIndex)).tocIndex + " ";

				db.execSQL(sql, new Object[] { ((TocItem) tocs.get(i - startIndex)).companyId,
						((TocItem) tocs.get(i - startIndex)).loginId, ((TocItem) tocs.get(i - startIndex)).bookId });
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
	}

	// Switches COMPLETE_YN of the spine from 'Y' to 'M' or from 'M' to 'Y'
	public void updateSpineCompleteFlag(SpineItem spine, boolean isComplete, boolean skipUpdate) {
		// Each flag combination selects one direction. true/false moves 'Y' to 'M' and false/true
		// moves 'M' back to 'Y'. true/true and false/false return before the database is opened.
		SQLiteDatabase db = null;

		String currentYn;
		String completeYn;

		if (isComplete && !skipUpdate) {
			currentYn = "Y";
			completeYn = "M";
		} else if (!isComplete && skipUpdate) {
			currentYn = "M";
			completeYn = "Y";
		} else {
			return;
		}

		db = DatabaseHelper.getDatabase(context);

		try {
			db.beginTransaction();

			// The COMPLETE_YN literals come only from the two fixed choices above. The extra
			// condition COMPLETE_YN = currentYn leaves a row in any other state untouched. For
			// example, a second true/false call finds the row already 'M', matches nothing and
			// changes nothing.
			String sql = " UPDATE SPINE_LIST SET" + "   COMPLETE_YN = '" + completeYn + "'" + "  WHERE COMPANY_ID = ? "
					+ "  AND   LOGIN_ID = ? " + "  AND   BOOK_ID = ? "
					+ "  AND   SCREEN_ORIENTATION = " + spine.screenOrientation + " " + "  AND   PAGE_SPREAD = " + spine.pageSpread + " "
					+ "  AND   FONT_SIZE = " + spine.fontSize + " " + "  AND   LINE_HEIGHT = " + spine.lineHeight + " "
					+ "  AND   FONT_TYPE = " + spine.fontType + " " + "  AND   TEXT_ALIGN = " + spine.textAlign + " "
					+ "  AND   SPINE_INDEX = " + spine.spineIndex + " " + "  AND   COMPLETE_YN = '"
					+ currentYn + "' ";

			db.execSQL(sql, new Object[] { spine.companyId, spine.loginId, spine.bookId });
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
	}

}
