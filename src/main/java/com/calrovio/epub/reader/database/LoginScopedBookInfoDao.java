/*
 * Reads and writes per-book reading state in the SQLite BOOK_LIST table, keyed by company, login
 * and book ids, and fills SPINE_LIST, TOC_LIST and SMIL_LIST from parsed EPUB package data.
 * getBookInfo loads one BOOK_LIST row into an EntityBookInfo. initialize reads the package
 * locations stored for the book, runs the spine, navigation and media overlay parsers, and writes
 * their output in one transaction. saveProgress and insertSpine update the stored position and
 * layout settings. getPageCount reports whether any spine, bookmark or pen rows still lack
 * completed page data for the current layout. Each of the five overridden methods catches and
 * ignores every Exception, so callers get default values instead of errors.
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
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Holds no state of its own; every method opens the database through the context inherited from
 * SpineDao.
 */
public final class LoginScopedBookInfoDao extends SpineDao
{
	/**
	 * Hands the context to SpineDao, and the methods below read it as context when they fetch the
	 * database.
	 */
	public LoginScopedBookInfoDao(Context context)
	{
		super(context);
	}

	/**
	 * Always returns a new EntityBookInfo. If no row matches or the query throws, its fields keep
	 * their defaults. If a read fails partway, the fields set before the failure stay filled.
	 */
	@Override
	public EntityBookInfo getBookInfo(String bookId)
	{
		Cursor cursor = null;

		SQLiteDatabase database = DatabaseHelper.getDatabase(context);

		EntityBookInfo entity = new EntityBookInfo();

		// The CASE puts EPUB_IMPORT_FILE_NAME in place of an empty-string title; a NULL title
		// fails the comparison and comes back as null. LOGIN_ID may match either the current login
		// or the second bound value, and only the first row the cursor returns is read.
		String sql = " SELECT  COMPANY_ID, LOGIN_ID, BOOK_ID, EPUB_DIR, EPUB_FILE_NAME, OPF_DIR, OPF_NAME, TOC_NAME, CREATOR " + "        ,CASE WHEN TITLE = '' THEN EPUB_IMPORT_FILE_NAME ELSE TITLE END AS TITLE " + "        ,LANGUAGE ,DRM_ID, DRM_VERSION, COVER_CONTENT, COVER_IMG " + "        ,NOW_EPUB_FORMAT, NOW_SCREEN_ORIENTATION, NOW_PAGE_SPREAD " + "        ,NOW_SPINE_INDEX, NOW_SPINE_PAGE, NOW_FONT_SIZE " + "        ,NOW_LINE_HEIGHT, NOW_FONT_TYPE, NOW_TEXT_ALIGN " + "        ,ANCHORNODE_ID, ANCHOROFFSET_VALUE " + "        ,FOCUSNODE_ID, FOCUSOFFSET_VALUE " + "        ,COL_2 " + " FROM BOOK_LIST " + " WHERE COMPANY_ID = ? " + " AND (LOGIN_ID = ? OR LOGIN_ID = ?) " + " AND BOOK_ID = ? ";

		// ids are bound as text; a null id becomes 'null'
		String[] args = new String[] { String.valueOf(AppPrefs.getCompanyId(context)), String.valueOf(AppPrefs.getLoginId(context)), String.valueOf(DrmUtil.encrypt("calrovio user")), String.valueOf(bookId) };

		try
		{
			cursor = database.rawQuery(sql, args);

			// On an empty result moveToFirst leaves the cursor after the last row, so the
			// isAfterLast test skips the whole read.
			cursor.moveToFirst();

			if (cursor.isAfterLast() == false)
			{
				// A column name missing from the query makes getColumnIndex return -1, and the
				// getString call then throws into the empty catch.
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
				entity.spineIndex = cursor.getInt(cursor.getColumnIndex("NOW_SPINE_INDEX"));
				// Only the spine index is clamped. A stored -1 becomes 0, so callers can index the
				// first spine item. Other numeric settings are passed through unchanged.
				if(entity.spineIndex < 0)
					entity.spineIndex = 0;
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
		}
		catch (Exception e)
		{
		}
		finally
		{
			// The cursor is closed on every path, including after an exception in the query.
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return entity;
	}

	/**
	 * Matches the row by exact LOGIN_ID, with no alternate id as in getBookInfo. Writes the
	 * current position and layout, sets SEND_YN to 'N' and resets the anchor and focus selection.
	 */
	@Override
	public void saveProgress(EntityBookInfo info, int nowPage, int nowTotalPage)
	{
		SQLiteDatabase database = DatabaseHelper.getDatabase(context);

		try
		{
			database.beginTransaction();

			// When the total is unknown (0), the page is stored as 0 as well. For example, nowPage
			// 12 with nowTotalPage 0 writes NOW_PAGE 0 and NOW_TOTAL_PAGE 0.
			int entityNowPage = (nowTotalPage == 0) ? 0 : nowPage;

			// The timestamp and numeric settings are concatenated into the statement text, while
			// only the three ids are bound as parameters. Anchor and focus are always reset to '0'
			// and 0 here.
			String sql = " UPDATE BOOK_LIST SET " + "    READ_DATE = '" + ReaderUtil.currentTimestamp() + "' " + "   ,NOW_PAGE = " + entityNowPage + "   ,NOW_TOTAL_PAGE = " + nowTotalPage + "   ,SEND_YN = 'N' " + "   ,NOW_EPUB_FORMAT = " + info.epubFormat + "   ,NOW_SCREEN_ORIENTATION = " + info.screenOrientation + "   ,NOW_PAGE_SPREAD = " + info.pageSpread + "   ,NOW_SPINE_INDEX = " + info.spineIndex + "   ,NOW_SPINE_PAGE = " + info.spinePage
					+ "   ,NOW_FONT_SIZE = " + info.fontSize + "   ,NOW_LINE_HEIGHT = " + info.lineHeight + "   ,NOW_FONT_TYPE = " + info.fontType + "   ,NOW_TEXT_ALIGN = " + info.textAlign + "   ,ANCHORNODE_ID = '0' " + "   ,ANCHOROFFSET_VALUE = 0 " + "   ,FOCUSNODE_ID = '0' " + "   ,FOCUSOFFSET_VALUE = 0 " + " WHERE COMPANY_ID = ? " + " AND LOGIN_ID = ? " + " AND BOOK_ID = ? ";

			// The three values fill the WHERE placeholders in order: company, login, book.
			database.execSQL(sql, new Object[] { String.valueOf(info.companyId), String.valueOf(info.loginId), String.valueOf(info.bookId) });

			// Reached only if execSQL did not throw; without it endTransaction rolls the update
			// back.
			database.setTransactionSuccessful();
		}
		catch (Exception e)
		{
		}
		finally
		{
			// Runs even after an exception, so a failed update is rolled back rather than left
			// open.
			if (database != null)
				database.endTransaction();
		}
	}

	/**
	 * The database is opened with this.context, but the parsers receive the context parameter.
	 * Spine, navigation and SMIL rows are added only to the extent the spine parse succeeds. They
	 * are committed only if at least one insert succeeded and none failed.
	 */
	@Override
	public void initialize(EntityBookInfo entity, Context context)
	{
		SQLiteDatabase database = DatabaseHelper.getDatabase(this.context);

		// Three insert helpers share one database handle and all run inside the single transaction
		// opened below. The finally block closes them.
		DatabaseUtils.InsertHelper insHelperSpine = new DatabaseUtils.InsertHelper(database, "SPINE_LIST");

		DatabaseUtils.InsertHelper insHelperToc = new DatabaseUtils.InsertHelper(database, "TOC_LIST");

		DatabaseUtils.InsertHelper insHelperSmil = new DatabaseUtils.InsertHelper(database, "SMIL_LIST");

		Cursor cursor = null;

		// These empty-string defaults stay in place when no BOOK_LIST row matches, and the parsers
		// are then called with them.
		String epubFileName = "";

		String opfDir = "";
		String opfName = "";

		String tocName = "";

		String drmId = "";
		String drmVersion = "";

		int resultInt = 0;

		// Guards endTransaction in finally. An exception during the query or parsing happens
		// before beginTransaction, and no transaction must then be ended.
		boolean transactionStarted = false;

		try
		{
			// Matches LOGIN_ID exactly, unlike the alternate-id match in getBookInfo.
			String sql = " SELECT  EPUB_FILE_NAME, OPF_DIR, OPF_NAME, TOC_NAME, DRM_ID, DRM_VERSION " + " FROM BOOK_LIST " + " WHERE COMPANY_ID = ? " + " AND LOGIN_ID = ? " + " AND BOOK_ID = ? ";

			cursor = database.rawQuery(sql, new String[] { String.valueOf(entity.companyId), String.valueOf(entity.loginId), String.valueOf(entity.bookId) });

			cursor.moveToFirst();

			if (cursor.isAfterLast() == false)
			{
				epubFileName = cursor.getString(cursor.getColumnIndex("EPUB_FILE_NAME"));

				opfDir = cursor.getString(cursor.getColumnIndex("OPF_DIR"));
				opfName = cursor.getString(cursor.getColumnIndex("OPF_NAME"));

				tocName = cursor.getString(cursor.getColumnIndex("TOC_NAME"));

				drmId = cursor.getString(cursor.getColumnIndex("DRM_ID"));
				drmVersion = cursor.getString(cursor.getColumnIndex("DRM_VERSION"));
			}

			SpineParser spineParser = new SpineParser();
			// This result gates every insert block below, including the TOC and SMIL ones.
			boolean isSpineParseSuccess = spineParser.parseSpine(opfDir, opfName, epubFileName, drmId, drmVersion, context);

			TocParser tocParser = new TocParser();
			// The navigation parse returns nothing that is checked; its lists are used only
			// through their sizes below.
			tocParser.parseNavFile(opfDir, tocName, epubFileName, drmId, drmVersion, context);

			// Filled in place by whichever SMIL parser runs; it stays empty when SMIL rows are
			// already stored.
			ArrayList smilList = new ArrayList<SmilEntry>();

			boolean isSmilParseSuccess = false;

			// A separate SmilDao is created on this.context just to count existing SMIL rows for
			// this book.
			int smilCount = new SmilDao(this.context).countSmil(entity.companyId, entity.loginId, entity.bookId);

			// media overlays are parsed only when none are stored yet
			if (smilCount == 0)
			{
				// Format values above 3 use the clip parser, and anything else uses the sequence
				// parser; for example, epubFormat 3 goes to SmilSequenceParser. Both get the spine
				// items so entries can carry a spine index.
				if (entity.epubFormat > 3)
				{
					SmilClipParser smilClipParser = new SmilClipParser();
					isSmilParseSuccess = smilClipParser.parseContent(opfDir, spineParser.items, epubFileName, drmId, drmVersion, context, smilList);
				}
				else
				{
					SmilSequenceParser smilSequenceParser = new SmilSequenceParser();
					isSmilParseSuccess = smilSequenceParser.parseContent(opfDir, spineParser.items, epubFileName, drmId, drmVersion, context, smilList);
				}
			}

			// resultInt is 1 after a success and stays -1 once any failed insert has ended its
			// loop. It stays 0 when no insert ran, for
			// example when the spine parse failed.
			database.beginTransaction();
			// Set right after beginTransaction so finally ends exactly the transaction that was
			// opened.
			transactionStarted = true;

			// One SPINE_LIST row per spine item, tagged with the entity's current layout settings,
			// so each layout combination has its own set of rows.
			if (isSpineParseSuccess)
			{
				int companyIdColumn = insHelperSpine.getColumnIndex("COMPANY_ID");
				int loginIdColumn = insHelperSpine.getColumnIndex("LOGIN_ID");
				int bookIdColumn = insHelperSpine.getColumnIndex("BOOK_ID");
				int screenOrientationColumn = insHelperSpine.getColumnIndex("SCREEN_ORIENTATION");
				int pageSpreadColumn = insHelperSpine.getColumnIndex("PAGE_SPREAD");
				int fontSizeColumn = insHelperSpine.getColumnIndex("FONT_SIZE");
				int lineHeightColumn = insHelperSpine.getColumnIndex("LINE_HEIGHT");
				int fontTypeColumn = insHelperSpine.getColumnIndex("FONT_TYPE");
				int textAlignColumn = insHelperSpine.getColumnIndex("TEXT_ALIGN");
				int spineIndexColumn = insHelperSpine.getColumnIndex("SPINE_INDEX");
				int opfDirColumn = insHelperSpine.getColumnIndex("OPF_DIR");
				int hrefColumn = insHelperSpine.getColumnIndex("HREF");
				int totalPageColumn = insHelperSpine.getColumnIndex("TOTAL_PAGE");
				int distancePageColumn = insHelperSpine.getColumnIndex("DISTANCE_PAGE");

				for (SpineItem spineItem : (ArrayList<SpineItem>) spineParser.items)
				{
					insHelperSpine.prepareForInsert();
					insHelperSpine.bind(companyIdColumn, entity.companyId);
					insHelperSpine.bind(loginIdColumn, entity.loginId);
					insHelperSpine.bind(bookIdColumn, entity.bookId);
					insHelperSpine.bind(screenOrientationColumn, entity.screenOrientation);
					insHelperSpine.bind(pageSpreadColumn, entity.pageSpread);
					insHelperSpine.bind(fontSizeColumn, entity.fontSize);
					insHelperSpine.bind(lineHeightColumn, entity.lineHeight);
					insHelperSpine.bind(fontTypeColumn, entity.fontType);
					insHelperSpine.bind(textAlignColumn, entity.textAlign);

					insHelperSpine.bind(spineIndexColumn, spineItem.spineIndex);
					insHelperSpine.bind(opfDirColumn, opfDir);
					// Only "%20" is turned into a space; other percent escapes are stored as they
					// are.
					insHelperSpine.bind(hrefColumn, spineItem.href.replace("%20", " "));
					// Page counts start at 0 for this layout and are left for later page
					// measurement to fill in.
					insHelperSpine.bind(totalPageColumn, 0);
					insHelperSpine.bind(distancePageColumn, 0);

					// InsertHelper.execute returns the new row id, or -1 on error; the check below
					// treats anything under 1 as a failure.
					long rowId = insHelperSpine.execute();

					if (rowId < 1)
					{
						resultInt = -1;
						break;
					}
					else
					{
						// The guard keeps a -1 from an earlier block from being turned back into 1
						// by a later successful block.
						if (resultInt >= 0)
							resultInt = 1;
					}
				}
			}

			// The four TOC_LIST blocks differ only in the source list and the COL_1 tag: "1" for
			// the table of contents, "2" landmarks, "3" page list, "4" illustrations.
			if (isSpineParseSuccess && tocParser.toc.size() > 0)
			{
				int companyIdColumn = insHelperToc.getColumnIndex("COMPANY_ID");
				int loginIdColumn = insHelperToc.getColumnIndex("LOGIN_ID");
				int bookIdColumn = insHelperToc.getColumnIndex("BOOK_ID");
				int screenOrientationColumn = insHelperToc.getColumnIndex("SCREEN_ORIENTATION");
				int pageSpreadColumn = insHelperToc.getColumnIndex("PAGE_SPREAD");
				int fontSizeColumn = insHelperToc.getColumnIndex("FONT_SIZE");
				int lineHeightColumn = insHelperToc.getColumnIndex("LINE_HEIGHT");
				int fontTypeColumn = insHelperToc.getColumnIndex("FONT_TYPE");
				int textAlignColumn = insHelperToc.getColumnIndex("TEXT_ALIGN");
				int tocIndexColumn = insHelperToc.getColumnIndex("TOC_INDEX");
				int spineIndexColumn = insHelperToc.getColumnIndex("SPINE_INDEX");
				int textColumn = insHelperToc.getColumnIndex("TEXT");
				int srcColumn = insHelperToc.getColumnIndex("SRC");
				int hrefColumn = insHelperToc.getColumnIndex("HREF");
				int fragmentIdColumn = insHelperToc.getColumnIndex("FRAGMENT_ID");
				int playOrderColumn = insHelperToc.getColumnIndex("PLAY_ORDER");
				int depthColumn = insHelperToc.getColumnIndex("DEPTH");
				int col1Column = insHelperToc.getColumnIndex("COL_1");

				for (TocItem tocItem : (ArrayList<TocItem>) tocParser.toc)
				{
					insHelperToc.prepareForInsert();
					insHelperToc.bind(companyIdColumn, entity.companyId);
					insHelperToc.bind(loginIdColumn, entity.loginId);
					insHelperToc.bind(bookIdColumn, entity.bookId);
					insHelperToc.bind(screenOrientationColumn, entity.screenOrientation);
					insHelperToc.bind(pageSpreadColumn, entity.pageSpread);
					insHelperToc.bind(fontSizeColumn, entity.fontSize);
					insHelperToc.bind(lineHeightColumn, entity.lineHeight);
					insHelperToc.bind(fontTypeColumn, entity.fontType);
					insHelperToc.bind(textAlignColumn, entity.textAlign);

					// Matching below compares only the last path segment, so directory prefixes in
					// the TOC source do not have to agree with the spine href.
					String href = ReaderUtil.stripFragment(tocItem.src);

					// spine item with the same file name, -1 when none matches
					int spineIndex = -1;

					// The first spine file with the same name wins, and href is replaced by that
					// spine item's full href. For example, spine hrefs "a/intro.xhtml" and
					// "b/ch1.xhtml" with href "../b/ch1.xhtml" give spineIndex 1 and href
					// "b/ch1.xhtml".
					for (int i = 0; i < spineParser.items.size(); i++)
					{
						File itemFile = new File(((SpineItem) spineParser.items.get(i)).href);
						File hrefFile = new File(href);

						String itemFileName = itemFile.getName();
						String hrefFileName = hrefFile.getName();

						if (itemFileName.equals(hrefFileName))
						{
							spineIndex = i;
							href = ((SpineItem) spineParser.items.get(i)).href;
							break;
						}
					}
					// Stays -1 when no spine file name matched, and href then keeps the value it
					// had before the loop.
					insHelperToc.bind(spineIndexColumn, spineIndex);
					insHelperToc.bind(tocIndexColumn, tocItem.tocIndex);
					insHelperToc.bind(textColumn, tocItem.title);
					insHelperToc.bind(srcColumn, tocItem.src);
					insHelperToc.bind(hrefColumn, href.replace("%20", " "));
					// The fragment is stored apart from HREF, while SRC keeps the source string
					// unchanged.
					insHelperToc.bind(fragmentIdColumn, ReaderUtil.extractFragment(tocItem.src));
					insHelperToc.bind(playOrderColumn, tocItem.playOrder);
					insHelperToc.bind(depthColumn, tocItem.depth);
					// Tag "1" marks table-of-contents rows in the shared TOC_LIST table.
					insHelperToc.bind(col1Column, "1");

					long rowId = insHelperToc.execute();

					if (rowId < 1)
					{
						resultInt = -1;
						break;
					}
					else
					{
						if (resultInt >= 0)
							resultInt = 1;
					}
				}
			}

			// Landmarks go into the same TOC_LIST table, with the same spine matching and COL_1
			// set to "2".
			if (isSpineParseSuccess && tocParser.landmarks.size() > 0)
			{
				int companyIdColumn = insHelperToc.getColumnIndex("COMPANY_ID");
				int loginIdColumn = insHelperToc.getColumnIndex("LOGIN_ID");
				int bookIdColumn = insHelperToc.getColumnIndex("BOOK_ID");
				int screenOrientationColumn = insHelperToc.getColumnIndex("SCREEN_ORIENTATION");
				int pageSpreadColumn = insHelperToc.getColumnIndex("PAGE_SPREAD");
				int fontSizeColumn = insHelperToc.getColumnIndex("FONT_SIZE");
				int lineHeightColumn = insHelperToc.getColumnIndex("LINE_HEIGHT");
				int fontTypeColumn = insHelperToc.getColumnIndex("FONT_TYPE");
				int textAlignColumn = insHelperToc.getColumnIndex("TEXT_ALIGN");
				int tocIndexColumn = insHelperToc.getColumnIndex("TOC_INDEX");
				int spineIndexColumn = insHelperToc.getColumnIndex("SPINE_INDEX");
				int textColumn = insHelperToc.getColumnIndex("TEXT");
				int srcColumn = insHelperToc.getColumnIndex("SRC");
				int hrefColumn = insHelperToc.getColumnIndex("HREF");
				int fragmentIdColumn = insHelperToc.getColumnIndex("FRAGMENT_ID");
				int playOrderColumn = insHelperToc.getColumnIndex("PLAY_ORDER");
				int depthColumn = insHelperToc.getColumnIndex("DEPTH");
				int col1Column = insHelperToc.getColumnIndex("COL_1");

				for (TocItem tocItem : (ArrayList<TocItem>) tocParser.landmarks)
				{
					insHelperToc.prepareForInsert();
					insHelperToc.bind(companyIdColumn, entity.companyId);
					insHelperToc.bind(loginIdColumn, entity.loginId);
					insHelperToc.bind(bookIdColumn, entity.bookId);
					insHelperToc.bind(screenOrientationColumn, entity.screenOrientation);
					insHelperToc.bind(pageSpreadColumn, entity.pageSpread);
					insHelperToc.bind(fontSizeColumn, entity.fontSize);
					insHelperToc.bind(lineHeightColumn, entity.lineHeight);
					insHelperToc.bind(fontTypeColumn, entity.fontType);
					insHelperToc.bind(textAlignColumn, entity.textAlign);

					String href = ReaderUtil.stripFragment(tocItem.src);

					int spineIndex = -1;

					// Same file-name match as for the table of contents: first matching spine item
					// wins, and -1 means none matched.
					for (int i = 0; i < spineParser.items.size(); i++)
					{
						File itemFile = new File(((SpineItem) spineParser.items.get(i)).href);
						File hrefFile = new File(href);

						String itemFileName = itemFile.getName();
						String hrefFileName = hrefFile.getName();

						if (itemFileName.equals(hrefFileName))
						{
							spineIndex = i;
							href = ((SpineItem) spineParser.items.get(i)).href;
							break;
						}
					}

					insHelperToc.bind(spineIndexColumn, spineIndex);
					insHelperToc.bind(tocIndexColumn, tocItem.tocIndex);
					insHelperToc.bind(textColumn, tocItem.title);
					insHelperToc.bind(srcColumn, tocItem.src);
					insHelperToc.bind(hrefColumn, href.replace("%20", " "));
					insHelperToc.bind(fragmentIdColumn, ReaderUtil.extractFragment(tocItem.src));
					insHelperToc.bind(playOrderColumn, tocItem.playOrder);
					insHelperToc.bind(depthColumn, tocItem.depth);
					// Tag "2" separates landmark rows from the other kinds in TOC_LIST.
					insHelperToc.bind(col1Column, "2");

					long rowId = insHelperToc.execute();

					if (rowId < 1)
					{
						resultInt = -1;
						break;
					}
					else
					{
						if (resultInt >= 0)
							resultInt = 1;
					}
				}
			}

			// Page-list entries reuse the TOC_LIST columns and are told apart by COL_1 "3".
			if (isSpineParseSuccess && tocParser.pageList.size() > 0)
			{
				int companyIdColumn = insHelperToc.getColumnIndex("COMPANY_ID");
				int loginIdColumn = insHelperToc.getColumnIndex("LOGIN_ID");
				int bookIdColumn = insHelperToc.getColumnIndex("BOOK_ID");
				int screenOrientationColumn = insHelperToc.getColumnIndex("SCREEN_ORIENTATION");
				int pageSpreadColumn = insHelperToc.getColumnIndex("PAGE_SPREAD");
				int fontSizeColumn = insHelperToc.getColumnIndex("FONT_SIZE");
				int lineHeightColumn = insHelperToc.getColumnIndex("LINE_HEIGHT");
				int fontTypeColumn = insHelperToc.getColumnIndex("FONT_TYPE");
				int textAlignColumn = insHelperToc.getColumnIndex("TEXT_ALIGN");
				int tocIndexColumn = insHelperToc.getColumnIndex("TOC_INDEX");
				int spineIndexColumn = insHelperToc.getColumnIndex("SPINE_INDEX");
				int textColumn = insHelperToc.getColumnIndex("TEXT");
				int srcColumn = insHelperToc.getColumnIndex("SRC");
				int hrefColumn = insHelperToc.getColumnIndex("HREF");
				int fragmentIdColumn = insHelperToc.getColumnIndex("FRAGMENT_ID");
				int playOrderColumn = insHelperToc.getColumnIndex("PLAY_ORDER");
				int depthColumn = insHelperToc.getColumnIndex("DEPTH");
				int col1Column = insHelperToc.getColumnIndex("COL_1");

				for (TocItem tocItem : (ArrayList<TocItem>) tocParser.pageList)
				{
					insHelperToc.prepareForInsert();
					insHelperToc.bind(companyIdColumn, entity.companyId);
					insHelperToc.bind(loginIdColumn, entity.loginId);
					insHelperToc.bind(bookIdColumn, entity.bookId);
					insHelperToc.bind(screenOrientationColumn, entity.screenOrientation);
					insHelperToc.bind(pageSpreadColumn, entity.pageSpread);
					insHelperToc.bind(fontSizeColumn, entity.fontSize);
					insHelperToc.bind(lineHeightColumn, entity.lineHeight);
					insHelperToc.bind(fontTypeColumn, entity.fontType);
					insHelperToc.bind(textAlignColumn, entity.textAlign);

					String href = ReaderUtil.stripFragment(tocItem.src);

					int spineIndex = -1;

					for (int i = 0; i < spineParser.items.size(); i++)
					{
						File itemFile = new File(((SpineItem) spineParser.items.get(i)).href);
						File hrefFile = new File(href);

						String itemFileName = itemFile.getName();
						String hrefFileName = hrefFile.getName();

						if (itemFileName.equals(hrefFileName))
						{
							spineIndex = i;
							href = ((SpineItem) spineParser.items.get(i)).href;
							break;
						}
					}

					insHelperToc.bind(spineIndexColumn, spineIndex);
					insHelperToc.bind(tocIndexColumn, tocItem.tocIndex);
					insHelperToc.bind(textColumn, tocItem.title);
					insHelperToc.bind(srcColumn, tocItem.src);
					insHelperToc.bind(hrefColumn, href.replace("%20", " "));
					insHelperToc.bind(fragmentIdColumn, ReaderUtil.extractFragment(tocItem.src));
					insHelperToc.bind(playOrderColumn, tocItem.playOrder);
					insHelperToc.bind(depthColumn, tocItem.depth);
					// Tag "3" marks page-list rows.
					insHelperToc.bind(col1Column, "3");

					long rowId = insHelperToc.execute();

					if (rowId < 1)
					{
						resultInt = -1;
						break;
					}
					else
					{
						if (resultInt >= 0)
							resultInt = 1;
					}
				}
			}

			// Illustration entries reuse the TOC_LIST columns and are told apart by COL_1 "4".
			if (isSpineParseSuccess && tocParser.illustrations.size() > 0)
			{
				int companyIdColumn = insHelperToc.getColumnIndex("COMPANY_ID");
				int loginIdColumn = insHelperToc.getColumnIndex("LOGIN_ID");
				int bookIdColumn = insHelperToc.getColumnIndex("BOOK_ID");
				int screenOrientationColumn = insHelperToc.getColumnIndex("SCREEN_ORIENTATION");
				int pageSpreadColumn = insHelperToc.getColumnIndex("PAGE_SPREAD");
				int fontSizeColumn = insHelperToc.getColumnIndex("FONT_SIZE");
				int lineHeightColumn = insHelperToc.getColumnIndex("LINE_HEIGHT");
				int fontTypeColumn = insHelperToc.getColumnIndex("FONT_TYPE");
				int textAlignColumn = insHelperToc.getColumnIndex("TEXT_ALIGN");
				int tocIndexColumn = insHelperToc.getColumnIndex("TOC_INDEX");
				int spineIndexColumn = insHelperToc.getColumnIndex("SPINE_INDEX");
				int textColumn = insHelperToc.getColumnIndex("TEXT");
				int srcColumn = insHelperToc.getColumnIndex("SRC");
				int hrefColumn = insHelperToc.getColumnIndex("HREF");
				int fragmentIdColumn = insHelperToc.getColumnIndex("FRAGMENT_ID");
				int playOrderColumn = insHelperToc.getColumnIndex("PLAY_ORDER");
				int depthColumn = insHelperToc.getColumnIndex("DEPTH");
				int col1Column = insHelperToc.getColumnIndex("COL_1");

				for (TocItem tocItem : (ArrayList<TocItem>) tocParser.illustrations)
				{
					insHelperToc.prepareForInsert();
					insHelperToc.bind(companyIdColumn, entity.companyId);
					insHelperToc.bind(loginIdColumn, entity.loginId);
					insHelperToc.bind(bookIdColumn, entity.bookId);
					insHelperToc.bind(screenOrientationColumn, entity.screenOrientation);
					insHelperToc.bind(pageSpreadColumn, entity.pageSpread);
					insHelperToc.bind(fontSizeColumn, entity.fontSize);
					insHelperToc.bind(lineHeightColumn, entity.lineHeight);
					insHelperToc.bind(fontTypeColumn, entity.fontType);
					insHelperToc.bind(textAlignColumn, entity.textAlign);

					String href = ReaderUtil.stripFragment(tocItem.src);

					int spineIndex = -1;

					for (int i = 0; i < spineParser.items.size(); i++)
					{
						File itemFile = new File(((SpineItem) spineParser.items.get(i)).href);
						File hrefFile = new File(href);

						String itemFileName = itemFile.getName();
						String hrefFileName = hrefFile.getName();

						if (itemFileName.equals(hrefFileName))
						{
							spineIndex = i;
							href = ((SpineItem) spineParser.items.get(i)).href;
							break;
						}
					}

					insHelperToc.bind(spineIndexColumn, spineIndex);
					insHelperToc.bind(tocIndexColumn, tocItem.tocIndex);
					insHelperToc.bind(textColumn, tocItem.title);
					insHelperToc.bind(srcColumn, tocItem.src);
					insHelperToc.bind(hrefColumn, href.replace("%20", " "));
					insHelperToc.bind(fragmentIdColumn, ReaderUtil.extractFragment(tocItem.src));
					insHelperToc.bind(playOrderColumn, tocItem.playOrder);
					insHelperToc.bind(depthColumn, tocItem.depth);
					// Tag "4" marks illustration rows.
					insHelperToc.bind(col1Column, "4");

					long rowId = insHelperToc.execute();

					if (rowId < 1)
					{
						resultInt = -1;
						break;
					}
					else
					{
						if (resultInt >= 0)
							resultInt = 1;
					}
				}
			}

			// When SMIL rows already existed, isSmilParseSuccess is still false, so this block is
			// skipped and no duplicate SMIL rows are inserted.
			if (isSpineParseSuccess && isSmilParseSuccess)
			{
				int companyIdColumn = insHelperSmil.getColumnIndex("COMPANY_ID");
				int loginIdColumn = insHelperSmil.getColumnIndex("LOGIN_ID");
				int bookIdColumn = insHelperSmil.getColumnIndex("BOOK_ID");
				int smilIndexColumn = insHelperSmil.getColumnIndex("SMIL_INDEX");
				int spineIndexColumn = insHelperSmil.getColumnIndex("SPINE_INDEX");
				int fragMentIglumn = insHelperSmil.getColumnIndex("FRAGMENT_ID");
				int clipBeginColumn = insHelperSmil.getColumnIndex("CLIP_BEGIN");
				int clipEndColumn = insHelperSmil.getColumnIndex("CLIP_END");
				int mediaSrcColumn = insHelperSmil.getColumnIndex("MEDIA_SRC");
				int tagNameColumn = insHelperSmil.getColumnIndex("TAG_NAME");
				int epubTypeColumn = insHelperSmil.getColumnIndex("EPUB_TYPE");
				int depthColumn = insHelperSmil.getColumnIndex("DEPTH");

				for (SmilEntry smilItem : (ArrayList<SmilEntry>) smilList)
				{
					insHelperSmil.prepareForInsert();
					insHelperSmil.bind(companyIdColumn, entity.companyId);
					insHelperSmil.bind(loginIdColumn, entity.loginId);
					insHelperSmil.bind(bookIdColumn, entity.bookId);
					// SMIL_INDEX takes the entry's id, MEDIA_SRC its audioSrc and TAG_NAME its
					// type; the column names differ from the field names.
					insHelperSmil.bind(smilIndexColumn, smilItem.id);
					insHelperSmil.bind(spineIndexColumn, smilItem.spineIndex);
					insHelperSmil.bind(fragMentIglumn, smilItem.fragmentId);
					insHelperSmil.bind(clipBeginColumn, smilItem.clipBegin);
					insHelperSmil.bind(clipEndColumn, smilItem.clipEnd);
					insHelperSmil.bind(mediaSrcColumn, smilItem.audioSrc);
					insHelperSmil.bind(tagNameColumn, smilItem.type);
					insHelperSmil.bind(epubTypeColumn, smilItem.epubType);
					insHelperSmil.bind(depthColumn, smilItem.depth);

					long rowId = insHelperSmil.execute();

					// Like the other loops, the first failed insert stops this list and marks the
					// whole run as failed.
					if (rowId < 1)
					{
						resultInt = -1;
						break;
					}
					else
					{
						if (resultInt >= 0)
							resultInt = 1;
					}
				}
			}

			// The commit requires that no insert failed. If no row was inserted at all,
			// the transaction is rolled back.
			if (resultInt > 0)
				database.setTransactionSuccessful();
		}
		catch (Exception e)
		{
		}
		finally
		{
			// The cursor from the BOOK_LIST query stays open until here, through parsing and all
			// inserts.
			if (cursor != null)
				cursor.close();

			if (insHelperSpine != null)
				insHelperSpine.close();

			if (insHelperToc != null)
				insHelperToc.close();

			if (insHelperSmil != null)
				insHelperSmil.close();

			// Rolls back all inserted rows unless setTransactionSuccessful was reached above.
			if (database != null && transactionStarted)
				database.endTransaction();
		}
	}

	/**
	 * Updates the BOOK_LIST row for the book instead of inserting. It stores position, layout and
	 * the anchor and focus selection taken from mainTocEntry, and sets SEND_YN to 'N'.
	 */
	@Override
	public void insertSpine(EntityBookInfo info, TocItem mainTocEntry, int nowPage, int nowTotalPage)
	{
		SQLiteDatabase database = DatabaseHelper.getDatabase(context);

		try
		{
			database.beginTransaction();

			// Only used in the second statement; when nowTotalPage is 0 the first statement runs
			// and it is not read.
			int entityNowPage = (nowTotalPage == 0) ? 0 : nowPage;

			String sql = "";

			// With an unknown total (0), NOW_PAGE and NOW_TOTAL_PAGE are left out, so their stored
			// values are kept instead of being zeroed as saveProgress does.
			if (nowTotalPage == 0)
			{
				sql = " UPDATE BOOK_LIST SET " + "    READ_DATE = '" + ReaderUtil.currentTimestamp() + "' " + "   ,SEND_YN = 'N' " + "   ,NOW_EPUB_FORMAT = " + info.epubFormat + "   ,NOW_SCREEN_ORIENTATION = " + info.screenOrientation + "   ,NOW_PAGE_SPREAD = " + info.pageSpread + "   ,NOW_SPINE_INDEX = " + info.spineIndex + "   ,NOW_SPINE_PAGE = " + info.spinePage + "   ,NOW_FONT_SIZE = " + info.fontSize + "   ,NOW_LINE_HEIGHT = " + info.lineHeight
						+ "   ,NOW_FONT_TYPE = " + info.fontType + "   ,NOW_TEXT_ALIGN = " + info.textAlign + "   ,ANCHORNODE_ID = ? " + "   ,ANCHOROFFSET_VALUE = " + mainTocEntry.anchorOffset + "   ,FOCUSNODE_ID = ? " + "   ,FOCUSOFFSET_VALUE = " + mainTocEntry.focusOffset + " WHERE COMPANY_ID = ? " + " AND LOGIN_ID = ? " + " AND BOOK_ID = ? ";
			}
			else
			{
				sql = " UPDATE BOOK_LIST SET " + "    READ_DATE = '" + ReaderUtil.currentTimestamp() + "' " + "   ,NOW_PAGE = " + entityNowPage + "   ,NOW_TOTAL_PAGE = " + nowTotalPage + "   ,SEND_YN = 'N' " + "   ,NOW_EPUB_FORMAT = " + info.epubFormat + "   ,NOW_SCREEN_ORIENTATION = " + info.screenOrientation + "   ,NOW_PAGE_SPREAD = " + info.pageSpread + "   ,NOW_SPINE_INDEX = " + info.spineIndex + "   ,NOW_SPINE_PAGE = " + info.spinePage
						+ "   ,NOW_FONT_SIZE = " + info.fontSize + "   ,NOW_LINE_HEIGHT = " + info.lineHeight + "   ,NOW_FONT_TYPE = " + info.fontType + "   ,NOW_TEXT_ALIGN = " + info.textAlign + "   ,ANCHORNODE_ID = ? " + "   ,ANCHOROFFSET_VALUE = " + mainTocEntry.anchorOffset + "   ,FOCUSNODE_ID = ? " + "   ,FOCUSOFFSET_VALUE = " + mainTocEntry.focusOffset + " WHERE COMPANY_ID = ? " + " AND LOGIN_ID = ? " + " AND BOOK_ID = ? ";
			}

			// Five values fill the placeholders in order: anchor node id, focus node id, then
			// company, login and book ids.
			database.execSQL(sql, new Object[] { String.valueOf(mainTocEntry.anchorNodeId), String.valueOf(mainTocEntry.focusNodeId), String.valueOf(info.companyId), String.valueOf(info.loginId), String.valueOf(info.bookId) });

			// Commits only if execSQL did not throw; the finally block ends the transaction either
			// way.
			database.setTransactionSuccessful();
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (database != null)
				database.endTransaction();
		}
	}

	/**
	 * Returns 0 or 1, not a count: 1 when at least one row still needs page data for the entity's
	 * current layout, else 0 (also on error).
	 */
	@Override
	public int getPageCount(EntityBookInfo entity)
	{
		Cursor cursor = null;

		SQLiteDatabase database = DatabaseHelper.getDatabase(context);

		int pageCount = 0;

		// Three branches are joined by UNION ALL. The first takes spine rows for this layout with
		// COMPLETE_YN 'N' or 'M'. The second and third take undeleted bookmarks and pens whose
		// page row for this layout is missing or 'N'. The layout tests sit in the ON clause, so a
		// bookmark with page rows only for other layouts still joins to NULL and counts. LIMIT 1
		// applies to the whole union.
		String sql = " SELECT  BOOK_ID " + " FROM SPINE_LIST " + " WHERE COMPANY_ID = ? " + " AND   LOGIN_ID = ? " + " AND   BOOK_ID = ? " + " AND   SCREEN_ORIENTATION = " + entity.screenOrientation + " AND   PAGE_SPREAD = " + entity.pageSpread + " AND   FONT_SIZE = " + entity.fontSize + " AND   LINE_HEIGHT = " + entity.lineHeight + " AND   FONT_TYPE = " + entity.fontType + " AND   TEXT_ALIGN = " + entity.textAlign + " AND   (COMPLETE_YN = 'N' OR COMPLETE_YN = 'M') " +

		" UNION ALL " + " SELECT  A.BOOK_ID " + " FROM BOOKMARK_LIST A " + " LEFT OUTER JOIN BOOKMARK_PAGE_LIST B " + " ON  A.COMPANY_ID = B.COMPANY_ID " + " AND A.LOGIN_ID = B.LOGIN_ID " + " AND A.BOOK_ID = B.BOOK_ID " + " AND B.SCREEN_ORIENTATION = " + entity.screenOrientation + " AND B.PAGE_SPREAD = " + entity.pageSpread + " AND B.FONT_SIZE = " + entity.fontSize + " AND B.LINE_HEIGHT = " + entity.lineHeight + " AND B.FONT_TYPE = " + entity.fontType + " AND B.TEXT_ALIGN = " + entity.textAlign + " AND A.SPINE_INDEX = B.SPINE_INDEX "
				+ " AND A.BOOKMARK_DATE = B.BOOKMARK_DATE " + " WHERE A.COMPANY_ID = ? " + " AND   A.LOGIN_ID = ? " + " AND   A.BOOK_ID = ? " + " AND   A.DELETE_YN = 'N' " + " AND  (B.COMPLETE_YN IS NULL OR B.COMPLETE_YN = 'N') " +

		" UNION ALL " + " SELECT  A.BOOK_ID " + " FROM PEN_LIST A " + " LEFT OUTER JOIN PEN_PAGE_LIST B " + " ON  A.COMPANY_ID = B.COMPANY_ID " + " AND A.LOGIN_ID = B.LOGIN_ID " + " AND A.BOOK_ID = B.BOOK_ID " + " AND B.SCREEN_ORIENTATION = " + entity.screenOrientation + " AND B.PAGE_SPREAD = " + entity.pageSpread + " AND B.FONT_SIZE = " + entity.fontSize + " AND B.LINE_HEIGHT = " + entity.lineHeight + " AND B.FONT_TYPE = " + entity.fontType + " AND B.TEXT_ALIGN = " + entity.textAlign + " AND A.SPINE_INDEX = B.SPINE_INDEX "
				+ " AND A.PEN_DATE = B.PEN_DATE " + " WHERE A.COMPANY_ID = ? " + " AND   A.LOGIN_ID = ? " + " AND   A.BOOK_ID = ? " + " AND   A.DELETE_YN = 'N' " + " AND  (B.COMPLETE_YN IS NULL OR B.COMPLETE_YN = 'N') " + " LIMIT 1 OFFSET 0 ";

		String companyId = String.valueOf(entity.companyId);
		String loginId = String.valueOf(entity.loginId);
		String bookId = String.valueOf(entity.bookId);

		// Nine values, three per branch in the order company, login, book, matching the
		// placeholders of each SELECT in turn.
		String[] args = new String[] { companyId, loginId, bookId, companyId, loginId, bookId, companyId, loginId, bookId };

		try
		{
			cursor = database.rawQuery(sql, args);

			cursor.moveToFirst();

			if (cursor.isAfterLast() == false)
			{
				// Any single row is enough, since LIMIT 1 caps the result at one row.
				pageCount = 1;
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		// Stays 0 when the query throws, so a failure reads the same as nothing pending.
		return pageCount;
	}
}
