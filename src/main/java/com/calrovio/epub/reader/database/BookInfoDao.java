/*
 * Keeps a book's reading state in BOOK_LIST and builds its spine, navigation and SMIL tables from
 * the book's package files. getBookInfo loads one BOOK_LIST row into an EntityBookInfo.
 * saveProgress and insertSpine write the entity's layout settings and reading position back to
 * that row. initialize reads the book's file locations from BOOK_LIST, runs the spine, navigation
 * and SMIL parsers, and inserts their output into SPINE_LIST, TOC_LIST and SMIL_LIST in one
 * transaction. getPageCount then checks, for the entity's current layout, whether any spine,
 * bookmark or pen row is still unfinished. Every method gets its database from
 * DatabaseHelper.getDatabase using the context field, which this class does not declare.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.entity.SmilEntry;
import com.calrovio.epub.reader.entity.SpineItem;
import com.calrovio.epub.reader.entity.TocItem;
import com.calrovio.epub.reader.parser.SmilClipParser;
import com.calrovio.epub.reader.parser.SmilSequenceParser;
import com.calrovio.epub.reader.parser.SpineParser;
import com.calrovio.epub.reader.parser.TocParser;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Rows are matched by COMPANY_ID and BOOK_ID. Some queries also match LOGIN_ID. Spine, bookmark
 * and pen page rows are further matched by the six layout values: screen orientation, page spread,
 * font size, line height, font type and text align.
 */
public final class BookInfoDao extends SpineDao {

	public BookInfoDao(Context context) {
		super(context);
	}

	/**
	 * Reads at most the first BOOK_LIST row for the company id from AppPrefs and the given book
	 * id. A new entity is always returned. If no row matches, or the query throws, its fields keep
	 * their Java defaults or whatever was filled before the failure.
	 */
	@Override
	public EntityBookInfo getBookInfo(String strBookId) {

		EntityBookInfo entity = new EntityBookInfo();

		String sQuery = " SELECT ";
		sQuery += " COMPANY_ID, LOGIN_ID, BOOK_ID, EPUB_DIR, EPUB_FILE_NAME, OPF_DIR, OPF_NAME, TOC_NAME ";
		sQuery += " ,CREATOR ";
		// The stored title is returned unless it is exactly the empty string, in which case
		// EPUB_IMPORT_FILE_NAME is used. A NULL title does not equal '', so it goes to the ELSE
		// branch and comes back NULL.
		sQuery += " ,CASE WHEN TITLE = '' THEN EPUB_IMPORT_FILE_NAME ELSE TITLE END AS TITLE ";
		sQuery += " ,LANGUAGE ";
		sQuery += " ,DRM_ID, DRM_VERSION, COVER_CONTENT, COVER_IMG ";
		sQuery += " ,NOW_EPUB_FORMAT, NOW_SCREEN_ORIENTATION, NOW_PAGE_SPREAD ";
		sQuery += " ,NOW_SPINE_INDEX, NOW_SPINE_PAGE, NOW_FONT_SIZE ";
		sQuery += " ,NOW_LINE_HEIGHT, NOW_FONT_TYPE, NOW_TEXT_ALIGN ";
		sQuery += " ,ANCHORNODE_ID, ANCHOROFFSET_VALUE ";
		sQuery += " ,FOCUSNODE_ID, FOCUSOFFSET_VALUE ";
		sQuery += " ,COL_2 ";
		sQuery += " FROM BOOK_LIST ";
		sQuery += " WHERE COMPANY_ID = ? ";
		sQuery += " AND BOOK_ID = ? ";

		Cursor cursor = null;

		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		// The company id comes from AppPrefs here, not from an entity. String.valueOf on a null
		// String gives the text "null", so a null book id is matched as that literal and normally
		// finds no row.
		String[] queryArgs = { String.valueOf(AppPrefs.getCompanyId(context)), String.valueOf(strBookId) };
		try {
			cursor = db.rawQuery(sQuery, queryArgs);
			// moveToFirst on an empty result leaves the cursor after the last row, so the
			// isAfterLast check is what turns "no such book" into an empty entity.
			cursor.moveToFirst();
			if (cursor.isAfterLast() == false) {

				entity.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
				entity.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
				entity.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
				entity.epubDir = cursor.getString(cursor.getColumnIndex("EPUB_DIR"));
				entity.epubFileName = cursor.getString(cursor.getColumnIndex("EPUB_FILE_NAME"));
				entity.opfDir = cursor.getString(cursor.getColumnIndex("OPF_DIR"));
				entity.opfName = cursor.getString(cursor.getColumnIndex("OPF_NAME"));
				entity.tocName = cursor.getString(cursor.getColumnIndex("TOC_NAME"));
				entity.creator = cursor.getString(cursor.getColumnIndex("CREATOR"));
				entity.title = cursor.getString(cursor.getColumnIndex("TITLE"));
				entity.language = cursor.getString(cursor.getColumnIndex("LANGUAGE"));
				entity.drmId = cursor.getString(cursor.getColumnIndex("DRM_ID"));
				entity.drmVersion = cursor.getString(cursor.getColumnIndex("DRM_VERSION"));
				entity.coverContent = cursor.getString(cursor.getColumnIndex("COVER_CONTENT"));
				entity.coverImg = cursor.getString(cursor.getColumnIndex("COVER_IMG"));
				entity.epubFormat = cursor.getInt(cursor.getColumnIndex("NOW_EPUB_FORMAT"));
				entity.screenOrientation = cursor.getInt(cursor.getColumnIndex("NOW_SCREEN_ORIENTATION"));
				entity.pageSpread = cursor.getInt(cursor.getColumnIndex("NOW_PAGE_SPREAD"));

				int nowSpineIndex = cursor.getInt(cursor.getColumnIndex("NOW_SPINE_INDEX"));
				// A negative stored index is clamped, so -1 becomes 0 while 3 stays 3. The entity
				// therefore never carries a negative spine index.
				entity.spineIndex = (nowSpineIndex < 0) ? 0 : nowSpineIndex;

				entity.spinePage = cursor.getInt(cursor.getColumnIndex("NOW_SPINE_PAGE"));
				entity.fontSize = cursor.getInt(cursor.getColumnIndex("NOW_FONT_SIZE"));
				entity.lineHeight = cursor.getInt(cursor.getColumnIndex("NOW_LINE_HEIGHT"));
				entity.fontType = cursor.getInt(cursor.getColumnIndex("NOW_FONT_TYPE"));
				entity.textAlign = cursor.getInt(cursor.getColumnIndex("NOW_TEXT_ALIGN"));
				entity.anchorNodeId = cursor.getString(cursor.getColumnIndex("ANCHORNODE_ID"));
				entity.anchorOffset = cursor.getInt(cursor.getColumnIndex("ANCHOROFFSET_VALUE"));
				entity.focusNodeId = cursor.getString(cursor.getColumnIndex("FOCUSNODE_ID"));
				entity.focusOffset = cursor.getInt(cursor.getColumnIndex("FOCUSOFFSET_VALUE"));
				entity.col2 = cursor.getString(cursor.getColumnIndex("COL_2"));
			}

		} catch (Exception e) {
			// Returns the partly filled entity. The finally block still runs and closes the cursor
			// before the method exits.
			return entity;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return entity;
	}

	/**
	 * Updates the book's BOOK_LIST row in one transaction. The reading position is cleared: anchor
	 * and focus node ids become '0' and their offsets 0. SEND_YN is set to 'N', and COL_1 receives
	 * the login id from AppPrefs. NOW_PAGE comes from the spinePage parameter, while
	 * NOW_SPINE_PAGE comes from entity.spinePage, so the two can differ.
	 */
	@Override
	public void saveProgress(EntityBookInfo entity, int spinePage, int totalPage) {

		SQLiteDatabase db = DatabaseHelper.getDatabase(context);

		String sQuery = "";
		String strLoginId = AppPrefs.getLoginId(context);

		try {
			db.beginTransaction();

			sQuery = " UPDATE BOOK_LIST ";
			sQuery += " SET   ";
			// The timestamp is spliced in as a quoted literal. The numeric layout fields below are
			// spliced in unquoted. Only COL_1 and the two keys go through placeholders.
			sQuery += "  READ_DATE = '" + ReaderUtil.currentTimestamp() + "' ";
			// When there is no page total, the page is stored as 0. For example, spinePage 5 with
			// totalPage 0 writes NOW_PAGE 0, while spinePage 5 with totalPage 12 writes 5.
			sQuery += " ,NOW_PAGE = " + ((totalPage == 0) ? 0 : spinePage) + " ";
			sQuery += " ,NOW_TOTAL_PAGE = " + totalPage + " ";
			sQuery += " ,SEND_YN = 'N' ";
			sQuery += " ,NOW_EPUB_FORMAT = " + entity.epubFormat + " ";
			sQuery += " ,NOW_SCREEN_ORIENTATION = " + entity.screenOrientation + " ";
			sQuery += " ,NOW_PAGE_SPREAD = " + entity.pageSpread + " ";
			sQuery += " ,NOW_SPINE_INDEX = " + entity.spineIndex + " ";
			sQuery += " ,NOW_SPINE_PAGE = " + entity.spinePage + " ";
			sQuery += " ,NOW_FONT_SIZE = " + entity.fontSize + " ";
			sQuery += " ,NOW_LINE_HEIGHT = " + entity.lineHeight + " ";
			sQuery += " ,NOW_FONT_TYPE = " + entity.fontType + " ";
			sQuery += " ,NOW_TEXT_ALIGN = " + entity.textAlign + " ";
			sQuery += " ,ANCHORNODE_ID = '0' ";
			sQuery += " ,ANCHOROFFSET_VALUE = 0 ";
			sQuery += " ,FOCUSNODE_ID = '0' ";
			sQuery += " ,FOCUSOFFSET_VALUE = 0 ";
			sQuery += " ,COL_1 = ? ";
			sQuery += " WHERE COMPANY_ID = ? ";
			sQuery += " AND BOOK_ID = ? ";
			// Arguments bind in placeholder order: COL_1 gets the login id, then COMPANY_ID and
			// BOOK_ID. The keys come from the entity, unlike getBookInfo, which takes the company
			// id from AppPrefs.
			db.execSQL(sQuery, new Object[] { String.valueOf(strLoginId), String.valueOf(entity.companyId),
					String.valueOf(entity.bookId) });
			// Only this call marks the update for commit. If execSQL throws, this line is skipped
			// and endTransaction rolls the update back.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			return;
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
	}

	/**
	 * Same update as saveProgress, but it keeps the anchor and focus node ids and offsets of the
	 * given TocItem instead of resetting them. Both node ids are bound as parameters and both
	 * offsets are spliced in.
	 */
	@Override
	public void insertSpine(EntityBookInfo entity, TocItem tocEntry, int spinePage, int totalPage) {

		SQLiteDatabase db = DatabaseHelper.getDatabase(context);

		String sQuery = "";
		String strLoginId = AppPrefs.getLoginId(context);

		try {
			db.beginTransaction();

			// With a zero total, NOW_PAGE and NOW_TOTAL_PAGE are left untouched rather than
			// overwritten. Otherwise both are written from spinePage and totalPage, with no zero
			// check on spinePage.
			if (totalPage == 0) {
				sQuery = " UPDATE BOOK_LIST ";
				sQuery += " SET   ";
				sQuery += "  READ_DATE = '" + ReaderUtil.currentTimestamp() + "' ";
				sQuery += " ,SEND_YN = 'N' ";
				sQuery += " ,NOW_EPUB_FORMAT = " + entity.epubFormat + " ";
				sQuery += " ,NOW_SCREEN_ORIENTATION = " + entity.screenOrientation + " ";
				sQuery += " ,NOW_PAGE_SPREAD = " + entity.pageSpread + " ";
				sQuery += " ,NOW_SPINE_INDEX = " + entity.spineIndex + " ";
				sQuery += " ,NOW_SPINE_PAGE = " + entity.spinePage + " ";
				sQuery += " ,NOW_FONT_SIZE = " + entity.fontSize + " ";
				sQuery += " ,NOW_LINE_HEIGHT = " + entity.lineHeight + " ";
				sQuery += " ,NOW_FONT_TYPE = " + entity.fontType + " ";
				sQuery += " ,NOW_TEXT_ALIGN = " + entity.textAlign + " ";
				sQuery += " ,ANCHORNODE_ID = ? ";
				sQuery += " ,ANCHOROFFSET_VALUE = " + tocEntry.anchorOffset + " ";
				sQuery += " ,FOCUSNODE_ID = ? ";
				sQuery += " ,FOCUSOFFSET_VALUE = " + tocEntry.focusOffset + " ";
				sQuery += " ,COL_1 = ? ";
				sQuery += " WHERE COMPANY_ID = ? ";
				sQuery += " AND BOOK_ID = ? ";
				// Five placeholders in order: anchor node id, focus node id, login id, company id,
				// book id. A null node id is stored as the text "null", because String.valueOf
				// turns it into that literal.
				db.execSQL(sQuery, new Object[] { String.valueOf(tocEntry.anchorNodeId),
						String.valueOf(tocEntry.focusNodeId), String.valueOf(strLoginId),
						String.valueOf(entity.companyId), String.valueOf(entity.bookId) });

			} else {
				sQuery = " UPDATE BOOK_LIST ";
				sQuery += " SET   ";
				sQuery += "  READ_DATE = '" + ReaderUtil.currentTimestamp() + "' ";
				sQuery += " ,NOW_PAGE = " + spinePage + " ";
				sQuery += " ,NOW_TOTAL_PAGE = " + totalPage + " ";
				sQuery += " ,SEND_YN = 'N' ";
				sQuery += " ,NOW_EPUB_FORMAT = " + entity.epubFormat + " ";
				sQuery += " ,NOW_SCREEN_ORIENTATION = " + entity.screenOrientation + " ";
				sQuery += " ,NOW_PAGE_SPREAD = " + entity.pageSpread + " ";
				sQuery += " ,NOW_SPINE_INDEX = " + entity.spineIndex + " ";
				sQuery += " ,NOW_SPINE_PAGE = " + entity.spinePage + " ";
				sQuery += " ,NOW_FONT_SIZE = " + entity.fontSize + " ";
				sQuery += " ,NOW_LINE_HEIGHT = " + entity.lineHeight + " ";
				sQuery += " ,NOW_FONT_TYPE = " + entity.fontType + " ";
				sQuery += " ,NOW_TEXT_ALIGN = " + entity.textAlign + " ";
				sQuery += " ,ANCHORNODE_ID = ? ";
				sQuery += " ,ANCHOROFFSET_VALUE = " + tocEntry.anchorOffset + " ";
				sQuery += " ,FOCUSNODE_ID = ? ";
				sQuery += " ,FOCUSOFFSET_VALUE = " + tocEntry.focusOffset + " ";
				sQuery += " ,COL_1 = ? ";
				sQuery += " WHERE COMPANY_ID = ? ";
				sQuery += " AND BOOK_ID = ? ";
				// Same bind order as the zero-total branch. Only the SET list differs between the
				// two branches.
				db.execSQL(sQuery, new Object[] { String.valueOf(tocEntry.anchorNodeId),
						String.valueOf(tocEntry.focusNodeId), String.valueOf(strLoginId),
						String.valueOf(entity.companyId), String.valueOf(entity.bookId) });
			}
			// Commits whichever branch ran. An exception in either branch skips this line and
			// rolls the update back.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			return;
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
	}

	/**
	 * The database is opened with this.context, while the parsers receive the context parameter.
	 * Parsing happens outside the transaction. All inserts then run inside one transaction, which
	 * is committed only if the last insert attempted succeeded, so a failure in any section
	 * discards the rows of every earlier section.
	 */
	@Override
	public void initialize(EntityBookInfo entity, Context context) {

		SQLiteDatabase db = DatabaseHelper.getDatabase(this.context);

		// The three helpers are created before the try block and closed in the finally block,
		// whether the method succeeds, returns early or throws.
		DatabaseUtils.InsertHelper spineHelper = new DatabaseUtils.InsertHelper(db, "SPINE_LIST");
		DatabaseUtils.InsertHelper tocHelper = new DatabaseUtils.InsertHelper(db, "TOC_LIST");
		DatabaseUtils.InsertHelper smilHelper = new DatabaseUtils.InsertHelper(db, "SMIL_LIST");

		String sQuery = "";

		Cursor cursor = null;

		// bInsert starts as the spine parser's result and gates every insert section. Any failed
		// insert clears it, which skips all later sections.
		boolean bInsert = false;
		// Records whether beginTransaction was reached. Without it, an exception during the query
		// or parsing would make the finally block call endTransaction with no open transaction.
		boolean bTransaction = false;
		// Outcome of the last insert: 1 succeeded, -1 failed, 0 nothing inserted
		int insertResult = 0;
		// Contents
		String strEpubFileName = "";
		// These strings stay empty when BOOK_LIST has no row for the entity. The parsers are then
		// called with empty locations.
		String strOpfDir = "";
		String strOpfName = "";
		String strTocName = "";
		String strDrmId = "";
		String strDrmVersion = "";

		try{

			// Get bookInfo
			sQuery = " SELECT "; 
			sQuery += " EPUB_FILE_NAME, OPF_DIR, OPF_NAME, TOC_NAME, DRM_ID, DRM_VERSION ";
			sQuery += " FROM BOOK_LIST ";
			sQuery += " WHERE COMPANY_ID = ? ";
			sQuery += " AND BOOK_ID = ? ";

			// Keys come from the entity here. The columns read are the ones the parsers need to
			// locate and open the book's files.
			cursor = db.rawQuery(sQuery, new String[] { String.valueOf(entity.companyId), String.valueOf(entity.bookId) });
			cursor.moveToFirst();
			if (cursor.isAfterLast() == false) {
				strEpubFileName = cursor.getString(cursor.getColumnIndex("EPUB_FILE_NAME"));
				strOpfDir = cursor.getString(cursor.getColumnIndex("OPF_DIR"));
				strOpfName = cursor.getString(cursor.getColumnIndex("OPF_NAME"));
				strTocName = cursor.getString(cursor.getColumnIndex("TOC_NAME"));
				strDrmId = cursor.getString(cursor.getColumnIndex("DRM_ID"));
				strDrmVersion = cursor.getString(cursor.getColumnIndex("DRM_VERSION"));
			}

			// Spine parser
			SpineParser spineParser = new SpineParser();
			// A false result skips every insert, and insertResult stays 0. The parsed items are
			// also reused below by both SMIL parsers and by the href matching of every navigation
			// list.
			bInsert = spineParser.parseSpine(strOpfDir, strOpfName, strEpubFileName, strDrmId, strDrmVersion, context);

			// Toc parser
			TocParser tocParser = new TocParser();
			// The return value is not checked. The toc, landmarks, pageList and illustrations
			// lists it fills are read later, and each list is inserted only if it is non-empty.
			tocParser.parseNavFile(strOpfDir, strTocName, strEpubFileName, strDrmId, strDrmVersion, context);

			// Smil parser
			ArrayList<SmilEntry> smilItems = new ArrayList<SmilEntry>();

			boolean bSmilExist = false;
			SmilDao smilDao = new SmilDao(this.context);
			// SMIL is parsed only when countSmil reports 0 rows for this company, login and book.
			// A book that already has SMIL rows keeps bSmilExist false, so the SMIL section is
			// skipped and no duplicate rows are inserted.
			if (smilDao.countSmil(entity.companyId, entity.loginId, entity.bookId) == 0) {

				// The format number selects the parser. For example, epubFormat 4 uses
				// SmilClipParser and 3 uses SmilSequenceParser. Both parsers fill smilItems and
				// report through bSmilExist.
				if(entity.epubFormat > 3) {
					SmilClipParser smilParser = new SmilClipParser();
					bSmilExist = smilParser.parseContent(strOpfDir, spineParser.items, strEpubFileName, strDrmId, strDrmVersion, context, smilItems);
				} else {
					SmilSequenceParser smilParser = new SmilSequenceParser();
					bSmilExist = smilParser.parseContent(strOpfDir, spineParser.items, strEpubFileName, strDrmId, strDrmVersion, context, smilItems);
				}
			}

			// Insert
			db.beginTransaction();
			// This is set immediately after beginTransaction, so an exception thrown before this
			// point does not lead the finally block to end a transaction that was never opened.
			bTransaction = true;

			// spine
			if(bInsert) {

				// Column indexes are looked up once per section and reused for every row in the
				// loop.
				int iColCid = spineHelper.getColumnIndex("COMPANY_ID");
				int iColUid = spineHelper.getColumnIndex("LOGIN_ID");
				int iColBid = spineHelper.getColumnIndex("BOOK_ID");
				int iColSo = spineHelper.getColumnIndex("SCREEN_ORIENTATION");
				int iColPs = spineHelper.getColumnIndex("PAGE_SPREAD");
				int iColFs = spineHelper.getColumnIndex("FONT_SIZE");
				int iColLh = spineHelper.getColumnIndex("LINE_HEIGHT");
				int iColFt = spineHelper.getColumnIndex("FONT_TYPE");
				int iColTa = spineHelper.getColumnIndex("TEXT_ALIGN");
				int iColSi = spineHelper.getColumnIndex("SPINE_INDEX");
				int iColOd = spineHelper.getColumnIndex("OPF_DIR");
				int iColH = spineHelper.getColumnIndex("HREF");
				int iColTp = spineHelper.getColumnIndex("TOTAL_PAGE");
				int iColDp = spineHelper.getColumnIndex("DISTANCE_PAGE");

				// Items are cast to SpineItem one by one. Every spine row repeats the entity's
				// current six layout values, which later queries such as getPageCount filter on.
				// TOTAL_PAGE and DISTANCE_PAGE always start at 0.
				for(Object spineObject : spineParser.items)
				{ 
					SpineItem item = (SpineItem) spineObject;
					spineHelper.prepareForInsert();
					spineHelper.bind(iColCid, entity.companyId);		// COMPANY_ID
					spineHelper.bind(iColUid, entity.loginId);		// LOGIN_ID
					spineHelper.bind(iColBid, entity.bookId);		// BOOK_ID
					spineHelper.bind(iColSo, entity.screenOrientation);			// SCREEN_ORIENTATION
					spineHelper.bind(iColPs, entity.pageSpread);			// PAGE_SPREAD
					spineHelper.bind(iColFs, entity.fontSize);			// FONT_SIZE
					spineHelper.bind(iColLh, entity.lineHeight);			// LINE_HEIGHT
					spineHelper.bind(iColFt, entity.fontType);			// FONT_TYPE
					spineHelper.bind(iColTa, entity.textAlign);			// TEXT_ALIGN
					spineHelper.bind(iColSi, item.spineIndex);			// SPINE_INDEX
					spineHelper.bind(iColOd, strOpfDir);			// OPF_DIR
					// Only the "%20" escape is decoded. For example, "Text/chapter%201.xhtml" is
					// stored as "Text/chapter 1.xhtml", and any other percent escape is kept as
					// written.
					spineHelper.bind(iColH, item.href.replace("%20", " "));		// href
					spineHelper.bind(iColTp, 0);				// total_page;
					spineHelper.bind(iColDp, 0);				// distance_page

					// A failed insert stops this loop, sets insertResult to -1 and clears bInsert,
					// so later sections are skipped.
					if (spineHelper.execute() < 1) {
						insertResult = -1;
						bInsert = false;
						break;
					}
					// Set after each successful row, so after a full loop it reads 1. It stays -1
					// only if the loop breaks on a failure.
					insertResult = 1;
				}
			}

			// toc list
			if (bInsert && tocParser.toc.size() > 0) {

				// The four navigation sections bind the same TOC_LIST columns and differ only in
				// the source list and the type code in COL_1. TOC rows use "1", landmarks "2",
				// page-list entries "3" and illustrations "4".
				int iColCid = tocHelper.getColumnIndex("COMPANY_ID");
				int iColUid = tocHelper.getColumnIndex("LOGIN_ID");
				int iColBid = tocHelper.getColumnIndex("BOOK_ID");
				int iColSo = tocHelper.getColumnIndex("SCREEN_ORIENTATION");
				int iColPs = tocHelper.getColumnIndex("PAGE_SPREAD");
				int iColFs = tocHelper.getColumnIndex("FONT_SIZE");
				int iColLh = tocHelper.getColumnIndex("LINE_HEIGHT");
				int iColFt = tocHelper.getColumnIndex("FONT_TYPE");
				int iColTa = tocHelper.getColumnIndex("TEXT_ALIGN");

				int iColTi = tocHelper.getColumnIndex("TOC_INDEX");					// INDEX
				int iColSi = tocHelper.getColumnIndex("SPINE_INDEX");				// SPINE_INDEX
				int iColText = tocHelper.getColumnIndex("TEXT");					// TEXT
				int iColSrc = tocHelper.getColumnIndex("SRC");						// SRC
				int iColH = tocHelper.getColumnIndex("HREF");						// href
				int iColFi = tocHelper.getColumnIndex("FRAGMENT_ID");				// FRAGMENT_ID
				int iColPo = tocHelper.getColumnIndex("PLAY_ORDER");				// PLAY_ORDER
				int iColDe = tocHelper.getColumnIndex("DEPTH");						// DEPTH

				int iColTe = tocHelper.getColumnIndex("COL_1");						// list type

				for (TocItem item : (ArrayList<TocItem>) tocParser.toc)
				{ 
					tocHelper.prepareForInsert();
					tocHelper.bind(iColCid, entity.companyId);		// COMPANY_ID
					tocHelper.bind(iColUid, entity.loginId);		// LOGIN_ID
					tocHelper.bind(iColBid, entity.bookId);		// BOOK_ID
					tocHelper.bind(iColSo, entity.screenOrientation);			// SCREEN_ORIENTATION
					tocHelper.bind(iColPs, entity.pageSpread);			// PAGE_SPREAD
					tocHelper.bind(iColFs, entity.fontSize);			// FONT_SIZE
					tocHelper.bind(iColLh, entity.lineHeight);			// LINE_HEIGHT
					tocHelper.bind(iColFt, entity.fontType);			// FONT_TYPE
					tocHelper.bind(iColTa, entity.textAlign);			// TEXT_ALIGN
					tocHelper.bind(iColTi, item.tocIndex);

					// strHref starts as the value ReaderUtil.stripFragment returns for src. The
					// inner loop then looks for the first spine item whose file name, meaning the
					// last path segment, equals strHref's file name.
					String strHref = ReaderUtil.stripFragment(item.src);
					int spineIndex = -1;

					for (int i = 0; i < spineParser.items.size(); i++) {

						// Only names are compared, not directories.
						// File("OEBPS/Text/ch2.xhtml").getName() and
						// File("../Text/ch2.xhtml").getName() are both "ch2.xhtml" and therefore
						// match. If two spine files share a name, the first one in spine order
						// wins.
						File fileTitle = new File(((SpineItem) spineParser.items.get(i)).href);
						File fileHref = new File(strHref);
						if(fileTitle.getName().equals(fileHref.getName())) {
							spineIndex = i;
							// On a match, HREF takes the spine item's own path, so TOC rows and
							// spine rows store the same href text. With no match, spineIndex stays
							// -1 and HREF keeps strHref.
							strHref = ((SpineItem) spineParser.items.get(i)).href;
							break;
						}
					}

					// SPINE_INDEX here is the position i in spineParser.items, not the
					// SpineItem.spineIndex that the spine insert stores.
					tocHelper.bind(iColSi, spineIndex);						// spine_index
					tocHelper.bind(iColText, item.title);					// title
					tocHelper.bind(iColSrc, item.src);					// src
					tocHelper.bind(iColH, strHref.replace("%20", " "));	// href
					// The fragment is taken from the full src, not from strHref, because strHref
					// was produced without it.
					tocHelper.bind(iColFi, ReaderUtil.extractFragment(item.src));
					tocHelper.bind(iColPo, item.playOrder);			// PLAY_ORDER
					tocHelper.bind(iColDe, item.depth);			// DEPTH

					tocHelper.bind(iColTe, "1");			// toc

					// A failed row sets insertResult to -1 and clears bInsert. That skips the
					// remaining sections and later blocks the commit, so the whole transaction is
					// rolled back.
					if (tocHelper.execute() < 1) {
						insertResult = -1;
						bInsert = false;
						break;
					}
					insertResult = 1;
				}
			}

			// landmarks list
			if (bInsert && tocParser.landmarks.size() > 0) {

				// Landmarks are stored in TOC_LIST with the same columns and the same spine
				// matching as the TOC rows. Only the type code "2" tells them apart.
				int iColCid = tocHelper.getColumnIndex("COMPANY_ID");
				int iColUid = tocHelper.getColumnIndex("LOGIN_ID");
				int iColBid = tocHelper.getColumnIndex("BOOK_ID");
				int iColSo = tocHelper.getColumnIndex("SCREEN_ORIENTATION");
				int iColPs = tocHelper.getColumnIndex("PAGE_SPREAD");
				int iColFs = tocHelper.getColumnIndex("FONT_SIZE");
				int iColLh = tocHelper.getColumnIndex("LINE_HEIGHT");
				int iColFt = tocHelper.getColumnIndex("FONT_TYPE");
				int iColTa = tocHelper.getColumnIndex("TEXT_ALIGN");

				int iColTi = tocHelper.getColumnIndex("TOC_INDEX");					// INDEX
				int iColSi = tocHelper.getColumnIndex("SPINE_INDEX");				// SPINE_INDEX
				int iColText = tocHelper.getColumnIndex("TEXT");					// TEXT
				int iColSrc = tocHelper.getColumnIndex("SRC");						// SRC
				int iColH = tocHelper.getColumnIndex("HREF");						// HREF
				int iColFi = tocHelper.getColumnIndex("FRAGMENT_ID");				// FRAGMENT_ID
				int iColPo = tocHelper.getColumnIndex("PLAY_ORDER");				// PLAY_ORDER
				int iColDe = tocHelper.getColumnIndex("DEPTH");						// DEPTH

				int iColTe = tocHelper.getColumnIndex("COL_1");						// list type

				for (TocItem item : (ArrayList<TocItem>) tocParser.landmarks)
				{ 
					tocHelper.prepareForInsert();
					tocHelper.bind(iColCid, entity.companyId);		// COMPANY_ID
					tocHelper.bind(iColUid, entity.loginId);		// LOGIN_ID
					tocHelper.bind(iColBid, entity.bookId);		// BOOK_ID
					tocHelper.bind(iColSo, entity.screenOrientation);			// SCREEN_ORIENTATION
					tocHelper.bind(iColPs, entity.pageSpread);			// PAGE_SPREAD
					tocHelper.bind(iColFs, entity.fontSize);			// FONT_SIZE
					tocHelper.bind(iColLh, entity.lineHeight);			// LINE_HEIGHT
					tocHelper.bind(iColFt, entity.fontType);			// FONT_TYPE
					tocHelper.bind(iColTa, entity.textAlign);			// TEXT_ALIGN
					tocHelper.bind(iColTi, item.tocIndex);

					String strHref = ReaderUtil.stripFragment(item.src);
					int spineIndex = -1;

					for (int i = 0; i < spineParser.items.size(); i++) {

						File fileTitle = new File(((SpineItem) spineParser.items.get(i)).href);
						File fileHref = new File(strHref);
						if(fileTitle.getName().equals(fileHref.getName())) {
							spineIndex = i;
							strHref = ((SpineItem) spineParser.items.get(i)).href;
							break;
						}
					}

					tocHelper.bind(iColSi, spineIndex);						// spine_index
					tocHelper.bind(iColText, item.title);					// title
					tocHelper.bind(iColSrc, item.src);					// src
					tocHelper.bind(iColH, strHref.replace("%20", " "));	// href
					tocHelper.bind(iColFi, ReaderUtil.extractFragment(item.src));
					tocHelper.bind(iColPo, item.playOrder);			// PLAY_ORDER
					tocHelper.bind(iColDe, item.depth);			// DEPTH

					tocHelper.bind(iColTe, "2");			// landmarks

					// Same failure handling as the TOC section: the loop stops, and the rollback
					// discards the spine and TOC rows already inserted.
					if (tocHelper.execute() < 1) {
						insertResult = -1;
						bInsert = false;
						break;
					}
					insertResult = 1;
				}
			}

			// pagelist
			if (bInsert && tocParser.pageList.size() > 0) {

				// Page-list entries are also stored in TOC_LIST, with type code "3" in COL_1.
				int iColCid = tocHelper.getColumnIndex("COMPANY_ID");
				int iColUid = tocHelper.getColumnIndex("LOGIN_ID");
				int iColBid = tocHelper.getColumnIndex("BOOK_ID");
				int iColSo = tocHelper.getColumnIndex("SCREEN_ORIENTATION");
				int iColPs = tocHelper.getColumnIndex("PAGE_SPREAD");
				int iColFs = tocHelper.getColumnIndex("FONT_SIZE");
				int iColLh = tocHelper.getColumnIndex("LINE_HEIGHT");
				int iColFt = tocHelper.getColumnIndex("FONT_TYPE");
				int iColTa = tocHelper.getColumnIndex("TEXT_ALIGN");

				int iColTi = tocHelper.getColumnIndex("TOC_INDEX");					// INDEX
				int iColSi = tocHelper.getColumnIndex("SPINE_INDEX");				// SPINE_INDEX
				int iColText = tocHelper.getColumnIndex("TEXT");					// TEXT
				int iColSrc = tocHelper.getColumnIndex("SRC");						// SRC
				int iColH = tocHelper.getColumnIndex("HREF");						// HREF
				int iColFi = tocHelper.getColumnIndex("FRAGMENT_ID");				// FRAGMENT_ID
				int iColPo = tocHelper.getColumnIndex("PLAY_ORDER");				// PLAY_ORDER
				int iColDe = tocHelper.getColumnIndex("DEPTH");						// DEPTH

				int iColTe = tocHelper.getColumnIndex("COL_1");						// list type



				for (TocItem item : (ArrayList<TocItem>) tocParser.pageList)
				{ 
					tocHelper.prepareForInsert();
					tocHelper.bind(iColCid, entity.companyId);		// COMPANY_ID
					tocHelper.bind(iColUid, entity.loginId);		// LOGIN_ID
					tocHelper.bind(iColBid, entity.bookId);		// BOOK_ID
					tocHelper.bind(iColSo, entity.screenOrientation);			// SCREEN_ORIENTATION
					tocHelper.bind(iColPs, entity.pageSpread);			// PAGE_SPREAD
					tocHelper.bind(iColFs, entity.fontSize);			// FONT_SIZE
					tocHelper.bind(iColLh, entity.lineHeight);			// LINE_HEIGHT
					tocHelper.bind(iColFt, entity.fontType);			// FONT_TYPE
					tocHelper.bind(iColTa, entity.textAlign);			// TEXT_ALIGN
					tocHelper.bind(iColTi, item.tocIndex);

					String strHref = ReaderUtil.stripFragment(item.src);
					int spineIndex = -1;

					for (int i = 0; i < spineParser.items.size(); i++) {

						File fileTitle = new File(((SpineItem) spineParser.items.get(i)).href);
						File fileHref = new File(strHref);
						if(fileTitle.getName().equals(fileHref.getName())) {
							spineIndex = i;
							strHref = ((SpineItem) spineParser.items.get(i)).href;
							break;
						}
					}

					tocHelper.bind(iColSi, spineIndex);						// spine_index
					tocHelper.bind(iColText, item.title);					// title
					tocHelper.bind(iColSrc, item.src);					// src
					tocHelper.bind(iColH, strHref.replace("%20", " "));	// href
					tocHelper.bind(iColFi, ReaderUtil.extractFragment(item.src));
					tocHelper.bind(iColPo, item.playOrder);			// PLAY_ORDER
					tocHelper.bind(iColDe, item.depth);			// DEPTH

					tocHelper.bind(iColTe, "3");			// pageList

					// Same failure handling as the other sections. A failure here rolls back every
					// earlier section as well.
					if (tocHelper.execute() < 1) {
						insertResult = -1;
						bInsert = false;
						break;
					}
					insertResult = 1;
				}
			}

			// illustrations
			if (bInsert && tocParser.illustrations.size() > 0) {

				// Illustrations are the last TOC_LIST section and use type code "4".
				int iColCid = tocHelper.getColumnIndex("COMPANY_ID");
				int iColUid = tocHelper.getColumnIndex("LOGIN_ID");
				int iColBid = tocHelper.getColumnIndex("BOOK_ID");
				int iColSo = tocHelper.getColumnIndex("SCREEN_ORIENTATION");
				int iColPs = tocHelper.getColumnIndex("PAGE_SPREAD");
				int iColFs = tocHelper.getColumnIndex("FONT_SIZE");
				int iColLh = tocHelper.getColumnIndex("LINE_HEIGHT");
				int iColFt = tocHelper.getColumnIndex("FONT_TYPE");
				int iColTa = tocHelper.getColumnIndex("TEXT_ALIGN");

				int iColTi = tocHelper.getColumnIndex("TOC_INDEX");					// INDEX
				int iColSi = tocHelper.getColumnIndex("SPINE_INDEX");				// SPINE_INDEX
				int iColText = tocHelper.getColumnIndex("TEXT");					// TEXT
				int iColSrc = tocHelper.getColumnIndex("SRC");						// SRC
				int iColH = tocHelper.getColumnIndex("HREF");						// HREF
				int iColFi = tocHelper.getColumnIndex("FRAGMENT_ID");				// FRAGMENT_ID
				int iColPo = tocHelper.getColumnIndex("PLAY_ORDER");				// PLAY_ORDER
				int iColDe = tocHelper.getColumnIndex("DEPTH");						// DEPTH

				int iColTe = tocHelper.getColumnIndex("COL_1");						// list type

				for (TocItem item : (ArrayList<TocItem>) tocParser.illustrations)
				{ 
					tocHelper.prepareForInsert();
					tocHelper.bind(iColCid, entity.companyId);		// COMPANY_ID
					tocHelper.bind(iColUid, entity.loginId);		// LOGIN_ID
					tocHelper.bind(iColBid, entity.bookId);		// BOOK_ID
					tocHelper.bind(iColSo, entity.screenOrientation);			// SCREEN_ORIENTATION
					tocHelper.bind(iColPs, entity.pageSpread);			// PAGE_SPREAD
					tocHelper.bind(iColFs, entity.fontSize);			// FONT_SIZE
					tocHelper.bind(iColLh, entity.lineHeight);			// LINE_HEIGHT
					tocHelper.bind(iColFt, entity.fontType);			// FONT_TYPE
					tocHelper.bind(iColTa, entity.textAlign);			// TEXT_ALIGN
					tocHelper.bind(iColTi, item.tocIndex);

					String strHref = ReaderUtil.stripFragment(item.src);
					int spineIndex = -1;

					for (int i = 0; i < spineParser.items.size(); i++) {

						File fileTitle = new File(((SpineItem) spineParser.items.get(i)).href);
						File fileHref = new File(strHref);
						if(fileTitle.getName().equals(fileHref.getName())) {
							spineIndex = i;
							strHref = ((SpineItem) spineParser.items.get(i)).href;
							break;
						}
					}

					tocHelper.bind(iColSi, spineIndex);						// spine_index
					tocHelper.bind(iColText, item.title);					// title
					tocHelper.bind(iColSrc, item.src);					// src
					tocHelper.bind(iColH, strHref.replace("%20", " "));	// href
					tocHelper.bind(iColFi, ReaderUtil.extractFragment(item.src));
					tocHelper.bind(iColPo, item.playOrder);			// PLAY_ORDER
					tocHelper.bind(iColDe, item.depth);			// DEPTH

					tocHelper.bind(iColTe, "4");			// illustrations

					// Same failure handling as the other sections. A failure here also blocks the
					// SMIL insert and the commit.
					if (tocHelper.execute() < 1) {
						insertResult = -1;
						bInsert = false;
						break;
					}
					insertResult = 1;
				}
			}

			// smil list
			if (bInsert && bSmilExist) {
				// Runs only if every earlier section succeeded and a SMIL parser reported content
				// during this call. SMIL rows carry the company, login and book keys, but not the
				// layout values.
				int iColCid = smilHelper.getColumnIndex("COMPANY_ID");					// COMPANY_ID
				int iColUid = smilHelper.getColumnIndex("LOGIN_ID");					// LOGIN_ID
				int iColBid = smilHelper.getColumnIndex("BOOK_ID");						// BOOK_ID
				int iColSmilIndex = smilHelper.getColumnIndex("SMIL_INDEX");			// SMIL_INDEX
				int iColSpineIndex = smilHelper.getColumnIndex("SPINE_INDEX");			// SPINE_INDEX
				int iColParId = smilHelper.getColumnIndex("FRAGMENT_ID");				// FRAGMENT_ID
				int iColClipBegin = smilHelper.getColumnIndex("CLIP_BEGIN");			// CLIP_BEGIN
				int iColClipEnd = smilHelper.getColumnIndex("CLIP_END");				// CLIP_END
				int iColMedia = smilHelper.getColumnIndex("MEDIA_SRC");					// MEDIA_SRC
				int iColTagName = smilHelper.getColumnIndex("TAG_NAME");				// TAG_NAME
				int iColEpubtype = smilHelper.getColumnIndex("EPUB_TYPE");				// EPUBTYPE
				int iColDepth = smilHelper.getColumnIndex("DEPTH");						// DEPTH

				// SMIL_INDEX is bound from item.id and TAG_NAME from item.type. SPINE_INDEX is
				// whatever the parser set on each entry.
				for (SmilEntry item : smilItems)
				{ 
					smilHelper.prepareForInsert();
					smilHelper.bind(iColCid, entity.companyId);			// COMPANY_ID
					smilHelper.bind(iColUid, entity.loginId);			// LOGIN_ID
					smilHelper.bind(iColBid, entity.bookId);			// BOOK_ID
					smilHelper.bind(iColSmilIndex, item.id);		// SMIL_INDEX
					smilHelper.bind(iColSpineIndex, item.spineIndex);	// SPINE_INDEX
					smilHelper.bind(iColParId, item.fragmentId);			// FRAGMENT_ID
					smilHelper.bind(iColClipBegin, item.clipBegin);		// CLIP_BEGIN
					smilHelper.bind(iColClipEnd, item.clipEnd);		// CLIP_END
					smilHelper.bind(iColMedia, item.audioSrc);			// MEDIA_SRC
					smilHelper.bind(iColTagName, item.type);		// TAG_NAME
					smilHelper.bind(iColEpubtype, item.epubType);		// EPUB_TYPE
					smilHelper.bind(iColDepth, item.depth);			// DEPTH
					if (smilHelper.execute() < 1) {
						insertResult = -1;
						bInsert = false;
						break;
					}
					insertResult = 1;
				}
			}

			// Commits only when the last insert attempted succeeded. Example: ten spine rows
			// insert, then the third TOC row fails, so insertResult is -1 and all eleven rows roll
			// back. If no insert ran at all, insertResult stays 0 and the transaction ends without
			// a commit.
			if (insertResult > 0) {
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
			// Any exception, including one from the query or a parser, returns silently. The
			// finally block then closes the resources and ends the transaction if one was opened,
			// rolling back any uncommitted inserts.
			return;
		} finally {
			// The cursor and the three helpers are closed before endTransaction. Without the
			// bTransaction guard below, an exception thrown before beginTransaction would reach
			// endTransaction with no open transaction.
			if (cursor != null) {
				cursor.close();
			}

			if (spineHelper != null) {
				spineHelper.close();
			}

			if (tocHelper != null) {
				tocHelper.close();
			}

			if (smilHelper != null) {
				smilHelper.close();
			}

			if (db != null && bTransaction) {
				db.endTransaction();
			}
		}
	}

	/**
	 * Returns 1 if at least one unfinished row exists for the entity's current layout, and 0
	 * otherwise, despite the method's name. Three queries are joined with UNION ALL: spine rows
	 * with COMPLETE_YN 'N' or 'M', live bookmarks, and live pen marks. The last two count only
	 * when their page row for this layout is missing or has COMPLETE_YN 'N'.
	 */
	@Override
	public int getPageCount(EntityBookInfo entity) {    

		Cursor cursor = null;

		String sQuery = " ";
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		int iPageCount = 0;

		// spine count query
		sQuery += " SELECT  BOOK_ID ";
		sQuery += " FROM SPINE_LIST ";
		sQuery += " WHERE COMPANY_ID = ? ";
		sQuery += " AND   LOGIN_ID = ? ";
		sQuery += " AND   BOOK_ID = ? ";
		// The layout values are spliced into the SQL in the same way in all three parts, so
		// SPINE_LIST, BOOKMARK_PAGE_LIST and PEN_PAGE_LIST must store them with matching values.
		sQuery += " AND   SCREEN_ORIENTATION = " + entity.screenOrientation + " ";
		sQuery += " AND   PAGE_SPREAD = " + entity.pageSpread + " ";
		sQuery += " AND   FONT_SIZE = " + entity.fontSize + " ";
		sQuery += " AND   LINE_HEIGHT = " + entity.lineHeight + " ";
		sQuery += " AND   FONT_TYPE = " + entity.fontType + " ";
		sQuery += " AND   TEXT_ALIGN = " + entity.textAlign + " ";
		sQuery += " AND   (COMPLETE_YN = 'N' OR COMPLETE_YN = 'M') ";
		// bookmark count query
		sQuery += " UNION ALL ";
		sQuery += " SELECT  A.BOOK_ID ";
		// With the left join, a bookmark that has no page row for this layout still appears with B
		// columns NULL. The IS NULL test below then counts it as unfinished.
		sQuery += " FROM BOOKMARK_LIST A  LEFT OUTER JOIN BOOKMARK_PAGE_LIST B ";
		sQuery += " ON ";
		sQuery += " A.COMPANY_ID = B.COMPANY_ID ";
		sQuery += " AND A.LOGIN_ID = B.LOGIN_ID ";
		sQuery += " AND A.BOOK_ID = B.BOOK_ID ";
		sQuery += " AND B.SCREEN_ORIENTATION = " + entity.screenOrientation + " ";
		sQuery += " AND B.PAGE_SPREAD = " + entity.pageSpread + " ";
		sQuery += " AND B.FONT_SIZE = " + entity.fontSize + " ";
		sQuery += " AND B.LINE_HEIGHT = " + entity.lineHeight + " ";
		sQuery += " AND B.FONT_TYPE = " + entity.fontType + " ";
		sQuery += " AND B.TEXT_ALIGN = " + entity.textAlign + " ";
		sQuery += " AND A.SPINE_INDEX = B.SPINE_INDEX ";
		sQuery += " AND A.BOOKMARK_DATE = B.BOOKMARK_DATE ";
		// Unlike the spine part, the bookmark and pen parts filter only on company and book in
		// WHERE. The login id appears only in their join conditions.
		sQuery += " WHERE A.COMPANY_ID = ? ";
		sQuery += " AND   A.BOOK_ID = ? ";
		sQuery += " AND   A.DELETE_YN = 'N' ";
		sQuery += " AND  (B.COMPLETE_YN IS NULL OR B.COMPLETE_YN = 'N') "; 
		// pen count query
		sQuery += " UNION ALL ";
		sQuery += " SELECT  A.BOOK_ID ";
		sQuery += " FROM PEN_LIST A  LEFT OUTER JOIN PEN_PAGE_LIST B ";
		sQuery += " ON ";
		sQuery += " A.COMPANY_ID = B.COMPANY_ID ";
		sQuery += " AND A.LOGIN_ID = B.LOGIN_ID ";
		sQuery += " AND A.BOOK_ID = B.BOOK_ID ";
		sQuery += " AND B.SCREEN_ORIENTATION = " + entity.screenOrientation + " ";
		sQuery += " AND B.PAGE_SPREAD = " + entity.pageSpread + " ";
		sQuery += " AND B.FONT_SIZE = " + entity.fontSize + " ";
		sQuery += " AND B.LINE_HEIGHT = " + entity.lineHeight + " ";
		sQuery += " AND B.FONT_TYPE = " + entity.fontType + " ";
		sQuery += " AND B.TEXT_ALIGN = " + entity.textAlign + " ";
		sQuery += " AND A.SPINE_INDEX = B.SPINE_INDEX ";
		sQuery += " AND A.PEN_DATE = B.PEN_DATE ";
		sQuery += " WHERE A.COMPANY_ID = ? ";
		sQuery += " AND   A.BOOK_ID = ? ";
		sQuery += " AND   A.DELETE_YN = 'N' ";
		sQuery += " AND  (B.COMPLETE_YN IS NULL OR B.COMPLETE_YN = 'N') ";
		// LIMIT applies to the whole UNION ALL, so the cursor holds at most one row. The query
		// only tests whether any unfinished row exists.
		sQuery += " LIMIT 1 OFFSET 0 ";

		String strCompanyId = String.valueOf(entity.companyId);
		String strBookId = String.valueOf(entity.bookId);
		// Seven arguments in placeholder order: company, login and book for the spine part, then
		// company and book for the bookmark part, then company and book for the pen part.
		String[] queryArgs = { strCompanyId, String.valueOf(entity.loginId), strBookId, strCompanyId, strBookId,
				strCompanyId, strBookId };

		try {
			cursor = db.rawQuery(sQuery, queryArgs);
			cursor.moveToFirst();
			// With LIMIT 1 the loop runs at most once. An empty result leaves iPageCount at 0.
			while (cursor.isAfterLast() == false) {
				iPageCount = 1;
				cursor.moveToNext();
			}

		} catch (Exception e) {
			// An exception returns the value reached so far, which is 0 unless a row had already
			// been seen. The finally block closes the cursor either way.
			return iPageCount;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return iPageCount;
	}

}
