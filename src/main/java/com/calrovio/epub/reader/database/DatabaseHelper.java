/*
 * Creates, opens and upgrades one SQLite database whose tables are mostly keyed by company, login
 * and book id and hold book rows, reading state, per-layout page records, bookmarks, pen entries,
 * search hits, tags, collections, encryption entries and OPDS catalogs. Callers reach it only
 * through the static getDatabase, which builds one shared helper the first time. Opening a new
 * file runs onCreate, and opening an older one runs onUpgrade. onCreate builds every table and
 * then seeds catalogs through createDefaultCatalogs and insertCatalog. onUpgrade repeats the steps
 * that are skipped when the table, column or catalog already exists.
 */
package com.calrovio.epub.reader.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

/**
 * Extends SQLiteOpenHelper, so the platform compares the version stored in the file with version
 * and calls onCreate or onUpgrade during the open made by getDatabase.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Schema version handed to the super constructor. Raising it sends every existing database
	 * through onUpgrade on its next open, and onUpgrade ignores the old and new numbers, so each
	 * new schema step must work when started from any earlier version.
	 */
	private static int version = 7;
	/**
	 * The one helper shared by all callers of getDatabase. It is created lazily and guarded by the
	 * class lock that the synchronized static method takes.
	 */
	private static DatabaseHelper instance = null;
	private Context context;
	
	public DatabaseHelper(Context context) {
		super(context, "calrovio_epub_reader.db", null, version);
		this.context = context;
	}

	/**
	 * Returns the writable database of the shared helper, creating the helper on the first call.
	 * SQLiteOpenHelper keeps the opened database, so later calls get the same object while it
	 * stays open, and if a caller closes it the next call opens it again.
	 */
	public static synchronized SQLiteDatabase getDatabase(Context context) {   
        if (instance == null) {
        	// The application context is stored instead of the caller's, so the static instance
        	// does not keep an activity or other short-lived context alive.
        	instance = new DatabaseHelper(context.getApplicationContext());
        }
      
        // On a device with no file this runs onCreate, and on an older file it runs onUpgrade,
        // both before returning.
        return instance.getWritableDatabase();   
    } 
    
	@Override
	public void onCreate(SQLiteDatabase db) {
		// This group of eleven tables uses plain CREATE TABLE, so onCreate must only meet an empty
		// database, and onUpgrade never creates these tables. BOOK_BUY_LIST's key adds BOOK_INDEX,
		// so one BOOK_ID can hold several rows for one company and login, for example with indexes
		// 0 and 1.
		String sqlStr = " CREATE TABLE [BOOK_BUY_LIST] ( " + 
									" [COMPANY_ID]					TEXT NOT NULL, " + 
									" [LOGIN_ID]					TEXT NOT NULL, " + 
									" [BOOK_ID]						TEXT NOT NULL, " + 
									" [BOOK_INDEX]					INTEGER NOT NULL, " + 
									" [GUBN]							TEXT DEFAULT '', " + 
									" [TITLE]							TEXT DEFAULT '', " + 
									" [AUTHOR]						TEXT DEFAULT '', " + 
									" [PUBLISHER]					TEXT DEFAULT '', " + 
									" [BOOKPATH]					TEXT DEFAULT '', " + 
									" [BOOKTHUMBPATH]				TEXT DEFAULT '', " + 
									" [BOOKSIZE]					INTEGER DEFAULT 0, " + 
									" [INSERT_DATE]					TEXT DEFAULT '', " +
									" [COL_1]						TEXT DEFAULT '', " +
									" [COL_2]						TEXT DEFAULT '', " +
									" [COL_3]						TEXT DEFAULT '', " +
									" [COL_4]						TEXT DEFAULT '', " +
									" [COL_5]						TEXT DEFAULT '', " +
									" [COL_6]						TEXT DEFAULT '', " +
									" [COL_7]						TEXT DEFAULT '', " +
									" [COL_8]						TEXT DEFAULT '', " +
									" [COL_9]						TEXT DEFAULT '', " + 
									" [COL_10]						TEXT DEFAULT '', " +
									" CONSTRAINT [] PRIMARY KEY ([COMPANY_ID], [LOGIN_ID], [BOOK_ID], [BOOK_INDEX]) " + 
									" ); ";
		// A failing statement throws out of onCreate, and the helper then does not record the new
		// version, so the next open tries onCreate again.
		db.execSQL(sqlStr);
		
		// BOOK_LIST keeps one row per company, login and book, with the NOW_ columns holding the
		// last position and layout settings. ANCHOROFFSET_VALUE and FOCUSOFFSET_VALUE default to
		// -1, unlike the page and spine columns that start at 0, so a stored offset of 0 can be
		// told apart from a row that never got one.
		sqlStr = " CREATE TABLE [BOOK_LIST] ( " + 
									" [COMPANY_ID]					TEXT NOT NULL, " +
									" [LOGIN_ID]					TEXT NOT NULL, " +
									" [BOOK_ID]						TEXT NOT NULL, " +
									" [STORE_YN]					TEXT DEFAULT 'N', " +
									" [AUTHORING_YN]				TEXT DEFAULT 'N', " +
									" [EPUB_DIR]					TEXT, " +
									" [EPUB_FILE_NAME]				TEXT, " +
									" [EPUB_IMPORT_FILE_NAME]		TEXT, " +
									" [OPF_DIR]						TEXT, " +
									" [OPF_NAME]					TEXT, " +
									" [TOC_NAME]					TEXT, " +
									" [TITLE]						TEXT, " +
									" [IDENTIFIER_ISBN]				TEXT, " +
									" [SUBJECT]						TEXT, " +
									" [CREATOR]						TEXT, " +
									" [CONTRIBUTOR]					TEXT, " +
									" [PUBLISHER]					TEXT, " +
									" [LANGUAGE]					TEXT, " +
									" [DRM_ID]			    		TEXT, " +
									" [DRM_VERSION]  				TEXT, " +
									" [COVER_CONTENT]				TEXT, " +
									" [COVER_IMG]					TEXT, " +
									" [READ_DATE]					TEXT, " +
									" [NOW_PAGE]					INTEGER DEFAULT 0, " +
									" [NOW_TOTAL_PAGE]				INTEGER DEFAULT 0, " +									
									" [NOW_EPUB_FORMAT]				INTEGER DEFAULT 1, " +
									" [NOW_SCREEN_ORIENTATION]		INTEGER DEFAULT 1, " +
									" [NOW_PAGE_SPREAD]				INTEGER DEFAULT 1, " +
									" [NOW_SPINE_INDEX]				INTEGER DEFAULT 0, " +
									" [NOW_SPINE_PAGE]				INTEGER DEFAULT 1, " +
									" [NOW_FONT_SIZE]				INTEGER	DEFAULT 1, " +
									" [NOW_LINE_HEIGHT]				INTEGER	DEFAULT 1, " +
									" [NOW_FONT_TYPE]				INTEGER	DEFAULT 1, " +
									" [NOW_TEXT_ALIGN]				INTEGER	DEFAULT 1, " +
									" [ANCHORNODE_ID]				TEXT, " +
									" [ANCHOROFFSET_VALUE]			INTEGER DEFAULT -1, " +
									" [FOCUSNODE_ID]				TEXT, " +
									" [FOCUSOFFSET_VALUE]			INTEGER DEFAULT -1, " +
									" [UPDATE_DATE]					TEXT DEFAULT '', " +
									" [SEND_YN]						TEXT DEFAULT 'N', " +
									" [COL_1]						TEXT DEFAULT '', " +
									" [COL_2]						TEXT DEFAULT '', " +
									" [COL_3]						TEXT DEFAULT '', " +
									" [COL_4]						TEXT DEFAULT '', " +
									" [COL_5]						TEXT DEFAULT '', " +									
									" CONSTRAINT [] PRIMARY KEY ([COMPANY_ID], [LOGIN_ID], [BOOK_ID]) " + 
									" ); ";
		db.execSQL(sqlStr);
		
		// FILE_BOOK_LIST has no primary key and no NOT NULL column, so the same FILE_PATH can be
		// stored in more than one row.
		sqlStr = " CREATE TABLE [FILE_BOOK_LIST] ( " +
				" [ITEM_SEL_CHK]	INTEGER , " +
				" [DEPTH]			INTEGER , " +
				" [ROOT_DIR]		INTEGER , " +
				" [IS_DIRECTORY]	INTEGER , " +
				" [FILE_PATH]		TEXT	, " + 
				" [FILE_NAME]		TEXT	, " + 
				" [FILE_SIZE]		TEXT	, " +
				" [FILE_DATE]		TEXT	, " +
				" [ALREADY_IMPORTED] INTEGER , " +
				" [CAN_READ]		INTEGER , " +
				
				" [COL_1]			TEXT DEFAULT '', " +
				" [COL_2]			TEXT DEFAULT '', " +
				" [COL_3]			TEXT DEFAULT ''  " +
				" ); ";
		db.execSQL(sqlStr);
		
		// SPINE_LIST keys page counts by spine item and six layout settings: orientation, spread,
		// font size, line height, font type and text align. Changing any one of them, for example
		// FONT_SIZE from 1 to 2, reads and writes a separate set of rows and leaves the earlier
		// counts in place. TOC_LIST, BOOKMARK_PAGE_LIST, PEN_PAGE_LIST and TAG_LIST put the same
		// six settings in their keys.
		sqlStr = " CREATE TABLE [SPINE_LIST] ( " + 
									" [COMPANY_ID]					TEXT NOT NULL, " +
									" [LOGIN_ID]					TEXT NOT NULL, " +
									" [BOOK_ID]						TEXT NOT NULL, " +
									" [SCREEN_ORIENTATION]			INTEGER NOT NULL, " +
									" [PAGE_SPREAD]					INTEGER NOT NULL, " +
									" [FONT_SIZE]					INTEGER	NOT NULL, " +
									" [LINE_HEIGHT]					INTEGER	NOT NULL, " +
									" [FONT_TYPE]					INTEGER	NOT NULL, " +
									" [TEXT_ALIGN]					INTEGER	NOT NULL, " +																
									" [SPINE_INDEX]					INTEGER NOT NULL, " +
									" [OPF_DIR]						TEXT, " +
									" [HREF]						TEXT, " +
									" [TOTAL_PAGE]					INTEGER DEFAULT 0, " +
									" [DISTANCE_PAGE]				INTEGER DEFAULT 0, " +
									" [COMPLETE_YN]					TEXT DEFAULT 'N',  " +
									" [COL_1]						TEXT DEFAULT '', " +
									" [COL_2]						TEXT DEFAULT '', " +
									" [COL_3]						TEXT DEFAULT '', " +
									" [COL_4]						TEXT DEFAULT '', " +
									" [COL_5]						TEXT DEFAULT '', " +
									" CONSTRAINT [] PRIMARY KEY ([COMPANY_ID], [LOGIN_ID], [BOOK_ID], [SCREEN_ORIENTATION], [PAGE_SPREAD], [FONT_SIZE], [LINE_HEIGHT], [FONT_TYPE], [TEXT_ALIGN], [SPINE_INDEX]) " + 
									" ); ";
		db.execSQL(sqlStr);
		
		// SMIL_LIST is keyed per book by SMIL_INDEX alone. onUpgrade adds TAG_NAME, EPUB_TYPE and
		// DEPTH to an SMIL_LIST that lacks TAG_NAME, so a column change here needs a matching
		// ALTER in onUpgrade.
		sqlStr = " CREATE TABLE [SMIL_LIST] ( " + 
									" [COMPANY_ID]					TEXT NOT NULL, " +
									" [LOGIN_ID]					TEXT NOT NULL, " +
									" [BOOK_ID]						TEXT NOT NULL, " +									
									" [SMIL_INDEX]					INTEGER NOT NULL, " +
									" [TAG_NAME]					TEXT, " +
									" [SPINE_INDEX]					INTEGER, " +
									" [FRAGMENT_ID]					TEXT, " +
									" [CLIP_BEGIN]					INTEGER, " +
									" [CLIP_END]					INTEGER, " +
									" [MEDIA_SRC]					TEXT, " +
									" [EPUB_TYPE]					TEXT, " +
									" [DEPTH]						INTEGER, " +
									" [COL_1]						TEXT DEFAULT '', " +
									" [COL_2]						TEXT DEFAULT '', " +
									" [COL_3]						TEXT DEFAULT '', " +
									" [COL_4]						TEXT DEFAULT '', " +
									" [COL_5]						TEXT DEFAULT '', " +
									" CONSTRAINT [] PRIMARY KEY ([COMPANY_ID], [LOGIN_ID], [BOOK_ID], [SMIL_INDEX]) " + 
									" ); ";
		db.execSQL(sqlStr);
		
		// Each TOC_INDEX gets one row per layout. SPINE_INDEX defaults to -1, so a row stored
		// without a spine index sorts below any index that starts at 0.
		sqlStr = " CREATE TABLE [TOC_LIST] ( " + 
									" [COMPANY_ID]					TEXT NOT NULL, " +
									" [LOGIN_ID]					TEXT NOT NULL, " +
									" [BOOK_ID]						TEXT NOT NULL, " +
									" [SCREEN_ORIENTATION]			INTEGER NOT NULL, " +
									" [PAGE_SPREAD]					INTEGER NOT NULL, " +
									" [FONT_SIZE]					INTEGER	NOT NULL, " +
									" [LINE_HEIGHT]					INTEGER	NOT NULL, " +
									" [FONT_TYPE]					INTEGER	NOT NULL, " +
									" [TEXT_ALIGN]					INTEGER	NOT NULL, " +																
									" [TOC_INDEX]					INTEGER	NOT NULL, " +									
									" [SPINE_INDEX]					INTEGER DEFAULT -1, " +
									" [TEXT]						TEXT, " +
									" [SRC]							TEXT, " +
									" [HREF]						TEXT, " +
									" [FRAGMENT_ID]					TEXT, " +
									" [PLAY_ORDER]					INTEGER DEFAULT 0, " +
									" [DEPTH]						INTEGER DEFAULT 0, " +
									" [PAGE]						INTEGER DEFAULT 0, " +
									" [DISTANCE_PAGE]				INTEGER DEFAULT 0, " +
									" [COMPLETE_YN]					TEXT DEFAULT 'N',  " +									
									" [COL_1]						TEXT DEFAULT '', " +
									" [COL_2]						TEXT DEFAULT '', " +
									" [COL_3]						TEXT DEFAULT '', " +
									" [COL_4]						TEXT DEFAULT '', " +
									" [COL_5]						TEXT DEFAULT '', " +
									" CONSTRAINT [] PRIMARY KEY ([COMPANY_ID], [LOGIN_ID], [BOOK_ID], [SCREEN_ORIENTATION], [PAGE_SPREAD], [FONT_SIZE], [LINE_HEIGHT], [FONT_TYPE], [TEXT_ALIGN], [TOC_INDEX]) " + 
									" ); ";
		db.execSQL(sqlStr);
		
		// Bookmarks in one spine item are told apart only by the BOOKMARK_DATE text, so two
		// inserts for the same book and spine item with an identical date string break the primary
		// key. DELETE_YN and SEND_YN default to 'N', and PEN_LIST and TAG_LIST carry the same
		// pair.
		sqlStr = " CREATE TABLE [BOOKMARK_LIST] ( " + 
									" [COMPANY_ID]					TEXT NOT NULL, " +
									" [LOGIN_ID]					TEXT NOT NULL, " +
									" [BOOK_ID]						TEXT NOT NULL, " +
									" [SPINE_INDEX]					INTEGER NOT NULL, " +
									" [BOOKMARK_DATE]				TEXT	NOT NULL, " +									
									" [TOC_TEXT]					TEXT, " +
									" [BOOKMARK_TEXT]				TEXT, " +
									" [ANCHORNODE_ID]				TEXT, " +
									" [ANCHOROFFSET_VALUE]			INTEGER, " +
									" [FOCUSNODE_ID]				TEXT, " +
									" [FOCUSOFFSET_VALUE]			INTEGER, " +
									" [UPDATE_DATE]					TEXT DEFAULT '', " +
									" [DELETE_YN]					TEXT DEFAULT 'N', " +
									" [SEND_YN]						TEXT DEFAULT 'N', " +
									" [COL_1]						TEXT DEFAULT '', " +
									" [COL_2]						TEXT DEFAULT '', " +
									" [COL_3]						TEXT DEFAULT '', " +
									" [COL_4]						TEXT DEFAULT '', " +
									" [COL_5]						TEXT DEFAULT '', " +
									" CONSTRAINT [] PRIMARY KEY ([COMPANY_ID], [LOGIN_ID], [BOOK_ID], [SPINE_INDEX], [BOOKMARK_DATE]) " + 
									" ); ";
		db.execSQL(sqlStr);
		
		// The key repeats a bookmark's spine index and date next to the six layout settings, so
		// each bookmark gets one PAGE record per layout rather than a single page number.
		sqlStr = " CREATE TABLE [BOOKMARK_PAGE_LIST] ( " + 
									" [COMPANY_ID]					TEXT NOT NULL, " +
									" [LOGIN_ID]					TEXT NOT NULL, " +
									" [BOOK_ID]						TEXT NOT NULL, " +
									" [SCREEN_ORIENTATION]			INTEGER NOT NULL, " +
									" [PAGE_SPREAD]					INTEGER NOT NULL, " +
									" [FONT_SIZE]					INTEGER	NOT NULL, " +
									" [LINE_HEIGHT]					INTEGER	NOT NULL, " +
									" [FONT_TYPE]					INTEGER	NOT NULL, " +
									" [TEXT_ALIGN]					INTEGER	NOT NULL, " +																
									" [SPINE_INDEX]					INTEGER NOT NULL, " +
									" [BOOKMARK_DATE]				TEXT	NOT NULL, " +									
									" [PAGE]						INTEGER DEFAULT 0, " +
									" [DISTANCE_PAGE]				INTEGER DEFAULT 0, " +
									" [COMPLETE_YN] 				TEXT DEFAULT 'N',  " +
									" [COL_1]						TEXT DEFAULT '', " +
									" [COL_2]						TEXT DEFAULT '', " +
									" [COL_3]						TEXT DEFAULT '', " +									
									" CONSTRAINT [] PRIMARY KEY ([COMPANY_ID], [LOGIN_ID], [BOOK_ID], [SCREEN_ORIENTATION], [PAGE_SPREAD], [FONT_SIZE], [LINE_HEIGHT], [FONT_TYPE], [TEXT_ALIGN], [SPINE_INDEX], [BOOKMARK_DATE]) " + 
									" ); ";
		db.execSQL(sqlStr);
		
		// Mirrors BOOKMARK_LIST but is keyed by PEN_DATE, and adds the selection text plus an
		// optional memo with its own MEMO_DATE.
		sqlStr = " CREATE TABLE [PEN_LIST] ( " + 
									" [COMPANY_ID]					TEXT NOT NULL, " +
									" [LOGIN_ID]					TEXT NOT NULL, " +
									" [BOOK_ID]						TEXT NOT NULL, " +
									" [SPINE_INDEX]					INTEGER NOT NULL, " +
									" [PEN_DATE]					TEXT	NOT NULL, " +
									" [TOC_TEXT]					TEXT, " +
									" [SELECTION_TEXT]				TEXT, " +
									" [MEMO_TEXT]					TEXT, " +	
									" [MEMO_DATE]					TEXT, " +									
									" [ANCHORNODE_ID]				TEXT, " +
									" [ANCHOROFFSET_VALUE]			INTEGER, " +
									" [FOCUSNODE_ID]				TEXT, " +
									" [FOCUSOFFSET_VALUE]			INTEGER, " +
									" [UPDATE_DATE]					TEXT DEFAULT '', " +
									" [DELETE_YN]					TEXT DEFAULT 'N', " +
									" [SEND_YN]						TEXT DEFAULT 'N', " +
									" [COL_1]						TEXT DEFAULT '', " +
									" [COL_2]						TEXT DEFAULT '', " +
									" [COL_3]						TEXT DEFAULT '', " +
									" [COL_4]						TEXT DEFAULT '', " +
									" [COL_5]						TEXT DEFAULT '', " +									
									" CONSTRAINT [] PRIMARY KEY ([COMPANY_ID], [LOGIN_ID], [BOOK_ID], [SPINE_INDEX], [PEN_DATE]) " + 
									" ); ";
		db.execSQL(sqlStr);
		
		// Stores both PAGE and END_PAGE for each pen entry and layout, keyed by the same spine
		// index and PEN_DATE as PEN_LIST.
		sqlStr = " CREATE TABLE [PEN_PAGE_LIST] ( " + 
									" [COMPANY_ID]					TEXT NOT NULL, " +
									" [LOGIN_ID]					TEXT NOT NULL, " +
									" [BOOK_ID]						TEXT NOT NULL, " +
									" [SCREEN_ORIENTATION]			INTEGER NOT NULL, " +
									" [PAGE_SPREAD]					INTEGER NOT NULL, " +
									" [FONT_SIZE]					INTEGER	NOT NULL, " +
									" [LINE_HEIGHT]					INTEGER	NOT NULL, " +
									" [FONT_TYPE]					INTEGER	NOT NULL, " +
									" [TEXT_ALIGN]					INTEGER	NOT NULL, " +																
									" [SPINE_INDEX]					INTEGER NOT NULL, " +									
									" [PEN_DATE]					TEXT	NOT NULL, " +
									" [PAGE]						INTEGER DEFAULT 0, " +
									" [END_PAGE]					INTEGER DEFAULT 0, " +
									" [DISTANCE_PAGE]				INTEGER DEFAULT 0, " +
									" [COMPLETE_YN] 				TEXT DEFAULT 'N',  " +									
									" [COL_1]						TEXT DEFAULT '', " +
									" [COL_2]						TEXT DEFAULT '', " +
									" [COL_3]						TEXT DEFAULT '', " +									
									" CONSTRAINT [] PRIMARY KEY ([COMPANY_ID], [LOGIN_ID], [BOOK_ID], [SCREEN_ORIENTATION], [PAGE_SPREAD], [FONT_SIZE], [LINE_HEIGHT], [FONT_TYPE], [TEXT_ALIGN], [SPINE_INDEX], [PEN_DATE]) " + 
									" ); ";
		db.execSQL(sqlStr);
		
		// SEARCH_TEXT_LIST has no primary key, so an identical hit can be stored twice. The layout
		// settings are plain NOT NULL columns here rather than part of a key.
		sqlStr = " CREATE TABLE [SEARCH_TEXT_LIST] ( " +
				" [COMPANY_ID]					TEXT NOT NULL, " +
				" [LOGIN_ID]					TEXT NOT NULL, " +
				" [BOOK_ID]						TEXT NOT NULL, " +
				" [SCREEN_ORIENTATION]			INTEGER NOT NULL, " +
				" [PAGE_SPREAD]					INTEGER NOT NULL, " +
				" [FONT_SIZE]					INTEGER	NOT NULL, " +
				" [LINE_HEIGHT]					INTEGER	NOT NULL, " +
				" [FONT_TYPE]					INTEGER	NOT NULL, " +
				" [TEXT_ALIGN]					INTEGER	NOT NULL, " +
				" [SEARCH_TEXT]					TEXT DEFAULT '',  " + 
				" [TOC_TEXT]					TEXT DEFAULT '',  " + 
				" [SPINE_INDEX]					INTEGER DEFAULT -1, " +
				" [DISTANCE_PAGE]				INTEGER DEFAULT 0,  " + 
				" [PAGE]						INTEGER DEFAULT 0, " +
				" [TOP_VALUE]					INTEGER DEFAULT 0, " +
				" [LEFT_VALUE]					INTEGER DEFAULT 0, " +
				" [START_NODE_ID]				TEXT DEFAULT '',   " + 
				" [START_OFFSET]				INTEGER DEFAULT 0, " +
				" [END_NODE_ID]					TEXT DEFAULT '',   " +
				" [END_OFFSET]					INTEGER DEFAULT 0, " +
				" [FULL_TEXT_IN_RANGE]			TEXT DEFAULT '',   " +
				" [SPAN_START]					INTEGER DEFAULT 0, " +
				" [COL_1]						TEXT DEFAULT '',  " +
				" [COL_2]						TEXT DEFAULT '',  " +
				" [COL_3]						TEXT DEFAULT ''   " +
				" ); ";
		db.execSQL(sqlStr);
		
		
		// The five tables from here on use IF NOT EXISTS and are written out again, with the same
		// text, in onUpgrade. A column added to one copy must also be added to the other, or new
		// and upgraded databases end up with different schemas.
		sqlStr = " CREATE TABLE IF NOT EXISTS [BOOK_COLLECTION_LIST] ( " + 
				" [COLLECTION_ID]				TEXT NOT NULL, " +
				" [COLLECTION_NAME]				TEXT NOT NULL, " +				
				" [DEFAULT_YN]					TEXT DEFAULT 'N', " +
				" [PRIORITY_LEVEL]				INTEGER DEFAULT 0, " +
				" [USER_SEQ]					INTEGER, " +				
				" [CREATION_DATE]				TEXT DEFAULT '', " +
				" [COL_1]						TEXT DEFAULT '', " +
				" [COL_2]						TEXT DEFAULT '', " +
				" [COL_3]						TEXT DEFAULT '', " +
				" [COL_4]						TEXT DEFAULT '', " +
				" [COL_5]						TEXT DEFAULT '', " +
				" [COL_6]						TEXT DEFAULT '', " +
				" [COL_7]						TEXT DEFAULT '', " +
				" [COL_8]						TEXT DEFAULT '', " +
				" [COL_9]						TEXT DEFAULT '', " +
				" [COL_10]						TEXT DEFAULT '', " +
				" CONSTRAINT [] PRIMARY KEY ([COLLECTION_ID], [USER_SEQ]) " + 
				" ); ";
		db.execSQL(sqlStr);
		
		// REF_ID alone is the key, so the same COLLECTION_ID and BOOK_ID pair can appear under
		// several REF_ID values.
		sqlStr = " CREATE TABLE IF NOT EXISTS [BOOK_COLLECTION_REF_LIST] ( " + 
				" [REF_ID]						TEXT NOT NULL, " +
				" [COLLECTION_ID]				TEXT NOT NULL, " +
				" [BOOK_ID] 					TEXT NOT NULL, " +
				" [REF_DATE]					TEXT DEFAULT '', " +
				" [COL_1]						TEXT DEFAULT '', " +
				" [COL_2]						TEXT DEFAULT '', " +
				" [COL_3]						TEXT DEFAULT '', " +
				" [COL_4]						TEXT DEFAULT '', " +
				" [COL_5]						TEXT DEFAULT '', " +
				" [COL_6]						TEXT DEFAULT '', " +
				" [COL_7]						TEXT DEFAULT '', " +
				" [COL_8]						TEXT DEFAULT '', " +
				" [COL_9]						TEXT DEFAULT '', " +
				" [COL_10]						TEXT DEFAULT '', " +
				" CONSTRAINT [] PRIMARY KEY ([REF_ID]) " + 
				" ); ";
		db.execSQL(sqlStr);
		
		// The TAG_LIST key includes ANCHORNODE_ID but not TAG_DATE, so two tags at the same anchor
		// node with the same layout conflict even when their dates differ.
		sqlStr = " CREATE TABLE IF NOT EXISTS [TAG_LIST] ( " +
				" [COMPANY_ID]					TEXT NOT NULL, " +
				" [LOGIN_ID]					TEXT NOT NULL, " +
				" [BOOK_ID]						TEXT NOT NULL, " +
				" [SPINE_INDEX]					INTEGER NOT NULL, " +
				" [TAG_DATE]					TEXT	NOT NULL, " +
				" [TOC_TEXT]					TEXT, " +
				" [ANCHORNODE_ID]				TEXT, " +
				" [ANCHOROFFSET_VALUE]			INTEGER, " +
				" [FOCUSNODE_ID]				TEXT, " +
				" [FOCUSOFFSET_VALUE]			INTEGER, " +
				" [SCREEN_ORIENTATION]			INTEGER NOT NULL, " +
				" [PAGE_SPREAD]					INTEGER NOT NULL, " +
				" [FONT_SIZE]					INTEGER	NOT NULL, " +
				" [LINE_HEIGHT]					INTEGER	NOT NULL, " +
				" [FONT_TYPE]					INTEGER	NOT NULL, " +
				" [TEXT_ALIGN]					INTEGER	NOT NULL, " +
				" [TAG_TYPE]					INTEGER, " +
				" [IMG_SRC]						TEXT, " +
				" [IMG_ALT]						TEXT, " +
				" [TABLE_HTML]					TEXT, " +
				" [TABLE_CAPTION]				TEXT, " +
				" [TABLE_URL]					TEXT, " +
				" [TABLE_HEADER_HORI]			TEXT, " +
				" [TABLE_HEADER_VERT]			TEXT, " +
				" [HTML_HEAD]					TEXT, " +
				" [UPDATE_DATE]					TEXT DEFAULT '', " +
				" [DELETE_YN]					TEXT DEFAULT 'N', " +
				" [SEND_YN]						TEXT DEFAULT 'N', " +
				" [PAGE]						INTEGER DEFAULT 0, " +
				" [DISTANCE_PAGE]				INTEGER DEFAULT 0, " +
				" [COMPLETE_YN] 				TEXT DEFAULT 'N',  " +
				" [COL_1]						TEXT DEFAULT '', " +
				" [COL_2]						TEXT DEFAULT '', " +
				" [COL_3]						TEXT DEFAULT '', " +
				" [COL_4]						TEXT DEFAULT '', " +
				" [COL_5]						TEXT DEFAULT '', " +
				" [COL_6]						TEXT DEFAULT '', " +
				" [COL_7]						TEXT DEFAULT '', " +
				" [COL_8]						TEXT DEFAULT '', " +
				" [COL_9]						TEXT DEFAULT '', " +
				" [COL_10]						TEXT DEFAULT '', " +		
				" CONSTRAINT [] PRIMARY KEY ([COMPANY_ID], [LOGIN_ID], [BOOK_ID], [SPINE_INDEX], [ANCHORNODE_ID], [SCREEN_ORIENTATION], [PAGE_SPREAD], [FONT_SIZE], [LINE_HEIGHT], [FONT_TYPE], [TEXT_ALIGN]) " + 
				" ); ";
		db.execSQL(sqlStr);
		
		// One row per book, ALGORITHM and URI, so the same URI may be listed once for each
		// algorithm.
		sqlStr = " CREATE TABLE IF NOT EXISTS [ENCRYPTION_LIST] ( " +
				" [COMPANY_ID]					TEXT NOT NULL, " +
				" [LOGIN_ID]					TEXT NOT NULL, " +
				" [BOOK_ID]						TEXT NOT NULL, " +
				" [ALGORITHM]					TEXT NOT NULL, " +
				" [URI]							TEXT NOT NULL, " +
				" [COL_1]						TEXT DEFAULT '', " +
				" [COL_2]						TEXT DEFAULT '', " +
				" [COL_3]						TEXT DEFAULT '', " +
				" [COL_4]						TEXT DEFAULT '', " +
				" [COL_5]						TEXT DEFAULT '', " +
				" CONSTRAINT [] PRIMARY KEY ([COMPANY_ID], [LOGIN_ID], [BOOK_ID], [ALGORITHM], [URI]) " + 
				" ); ";
		db.execSQL(sqlStr);
		
		// Keyed by CATALOG_ID with USER_SEQ, but insertCatalog never binds USER_SEQ, so only its
		// URL lookup keeps the same catalog from being stored twice.
		sqlStr = " CREATE TABLE IF NOT EXISTS [OPDS_CATALOG_LIST] ( " +
				" [CATALOG_ID]					TEXT NOT NULL, " +
				" [CATALOG_NAME]				TEXT NOT NULL, " +
				" [CATALOG_URL]					TEXT NOT NULL, " +
				" [DEFAULT_YN]					TEXT DEFAULT 'N', " +
				" [PRIORITY_LEVEL]				INTEGER DEFAULT 0, " +
				" [USER_SEQ]					INTEGER, " +
				" [ADDED_DATE]					TEXT DEFAULT '', " +
				" [COL_1]						TEXT DEFAULT '', " +
				" [COL_2]						TEXT DEFAULT '', " +
				" [COL_3]						TEXT DEFAULT '', " +
				" [COL_4]						TEXT DEFAULT '', " +
				" [COL_5]						TEXT DEFAULT '', " +
				" [COL_6]						TEXT DEFAULT '', " +
				" [COL_7]						TEXT DEFAULT '', " +
				" [COL_8]						TEXT DEFAULT '', " +
				" [COL_9]						TEXT DEFAULT '', " +
				" [COL_10]						TEXT DEFAULT '', " +
				" CONSTRAINT [] PRIMARY KEY ([CATALOG_ID], [USER_SEQ]) " + 
				" ); ";
		db.execSQL(sqlStr);
		
		// Must come after the table creation above, because insertCatalog both queries and writes
		// OPDS_CATALOG_LIST.
		createDefaultCatalogs(db);
	}
	
	/**
	 * Adds a fixed list of fourteen catalogs, each in its own insertCatalog call and transaction.
	 * Every call checks the URL first, so running this again from onUpgrade adds only catalogs
	 * whose URL is missing, which also restores a listed catalog whose row was deleted.
	 */
	private void createDefaultCatalogs(SQLiteDatabase db) {
		insertCatalog(db, "Feedbooks", "http://www.feedbooks.com/catalog.atom");
		insertCatalog(db, "Internet Archive", "http://bookserver.archive.org/catalog/");
		insertCatalog(db, "Project Gutenberg", "http://m.gutenberg.org/ebooks/?format=opds");
		insertCatalog(db, "TUEBL", "http://www.tuebl.ca/catalog");
		insertCatalog(db, "ManyBooks", "http://manybooks.net/opds/index.php");
		insertCatalog(db, "Revues.org", "http://bookserver.revues.org/");
		insertCatalog(db, "Ebooks Libres et Gratitus", "http://www.ebooksgratuits.com/opds/index.php");
		insertCatalog(db, "Atramenta", "http://www.atramenta.net/opds/catalog.atom");
		insertCatalog(db, "Флибуста Книжное братство", "http://flibusta.net/opds");
		insertCatalog(db, "КулЛиб", "http://coollib.net/opds");	
		insertCatalog(db, "Korean ebook", "http://koebook.url.ph/opds.atom");
		insertCatalog(db, "Hungarian Electronics Library", "http://bookserver.mek.oszk.hu/");
		insertCatalog(db, "Читанка", "http://chitanka.info/catalog.opds");
		insertCatalog(db, "青空文庫 OPDS", "http://aozora.textlive.net/catalog.opds");			
	}
	
	/**
	 * Adds one catalog unless a row with the same stored URL exists. The name is saved as given,
	 * while the URL and the generated id go through DrmUtil.encrypt, so the lookup matches only if
	 * encrypt returns the same text for the same input. It takes db as a parameter instead of
	 * calling getDatabase because onCreate and onUpgrade run while the helper is still opening the
	 * database.
	 */
	public void insertCatalog(SQLiteDatabase db, String catalogName, String catalogUrl) {
		Cursor c = null;
	
		boolean error = false;
		// Stays 0 when the cursor yields no row, which counts as not found.
		long cnt = 0;       
		String catalogId = "";
		// One timestamp feeds both ADDED_DATE and the id seed, so the two always agree.
		String addedDate = ReaderUtil.currentTimestamp();
		// The id is the timestamp and the URL, so catalogs inserted within the same tick of
		// ReaderUtil.currentTimestamp still get their own CATALOG_ID.
		catalogId = DrmUtil.encrypt("ACME_CATALOG_" + addedDate + catalogUrl);
		String encCatalogUrl = DrmUtil.encrypt(catalogUrl);
		
		// The encrypted URL is passed as a bound parameter, so quotes inside it need no escaping.
		String sql = "SELECT COUNT(*) AS CNT FROM OPDS_CATALOG_LIST WHERE CATALOG_URL = ? ";
		try { 
			c = db.rawQuery(sql, new String[] { encCatalogUrl });
			// COUNT(*) returns exactly one row, so the isAfterLast guard only matters if the
			// cursor cannot be positioned.
			c.moveToFirst();
			
			if (!c.isAfterLast()) {
				// getColumnIndex returns -1 for an unknown name, so the alias must match the CNT
				// in the SELECT. A mismatch makes getInt throw, which sets error and skips the
				// insert.
				cnt = c.getInt(c.getColumnIndex("CNT"));         
			}
		} catch (Exception e) {
			// Any failure of the lookup, such as a missing table, sets error, and no row is
			// written for this catalog.
			error = true;
		} finally {
			if (c != null) {
				c.close();
			}
			
			c = null;
		}
		
		// Only insert the catalog when the lookup succeeded and the URL is not stored yet
		if (!error && cnt <= 0) {
			// InsertHelper prepares a single-row INSERT for OPDS_CATALOG_LIST and maps column
			// names to bind indexes.
			DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "OPDS_CATALOG_LIST");		
			                        
			try {       
				db.beginTransaction();
				
				// The indexes come from the helper rather than being counted by hand because they
				// follow the table's own column order.
				int catalogIdIndex = ih.getColumnIndex("CATALOG_ID");
				int catalogNameIndex = ih.getColumnIndex("CATALOG_NAME");
				int catalogUrlIndex = ih.getColumnIndex("CATALOG_URL");   
				int addedDateIndex = ih.getColumnIndex("ADDED_DATE");
				   
				// prepareForInsert clears earlier bindings and must run before the bind calls, so
				// no value from a previous row carries over.
				ih.prepareForInsert();
				ih.bind(catalogIdIndex, catalogId);
				ih.bind(catalogNameIndex, catalogName);
				ih.bind(catalogUrlIndex, encCatalogUrl);
				ih.bind(addedDateIndex, addedDate);
				   
			  	// execute returns the new row id, or -1 when the insert fails (for example on a
			  	// key conflict). Only a positive id marks the transaction successful, and any
			  	// other result is rolled back in endTransaction.
			  	long insertCount = ih.execute();                       
			  	if (insertCount > 0) {
					db.setTransactionSuccessful();
			  	}
			} catch (Exception ex) {
				// Insert failures are ignored; the transaction is rolled back below
			} finally {
				// Closing releases the helper's compiled statement whether or not the insert
				// worked, and it happens before the transaction ends.
				if (ih != null) {      
					ih.close();
				}
			
				if (db != null) {
					// endTransaction commits only if setTransactionSuccessful was reached, and
					// otherwise undoes the insert.
					db.endTransaction();
				}
			}
		}
	}
	
	/**
	 * Runs when the stored version is below version and never branches on oldVersion or
	 * newVersion. Every step uses IF NOT EXISTS, probes before altering, or skips existing rows,
	 * so the same sequence works from any earlier version. The eleven tables created only in
	 * onCreate are not touched here, except SMIL_LIST's columns.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Used only by the SMIL_LIST probe below and closed in its finally block.
		Cursor c = null;
		// On a database that already has the table this does nothing, and on an older one it adds
		// the table empty with the onCreate definition.
		String sqlStr = " CREATE TABLE IF NOT EXISTS [BOOK_COLLECTION_LIST] ( " + 
				" [COLLECTION_ID]				TEXT NOT NULL, " +
				" [COLLECTION_NAME]				TEXT NOT NULL, " +				
				" [DEFAULT_YN]					TEXT DEFAULT 'N', " +
				" [PRIORITY_LEVEL]				INTEGER DEFAULT 0, " +
				" [USER_SEQ]					INTEGER, " +				
				" [CREATION_DATE]				TEXT DEFAULT '', " +
				" [COL_1]						TEXT DEFAULT '', " +
				" [COL_2]						TEXT DEFAULT '', " +
				" [COL_3]						TEXT DEFAULT '', " +
				" [COL_4]						TEXT DEFAULT '', " +
				" [COL_5]						TEXT DEFAULT '', " +
				" [COL_6]						TEXT DEFAULT '', " +
				" [COL_7]						TEXT DEFAULT '', " +
				" [COL_8]						TEXT DEFAULT '', " +
				" [COL_9]						TEXT DEFAULT '', " +
				" [COL_10]						TEXT DEFAULT '', " +
				" CONSTRAINT [] PRIMARY KEY ([COLLECTION_ID], [USER_SEQ]) " + 
				" ); ";
		db.execSQL(sqlStr);
		
		sqlStr = " CREATE TABLE IF NOT EXISTS [BOOK_COLLECTION_REF_LIST] ( " + 
				" [REF_ID]						TEXT NOT NULL, " +
				" [COLLECTION_ID]				TEXT NOT NULL, " +
				" [BOOK_ID] 					TEXT NOT NULL, " +
				" [REF_DATE]					TEXT DEFAULT '', " +
				" [COL_1]						TEXT DEFAULT '', " +
				" [COL_2]						TEXT DEFAULT '', " +
				" [COL_3]						TEXT DEFAULT '', " +
				" [COL_4]						TEXT DEFAULT '', " +
				" [COL_5]						TEXT DEFAULT '', " +
				" [COL_6]						TEXT DEFAULT '', " +
				" [COL_7]						TEXT DEFAULT '', " +
				" [COL_8]						TEXT DEFAULT '', " +
				" [COL_9]						TEXT DEFAULT '', " +
				" [COL_10]						TEXT DEFAULT '', " +
				" CONSTRAINT [] PRIMARY KEY ([REF_ID]) " + 
				" ); ";
		db.execSQL(sqlStr);
		
		// IF NOT EXISTS never changes a table that is already there, so a column added to this
		// definition would not reach databases that already hold TAG_LIST.
		sqlStr = " CREATE TABLE IF NOT EXISTS [TAG_LIST] ( " +
				" [COMPANY_ID]					TEXT NOT NULL, " +
				" [LOGIN_ID]					TEXT NOT NULL, " +
				" [BOOK_ID]						TEXT NOT NULL, " +
				" [SPINE_INDEX]					INTEGER NOT NULL, " +
				" [TAG_DATE]					TEXT	NOT NULL, " +
				" [TOC_TEXT]					TEXT, " +
				" [ANCHORNODE_ID]				TEXT, " +
				" [ANCHOROFFSET_VALUE]			INTEGER, " +
				" [FOCUSNODE_ID]				TEXT, " +
				" [FOCUSOFFSET_VALUE]			INTEGER, " +
				" [SCREEN_ORIENTATION]			INTEGER NOT NULL, " +
				" [PAGE_SPREAD]					INTEGER NOT NULL, " +
				" [FONT_SIZE]					INTEGER	NOT NULL, " +
				" [LINE_HEIGHT]					INTEGER	NOT NULL, " +
				" [FONT_TYPE]					INTEGER	NOT NULL, " +
				" [TEXT_ALIGN]					INTEGER	NOT NULL, " +
				" [TAG_TYPE]					INTEGER, " +
				" [IMG_SRC]						TEXT, " +
				" [IMG_ALT]						TEXT, " +
				" [TABLE_HTML]					TEXT, " +
				" [TABLE_CAPTION]				TEXT, " +
				" [TABLE_URL]					TEXT, " +
				" [TABLE_HEADER_HORI]			TEXT, " +
				" [TABLE_HEADER_VERT]			TEXT, " +
				" [HTML_HEAD]					TEXT, " +
				" [UPDATE_DATE]					TEXT DEFAULT '', " +
				" [DELETE_YN]					TEXT DEFAULT 'N', " +
				" [SEND_YN]						TEXT DEFAULT 'N', " +
				" [PAGE]						INTEGER DEFAULT 0, " +
				" [DISTANCE_PAGE]				INTEGER DEFAULT 0, " +
				" [COMPLETE_YN] 				TEXT DEFAULT 'N',  " +
				" [COL_1]						TEXT DEFAULT '', " +
				" [COL_2]						TEXT DEFAULT '', " +
				" [COL_3]						TEXT DEFAULT '', " +
				" [COL_4]						TEXT DEFAULT '', " +
				" [COL_5]						TEXT DEFAULT '', " +
				" [COL_6]						TEXT DEFAULT '', " +
				" [COL_7]						TEXT DEFAULT '', " +
				" [COL_8]						TEXT DEFAULT '', " +
				" [COL_9]						TEXT DEFAULT '', " +
				" [COL_10]						TEXT DEFAULT '', " +		
				" CONSTRAINT [] PRIMARY KEY ([COMPANY_ID], [LOGIN_ID], [BOOK_ID], [SPINE_INDEX], [ANCHORNODE_ID], [SCREEN_ORIENTATION], [PAGE_SPREAD], [FONT_SIZE], [LINE_HEIGHT], [FONT_TYPE], [TEXT_ALIGN]) " + 
				" ); ";
		db.execSQL(sqlStr);

		sqlStr = " CREATE TABLE IF NOT EXISTS [ENCRYPTION_LIST] ( " +
				" [COMPANY_ID]					TEXT NOT NULL, " +
				" [LOGIN_ID]					TEXT NOT NULL, " +
				" [BOOK_ID]						TEXT NOT NULL, " +
				" [ALGORITHM]					TEXT NOT NULL, " +
				" [URI]							TEXT NOT NULL, " +
				" [COL_1]						TEXT DEFAULT '', " +
				" [COL_2]						TEXT DEFAULT '', " +
				" [COL_3]						TEXT DEFAULT '', " +
				" [COL_4]						TEXT DEFAULT '', " +
				" [COL_5]						TEXT DEFAULT '', " +
				" CONSTRAINT [] PRIMARY KEY ([COMPANY_ID], [LOGIN_ID], [BOOK_ID], [ALGORITHM], [URI]) " + 
				" ); ";
		db.execSQL(sqlStr);
		
		// Becomes true only when SMIL_LIST exists but lacks TAG_NAME, the case that needs the
		// ALTER statements below.
		boolean emptyResult = false;
		try {
			// Column names come back with the result even when the table is empty, so the probe
			// also works on an SMIL_LIST with no rows.
			String sql = "SELECT * FROM SMIL_LIST LIMIT 0,1";
			c = db.rawQuery(sql, null);
            c.moveToFirst();

            // getColumnIndex returns -1 for a missing column, so a negative value marks the older
            // SMIL_LIST without TAG_NAME.
            if (c.getColumnIndex("TAG_NAME") < 0) {
            	emptyResult = true;
            } else {
            	emptyResult = false;
            }   
			
		} catch (Exception e) {
			// On failure the SMIL_LIST columns are left unchanged
			emptyResult = false;
		} finally { 
			if (c != null) {
				c.close(); 
			}          
		}
		
		// ALTER TABLE ADD throws on a column that already exists, so it runs only after the probe.
		// Only TAG_NAME is checked, so a table holding TAG_NAME but not EPUB_TYPE or DEPTH is left
		// as it is.
		if (emptyResult) {
			sqlStr = " ALTER TABLE [SMIL_LIST] ADD [TAG_NAME] TEXT; ";
			db.execSQL(sqlStr);
			sqlStr = " ALTER TABLE [SMIL_LIST] ADD [EPUB_TYPE] TEXT; ";
			db.execSQL(sqlStr);
			sqlStr = " ALTER TABLE [SMIL_LIST] ADD [DEPTH] INTEGER; ";
			db.execSQL(sqlStr);
		}
		
		// Older databases get the catalog table here, before createDefaultCatalogs writes to it.
		sqlStr = " CREATE TABLE IF NOT EXISTS [OPDS_CATALOG_LIST] ( " +
				" [CATALOG_ID]					TEXT NOT NULL, " +
				" [CATALOG_NAME]				TEXT NOT NULL, " +
				" [CATALOG_URL]					TEXT NOT NULL, " +
				" [DEFAULT_YN]					TEXT DEFAULT 'N', " +
				" [PRIORITY_LEVEL]				INTEGER DEFAULT 0, " +
				" [USER_SEQ]					INTEGER, " +
				" [ADDED_DATE]					TEXT DEFAULT '', " +
				" [COL_1]						TEXT DEFAULT '', " +
				" [COL_2]						TEXT DEFAULT '', " +
				" [COL_3]						TEXT DEFAULT '', " +
				" [COL_4]						TEXT DEFAULT '', " +
				" [COL_5]						TEXT DEFAULT '', " +
				" [COL_6]						TEXT DEFAULT '', " +
				" [COL_7]						TEXT DEFAULT '', " +
				" [COL_8]						TEXT DEFAULT '', " +
				" [COL_9]						TEXT DEFAULT '', " +
				" [COL_10]						TEXT DEFAULT '', " +
				" CONSTRAINT [] PRIMARY KEY ([CATALOG_ID], [USER_SEQ]) " + 
				" ); ";
		db.execSQL(sqlStr);
		
		// Seeds catalogs on every upgrade, and the URL check in insertCatalog stops existing ones
		// from being inserted twice.
		createDefaultCatalogs(db);
		
		if ("Northwind".equals("Acme")) {
			String oldLoginId = DrmUtil.encrypt("acme");
			String newLoginId = DrmUtil.encrypt("acme user");
			
			ContentValues updateValues = new ContentValues();	    	
			updateValues.put("LOGIN_ID", newLoginId);
			String whereClause = "LOGIN_ID='" + oldLoginId + "'";    	
			
			db.update("BOOK_LIST", updateValues, whereClause, null);
			db.update("SPINE_LIST", updateValues, whereClause, null);
			db.update("SMIL_LIST", updateValues, whereClause, null);
			db.update("TOC_LIST", updateValues, whereClause, null);
			db.update("BOOKMARK_LIST", updateValues, whereClause, null);
			db.update("BOOKMARK_PAGE_LIST", updateValues, whereClause, null);
			db.update("PEN_LIST", updateValues, whereClause, null);
			db.update("PEN_PAGE_LIST", updateValues, whereClause, null);
			db.update("SEARCH_TEXT_LIST", updateValues, whereClause, null);
			db.update("TAG_LIST", updateValues, whereClause, null);
			db.update("ENCRYPTION_LIST", updateValues, whereClause, null);
		}
	}
}
