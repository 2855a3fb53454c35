/*
 * Builds four-slot groups of finished page images for a book and marks each slot whose spine index
 * has a live bookmark. It implements SpineLoader's abstract loadSpreadList and opens the shared
 * database with the inherited Context. Rows are read in spine order and placed into a slot by
 * their index. Entries are collected until slot 4 is filled, then merged into one PageImageEntry
 * that is appended to the caller's list.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.entity.PageImageEntry;
import com.calrovio.epub.reader.util.FileUtil;

import java.util.ArrayList;

public final class SpreadSpineLoader extends SpineLoader {
	
	public SpreadSpineLoader(Context context) {
		super(context);		
	}

	/**
	 * Appends groups of four and stops at the first row that is not complete or has no image file.
	 * When currentPage is 2, spine 0 sits alone in slot 2 with slot 1 hidden, and every later
	 * index shifts one slot right; otherwise index n goes to slot n % 4 + 1. For example,
	 * currentPage 2 gives {-,0,1,2}, {3,4,5,6}, and any other value gives {0,1,2,3}, {4,5,6,7}.
	 */
	@Override
	public void loadSpreadList (ArrayList<PageImageEntry> arraySpineList, EntityBookInfo currentBookInfo, int currentPage) {
		
		SQLiteDatabase sqldb = DatabaseHelper.getDatabase(context);
		Cursor cursor = null;
		ArrayList<PageImageEntry> arrPageImageList = new ArrayList<PageImageEntry>();
		
		// The left join sets FIXED_BOOK_MARK to 1 when a bookmark with DELETE_YN 'N' exists for
		// the same company, book and spine index. DISTINCT collapses the duplicate rows that
		// several such bookmarks would produce. Spine rows are matched on company and book only,
		// with no login filter.
		String sqlSelect = " SELECT  DISTINCT A.SPINE_INDEX, A.OPF_DIR, A.COMPLETE_YN, " +
				"         CASE WHEN B.BOOK_ID IS NULL THEN 0 ELSE 1 END AS FIXED_BOOK_MARK " +
				" FROM SPINE_LIST A " +
				" LEFT OUTER JOIN BOOKMARK_LIST B " +
				" ON  A.COMPANY_ID = B.COMPANY_ID " +
				" AND A.BOOK_ID = B.BOOK_ID " +
				" AND A.SPINE_INDEX = B.SPINE_INDEX " +
				" AND B.DELETE_YN = 'N' " +	// 미삭제 북마크 확인
				" WHERE A.COMPANY_ID = ? " +
				" AND   A.BOOK_ID = ? " +
				" AND   A.SCREEN_ORIENTATION = "+currentBookInfo.screenOrientation+" " +
				" AND   A.PAGE_SPREAD = "+currentBookInfo.pageSpread+" " +
				" AND   A.FONT_SIZE = "+currentBookInfo.fontSize+" " +
				" AND   A.LINE_HEIGHT = "+currentBookInfo.lineHeight+" " +
				" AND   A.FONT_TYPE = "+currentBookInfo.fontType+" " +
				" AND   A.TEXT_ALIGN = "+currentBookInfo.textAlign+" " +
				" ORDER BY A.SPINE_INDEX ";
		String[] selectionArgs = new String[] {
				String.valueOf(currentBookInfo.companyId),
				String.valueOf(currentBookInfo.bookId) };

		try {
			int spineIndex = 0;
			String opfDir = null;
			int fixed_bookmark = 0;
			String complete_yn = null;
			boolean bLastCheck = false;
			boolean bRemain = false;	// 아직 추가되지 않은 페이지 있음

			cursor = sqldb.rawQuery(sqlSelect, selectionArgs);
			cursor.moveToFirst();

			String path = "";
			while (!cursor.isAfterLast()) {
				
				PageImageEntry pageImageInfo = new PageImageEntry ();

				spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
				opfDir = cursor.getString(cursor.getColumnIndex("OPF_DIR"));
				fixed_bookmark = cursor.getInt(cursor.getColumnIndex("FIXED_BOOK_MARK"));
				complete_yn = cursor.getString(cursor.getColumnIndex("COMPLETE_YN"));
				
				if (complete_yn.equals("Y")) {
					path = opfDir + "/k01320cgiceestd71ebf2nd" + "/in6b0fiedfald26" + spineIndex;
					
					if (FileUtil.fileExists(path)) {
						
						if (spineIndex == 0 && currentPage == 2) {
							
							pageImageInfo.spineIndex1 = -1;
							pageImageInfo.visible1 = false;
							pageImageInfo.imagePath1 = "";
							pageImageInfo.bookmark1 = 0;
							
							pageImageInfo.spineIndex2 = spineIndex;
							pageImageInfo.visible2 = true;
							pageImageInfo.imagePath2 = path;
							pageImageInfo.bookmark2 = fixed_bookmark;
							
						} else {
							
							// tempSpineIndex % 4 picks the slot; the +1 shift leaves room for the
							// hidden slot 1 of the first group.
							int tempSpineIndex = (currentPage == 2) ? spineIndex + 1  : spineIndex;
							
							if ( tempSpineIndex%4 == 0 ) {	// 1번째
								
								pageImageInfo.spineIndex1 = spineIndex;
								pageImageInfo.visible1 = true;
								pageImageInfo.imagePath1 = path;
								pageImageInfo.bookmark1 = fixed_bookmark;
								
							} else if (tempSpineIndex%4 == 1) {	// 2번째
								
								pageImageInfo.spineIndex2 = spineIndex;
								pageImageInfo.visible2 = true;
								pageImageInfo.imagePath2 = path;
								pageImageInfo.bookmark2 = fixed_bookmark;
								
							} else if (tempSpineIndex%4 == 2) {	// 3번째
								
								pageImageInfo.spineIndex3 = spineIndex;
								pageImageInfo.visible3 = true;
								pageImageInfo.imagePath3 = path;
								pageImageInfo.bookmark3 = fixed_bookmark;
								
							} else if (tempSpineIndex%4 == 3) {	// 4번째
								
								pageImageInfo.spineIndex4 = spineIndex;
								pageImageInfo.visible4 = true;
								pageImageInfo.imagePath4 = path;
								pageImageInfo.bookmark4 = fixed_bookmark;
								
								bLastCheck = true;
							}
						}
						
						// In that mode spine 0 is added twice, so list position 1, which feeds
						// slot 2 in the merge, holds it.
						if (spineIndex == 0 && currentPage == 2) {
							
							arrPageImageList.add (pageImageInfo);
							arrPageImageList.add (pageImageInfo);
						
						} else {
						
							arrPageImageList.add (pageImageInfo);
						}
						
						// Set after every add and cleared only when slot 4 completes a group, so
						// it shows that a partial group is still pending.
						bRemain = true;

						if (bLastCheck) {
							bLastCheck = false;
							bRemain = false;
							
							PageImageEntry spinePageInfo = new PageImageEntry ();
							
							// List position i supplies only the fields of slot i+1, which depends
							// on entries arriving in consecutive slot order.
							for (int i = 0; i<arrPageImageList.size(); i++) {
								
								if (i == 0) {

									spinePageInfo.spineIndex1 = arrPageImageList.get(i).spineIndex1; 
									spinePageInfo.visible1 = arrPageImageList.get(i).visible1;
									spinePageInfo.imagePath1 = arrPageImageList.get(i).imagePath1;
									spinePageInfo.bookmark1 = arrPageImageList.get(i).bookmark1;
									
								} else if (i == 1) {
									
									spinePageInfo.spineIndex2 = arrPageImageList.get(i).spineIndex2;
									spinePageInfo.visible2 = arrPageImageList.get(i).visible2;
									spinePageInfo.imagePath2 = arrPageImageList.get(i).imagePath2;
									spinePageInfo.bookmark2 = arrPageImageList.get(i).bookmark2;
									
								} else if (i == 2) {
									
									spinePageInfo.spineIndex3 = arrPageImageList.get(i).spineIndex3;
									spinePageInfo.visible3 = arrPageImageList.get(i).visible3;
									spinePageInfo.imagePath3 = arrPageImageList.get(i).imagePath3;
									spinePageInfo.bookmark3 = arrPageImageList.get(i).bookmark3;
									
								} else if (i == 3) {
									
									spinePageInfo.spineIndex4 = arrPageImageList.get(i).spineIndex4;
									spinePageInfo.visible4 = arrPageImageList.get(i).visible4;
									spinePageInfo.imagePath4 = arrPageImageList.get(i).imagePath4;
									spinePageInfo.bookmark4 = arrPageImageList.get(i).bookmark4;
								}
							}
							
							arraySpineList.add(spinePageInfo);
							arrPageImageList.clear();
						}
						
					} else {	// 이미지 없음 - END
						break;
					}
				} else {	// 미완료 - END
					break;
				}
				
				cursor.moveToNext();
			}
			
			// A final group with fewer than four filled slots is still appended; its unfilled
			// slots keep whatever a new PageImageEntry starts with.
			if (bRemain) {
				
				PageImageEntry spinePageInfo = new PageImageEntry ();
				
				for (int i = 0; i<arrPageImageList.size(); i++) {
					
					if (i == 0) {

						spinePageInfo.spineIndex1 = arrPageImageList.get(i).spineIndex1; 
						spinePageInfo.visible1 = arrPageImageList.get(i).visible1;
						spinePageInfo.imagePath1 = arrPageImageList.get(i).imagePath1;
						spinePageInfo.bookmark1 = arrPageImageList.get(i).bookmark1;
						
					} else if (i == 1) {
						
						spinePageInfo.spineIndex2 = arrPageImageList.get(i).spineIndex2;
						spinePageInfo.visible2 = arrPageImageList.get(i).visible2;
						spinePageInfo.imagePath2 = arrPageImageList.get(i).imagePath2;
						spinePageInfo.bookmark2 = arrPageImageList.get(i).bookmark2;
						
					} else if (i == 2) {
						
						spinePageInfo.spineIndex3 = arrPageImageList.get(i).spineIndex3;
						spinePageInfo.visible3 = arrPageImageList.get(i).visible3;
						spinePageInfo.imagePath3 = arrPageImageList.get(i).imagePath3;
						spinePageInfo.bookmark3 = arrPageImageList.get(i).bookmark3;
						
					} else if (i == 3) {
						
						spinePageInfo.spineIndex4 = arrPageImageList.get(i).spineIndex4;
						spinePageInfo.visible4 = arrPageImageList.get(i).visible4;
						spinePageInfo.imagePath4 = arrPageImageList.get(i).imagePath4;
						spinePageInfo.bookmark4 = arrPageImageList.get(i).bookmark4;
					}
				}
				
				arraySpineList.add(spinePageInfo);
			}

		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

}
