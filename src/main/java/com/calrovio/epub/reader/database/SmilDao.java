/*
 * Reads SMIL rows from the SMIL_LIST table, scoped by company id, login id and book id, either as
 * counts or as SmilEntry objects appended to caller-supplied lists. Each method opens the database
 * through DatabaseHelper, runs a raw query (loadSpineSmil runs two) and closes its cursor in a
 * finally block. Exceptions are swallowed: the count methods return the value reached so far,
 * which is 0 unless the read succeeded, and the loaders return with whatever entries were already
 * appended. loadSpineSmil reads company and login ids from AppPrefs, while the other methods take
 * them as parameters.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calrovio.epub.reader.entity.SmilEntry;
import com.calrovio.epub.reader.entity.SpineItem;

import java.util.ArrayList;

/**
 * SMIL 데이터 저장소
 */
public class SmilDao {
	/**
	 * Used only to reach DatabaseHelper and AppPrefs.
	 */
	private Context context;

	public SmilDao(Context context) {
		this.context = context;
	}

	/**
	 * 저장 된 SMIL 건수 조회
	 */
	public int countSmil(String companyId, String loginId, String bookId) {
		Cursor cursor = null;
		int rowCount = 0;
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		
		String query = " SELECT  COUNT(*) AS CNT " +
				" FROM SMIL_LIST " +
				" WHERE COMPANY_ID = ? " +
				" AND LOGIN_ID = ? " +
				" AND BOOK_ID = ? ";
		
		try {
			// String.valueOf turns a null id into the text "null", so a null argument matches rows
			// stored with that literal rather than raising an error.
			cursor = db.rawQuery(query, new String[] { String.valueOf(companyId), String.valueOf(loginId), String.valueOf(bookId) });
			cursor.moveToFirst();

			// COUNT(*) always yields one row, so this loop reads that row once and breaks, acting
			// as an if.
			while(!cursor.isAfterLast()) {
				rowCount = cursor.getInt(cursor.getColumnIndex("CNT"));
				break;
			}
		} catch(Exception e) {
			return rowCount;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return rowCount;
	}

	/**
	 * spineIndex 기준으로 SMIL 불러오기
	 */
	public void loadSpineSmil(ArrayList<SmilEntry> smilEntries, String epubHash, int spineIndex1, int spineIndex2) {
		Cursor cursor = null;
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		String companyId = AppPrefs.getCompanyId(context);
		String loginId = AppPrefs.getLoginId(context);
		String[] args = new String[] { String.valueOf(companyId), String.valueOf(loginId), String.valueOf(epubHash) };
		
		String subQuery = "";
		
		// A negative index means that spine is absent, and the derived table A holds one or two
		// spine indexes. For example, (-1, 4) gives only 4, while (3, 4) gives 3 and 4 via UNION
		// ALL.
		if (spineIndex1 < 0) {
			subQuery = " 	SELECT " + spineIndex2 + " AS SPINE_INDEX ";
		} else if (spineIndex2 < 0) {
			subQuery = " 	SELECT " + spineIndex1 + " AS SPINE_INDEX ";
		} else {
			subQuery = " 	SELECT " + spineIndex1 + " AS SPINE_INDEX " +
					" 	UNION ALL " +
					" 	SELECT " + spineIndex2 + " AS SPINE_INDEX ";
		}
		
		// Because this is a LEFT JOIN, a spine with no matching stored rows still yields one row.
		// That row has SMIL_INDEX -9, an empty fragment and media, and a clip from 0 to 1000.
		String query = " SELECT CASE WHEN B.SMIL_INDEX IS NULL THEN -9 ELSE B.SMIL_INDEX END AS SMIL_INDEX, " +
				" 	   A.SPINE_INDEX, " +
				" 	   CASE WHEN B.FRAGMENT_ID IS NULL THEN '' ELSE B.FRAGMENT_ID END AS FRAGMENT_ID, " +
				" 	   CASE WHEN B.CLIP_BEGIN IS NULL THEN 0 ELSE B.CLIP_BEGIN END AS CLIP_BEGIN, " +
				" 	   CASE WHEN B.CLIP_END IS NULL THEN 1000 ELSE B.CLIP_END END AS CLIP_END, " +
				" 	   CASE WHEN B.MEDIA_SRC IS NULL THEN '' ELSE B.MEDIA_SRC END AS MEDIA_SRC " +
				" FROM ( " +
				subQuery +
				" 	) A " +
				" LEFT OUTER JOIN SMIL_LIST B " +
				" ON A.SPINE_INDEX = B.SPINE_INDEX " +
				" AND B.COMPANY_ID = ? " +
				" AND B.LOGIN_ID = ? " +
				" AND B.BOOK_ID = ? ";
		
		String addWhere = "";
		
		// No WHERE keyword is added, so this condition extends the ON clause, and the unmatched
		// spine from A survives as the placeholder row.
		if (spineIndex1 < 0) {
			addWhere = " AND B.SPINE_INDEX = " + spineIndex2 + " ";
		} else if (spineIndex2 < 0) {
			addWhere = " AND B.SPINE_INDEX = " + spineIndex1 + " ";
		} else {
			addWhere = " AND B.SPINE_INDEX IN (" + spineIndex1 + ", " + spineIndex2 + ") ";
		}
		
		// Sorts by spine first. With (3, 4), every entry of spine 3 precedes every entry of spine
		// 4, and the -9 placeholder sorts first within its spine.
		query = query + addWhere + " ORDER BY A.SPINE_INDEX ASC , SMIL_INDEX ASC ";
		
		// Fetches at most one row, only to test whether the book has any stored SMIL data.
		String preQuery = " SELECT SMIL_INDEX " +
				" FROM SMIL_LIST " +
				" WHERE COMPANY_ID = ? " +
				" AND LOGIN_ID = ? " +
				" AND BOOK_ID = ? " +
				" LIMIT 1 OFFSET 0 ";
		
		try {
			cursor = db.rawQuery(preQuery, args);
			cursor.moveToFirst();

			// 저장 된 SMIL 이 있을 때만 조회
			while(!cursor.isAfterLast()) {
				// The probe cursor is closed before the reassignment, so the finally block only
				// has the main cursor left to close.
				cursor.close();
				cursor = db.rawQuery(query, args);
				cursor.moveToFirst();

				int queryCount = 0;

				while(!cursor.isAfterLast()) {
					SmilEntry smilEntry = new SmilEntry();
					// id is set to the entry's position in this result, not to the stored
					// SMIL_INDEX. With two spines, numbering runs 0..n-1 across both in one
					// sequence. Stored SMIL_INDEX only drives the ORDER BY.
					smilEntry.id = queryCount++;
					smilEntry.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
					smilEntry.fragmentId = cursor.getString(cursor.getColumnIndex("FRAGMENT_ID"));
					// Clip times are read as long here, whereas loadSpineEntries reads the same
					// columns with getInt.
					smilEntry.clipBegin = cursor.getLong(cursor.getColumnIndex("CLIP_BEGIN"));
					smilEntry.clipEnd = cursor.getLong(cursor.getColumnIndex("CLIP_END"));
					smilEntry.audioSrc = cursor.getString(cursor.getColumnIndex("MEDIA_SRC"));
					smilEntries.add(smilEntry);
					cursor.moveToNext();
				}
				break;
			}
		} catch(Exception e) {
			return;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * SEQ 기준 데이터 불러오기
	 */
	public void loadSeqEntries(ArrayList<SmilEntry> smilEntries, String companyId, String loginId, String epubHash) {
		Cursor cursor = null;
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		
		// Only rows tagged 'seq' are read. Unlike loadSpineSmil, id here is the stored SMIL_INDEX.
		String query = " SELECT  SPINE_INDEX, SMIL_INDEX, FRAGMENT_ID " +
				" FROM SMIL_LIST " +
				" WHERE COMPANY_ID = ? " +
				" AND LOGIN_ID = ? " +
				" AND BOOK_ID = ? " +
				" AND TAG_NAME = 'seq' " +
				" ORDER BY SMIL_INDEX ";
		
		try {
			cursor = db.rawQuery(query, new String[] { String.valueOf(companyId), String.valueOf(loginId), String.valueOf(epubHash) });
			cursor.moveToFirst();

			while(!cursor.isAfterLast()) {
				SmilEntry smilEntry = new SmilEntry();
				smilEntry.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
				smilEntry.id = cursor.getInt(cursor.getColumnIndex("SMIL_INDEX"));
				
				String fragmentId = cursor.getString(cursor.getColumnIndex("FRAGMENT_ID"));
				// The split is at the last '#'. For example, "EPUB/xhtml/c1.xhtml#p1" gives
				// contentSrc "EPUB/xhtml/c1.xhtml" and fragmentId "p1". A null FRAGMENT_ID throws
				// here, and the catch then ends the load, keeping the entries added so far.
				int splitPosition = fragmentId.lastIndexOf("#");

				if (splitPosition == -1) {
					smilEntry.contentSrc = fragmentId;	//fragment_id ex) EPUB/xhtml/xxxx.xhtml#xxxx > contentSrc
				} else {
					//fragment_id 를 contentSrc 와 fragmentId 로 분리
					smilEntry.contentSrc = fragmentId.substring(0, splitPosition);
					smilEntry.fragmentId = fragmentId.substring(splitPosition + 1, fragmentId.length());
				}

				smilEntries.add(smilEntry);

				cursor.moveToNext();
			}
		} catch(Exception e) {
			return;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * spine 기준 데이터 불러오기
	 */
	public void loadSpineEntries(ArrayList<SmilEntry> smilEntries, String companyId, String loginId, String epubHash, int bookSpineIndex, String rootDir, ArrayList<SpineItem> spineList) {
		Cursor cursor = null;
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		
		String query = " SELECT  SMIL_INDEX, FRAGMENT_ID, CLIP_BEGIN, CLIP_END, MEDIA_SRC, TAG_NAME, EPUB_TYPE, DEPTH " +
				" FROM SMIL_LIST " +
				" WHERE COMPANY_ID = ? " +
				" AND LOGIN_ID = ? " +
				" AND BOOK_ID = ? " +
				" AND SPINE_INDEX = " + bookSpineIndex + " " +
				" ORDER BY SMIL_INDEX ";
		
		try {
			cursor = db.rawQuery(query, new String[] { String.valueOf(companyId), String.valueOf(loginId), String.valueOf(epubHash) });
			cursor.moveToFirst();

			while(!cursor.isAfterLast()) {
				SmilEntry smilEntry = new SmilEntry();
				smilEntry.id = cursor.getInt(cursor.getColumnIndex("SMIL_INDEX"));
				// Taken from the parameter, because the WHERE clause already fixes every row to
				// this spine.
				smilEntry.spineIndex = bookSpineIndex;
				smilEntry.clipBegin = cursor.getInt(cursor.getColumnIndex("CLIP_BEGIN"));
				smilEntry.clipEnd = cursor.getInt(cursor.getColumnIndex("CLIP_END"));
				smilEntry.audioSrc = cursor.getString(cursor.getColumnIndex("MEDIA_SRC"));
				smilEntry.type = cursor.getString(cursor.getColumnIndex("TAG_NAME"));
				smilEntry.epubType = cursor.getString(cursor.getColumnIndex("EPUB_TYPE"));
				smilEntry.depth = cursor.getInt(cursor.getColumnIndex("DEPTH"));
				
				String fragmentId = cursor.getString(cursor.getColumnIndex("FRAGMENT_ID"));
				int splitPosition = fragmentId.lastIndexOf("#");
				
				if (splitPosition == -1) {
					smilEntry.contentSrc = fragmentId; //fragment_id ex) EPUB/xhtml/xxxx.xhtml#xxxx > contentSrc
				} else {
					//fragment_id 를 contentSrc 와 fragmentId 로 분리
					smilEntry.contentSrc = fragmentId.substring(0, splitPosition);
					smilEntry.fragmentId = fragmentId.substring(splitPosition + 1, fragmentId.length());
				}
				
				// A linear search maps contentSrc to its position in spineList. With rootDir
				// "EPUB" and href "xhtml/c1.xhtml", the string compared is "EPUB/xhtml/c1.xhtml".
				// When nothing matches, spinePosition is left unassigned. The cost is rows times
				// spine items.
				for(int i = 0; i < spineList.size(); i++) {
					String href = rootDir + "/" + spineList.get(i).href;

					if (href.equals(smilEntry.contentSrc)) {
						smilEntry.spinePosition = i;
						break;
					}
				}

				smilEntries.add(smilEntry);

				cursor.moveToNext();
			}
		} catch(Exception e) {
			return;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * 저장 된 SEQ 건수 조회
	 */
	public int countSeq(String companyId, String loginId, String epubHash) {
		Cursor cursor = null;
		int rowCount = 0;
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		
		// This counts the same rows that loadSeqEntries loads, so the two agree for the same ids.
		String query = " SELECT  COUNT(*) AS CNT " +
				" FROM SMIL_LIST " +
				" WHERE COMPANY_ID = ? " +
				" AND LOGIN_ID = ? " +
				" AND BOOK_ID = ? " +
				" AND TAG_NAME = 'seq' ";
		
		try {
			cursor = db.rawQuery(query, new String[] { String.valueOf(companyId), String.valueOf(loginId), String.valueOf(epubHash) });
			cursor.moveToFirst();

			while(!cursor.isAfterLast()) {
				rowCount = cursor.getInt(cursor.getColumnIndex("CNT"));
				break;
			}
		} catch(Exception e) {
			return rowCount;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return rowCount;
	}
}
