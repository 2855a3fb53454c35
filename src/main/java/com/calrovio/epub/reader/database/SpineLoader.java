/*
 * Reads the page layout that has been saved in the SQLite database for one book and turns it into
 * in-memory lists for the reader. loadTocList rebuilds the table of contents and marks the entry
 * that covers the current page. loadSpineList groups finished page images into two-page spreads,
 * and subclasses supply their own grouping through loadSpreadList. Both queries here match
 * company, login and book IDs plus the book's current orientation, spread, font and alignment
 * values. Rows saved under other layout settings therefore never match.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.entity.PageImageEntry;
import com.calrovio.epub.reader.entity.TocItem;
import com.calrovio.epub.reader.util.FileUtil;

import java.util.ArrayList;

public abstract class SpineLoader {
	
	/**
	 * Opens the shared database through DatabaseHelper; subclasses use it the same way.
	 */
	protected Context context;
	
	public SpineLoader(Context context) {
		this.context = context;		
	}

	/**
	 * Fills arrayTocList in ascending TOC_INDEX order and returns the scan position of the
	 * selected entry. Pass a negative tocTextIndex to search by currentPage, or a known position
	 * to reselect that entry. Positions count rows in the descending query order, so position 0 is
	 * the last entry of the finished list.
	 */
	public int loadTocList(ArrayList<TocItem> arrayTocList, EntityBookInfo currentBookInfo, int currentPage, int tocTextIndex) {
		
		SQLiteDatabase sqldb = DatabaseHelper.getDatabase(context);
		Cursor cursor = null;
		
		String sqlSelect = " SELECT  SPINE_INDEX, TEXT, FRAGMENT_ID, " +
				"DEPTH, PAGE, DISTANCE_PAGE, COMPLETE_YN " +
				" FROM TOC_LIST " +
				" WHERE COMPANY_ID = ? " +
				" AND   LOGIN_ID = ? " +
				" AND   BOOK_ID = ? " +
				" AND   SCREEN_ORIENTATION = "+currentBookInfo.screenOrientation+" " +
				" AND   PAGE_SPREAD = "+currentBookInfo.pageSpread+" " +
				" AND   FONT_SIZE = "+currentBookInfo.fontSize+" " +
				" AND   LINE_HEIGHT = "+currentBookInfo.lineHeight+" " +
				" AND   FONT_TYPE = "+currentBookInfo.fontType+" " +
				" AND   TEXT_ALIGN = "+currentBookInfo.textAlign+" " +
				" AND   (COL_1 = '' OR COL_1 = '1') " +
				" ORDER BY TOC_INDEX DESC ";
		String[] selectionArgs = new String[] {
				String.valueOf(currentBookInfo.companyId),
				String.valueOf(currentBookInfo.loginId),
				String.valueOf(currentBookInfo.bookId) };

		try {
			int findState = 0;	// 0: 검색 중, 1: 현재 목차 찾음, 2: 다음 목차로 변경됨
			cursor = sqldb.rawQuery(sqlSelect, selectionArgs);
			cursor.moveToFirst();
			int curIndex = -1;

			while (!cursor.isAfterLast()) {
				// Rows arrive from the highest TOC_INDEX down, and each is inserted at the front,
				// so the list ends up ascending. Inside the loop, arrayTocList.get(0) is the row
				// read just before, which is the entry that follows this one in reading order.
				curIndex++;
				TocItem tocItem = new TocItem();
				tocItem.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
				tocItem.title = cursor.getString(cursor.getColumnIndex("TEXT"));
				tocItem.fragmentId = cursor.getString(cursor.getColumnIndex("FRAGMENT_ID"));
				tocItem.depth = cursor.getInt(cursor.getColumnIndex("DEPTH"));
				tocItem.page = cursor.getInt(cursor.getColumnIndex("PAGE"));
				tocItem.distancePage = cursor.getInt(cursor.getColumnIndex("DISTANCE_PAGE"));
				tocItem.completeYn = cursor.getString(cursor.getColumnIndex("COMPLETE_YN"));

				if (findState == 1) {
					// An earlier entry that starts on the page already chosen takes over the
					// selection. When several headings begin on one page, the first of them ends
					// up marked.
					if (currentPage == tocItem.page + tocItem.distancePage) {
						tocItem.selected = true;
						tocTextIndex = curIndex;
						arrayTocList.get(0).selected = false;	// 앞의 목차가 true 이면 false처리
					}
				} else if (findState == 0) {
					if (tocTextIndex < 0) {
						// Scanning runs backwards through the book, so the first finished entry
						// whose start (page + distancePage) is not past currentPage is the one
						// being read. For example, with entries starting at 1, 5 and 9 and
						// currentPage 7, entry 9 is skipped and entry 5 is selected.
						if (tocItem.completeYn.equals("Y") && currentPage >= tocItem.page + tocItem.distancePage) {
							tocItem.selected = true;
							tocTextIndex = curIndex;
							findState = 1;
						} else {
							tocItem.selected = false;
						}
					} else {
						// A position supplied by the caller reselects that row without looking at
						// pages.
						if (curIndex == tocTextIndex) {
							tocItem.selected = true;
							findState = 1;
						} else {
							tocItem.selected = false;
						}
					}
				} else {
					tocItem.selected = false;
				}
				
				// On two-page spreads an even currentPage is the left page. If the right page
				// (currentPage + 1) is where the following entry starts, that entry is selected
				// instead, and findState 2 blocks any later change. For example, with currentPage
				// 4, this entry starting at 2 and the next at 5, the next entry is selected and
				// the returned position drops by one.
				if (findState == 1 && arrayTocList.size() > 0
						&& currentBookInfo.pageSpread == 2	// 2쪽 넘김
						&& currentPage > 1	// 현재 쪽이 2이상
						&& currentPage % 2 == 0	// 현재 쪽이 짝수
						&& currentPage > tocItem.page + tocItem.distancePage ) {	// 현재 쪽이 현재 목차페이지보다 큰 경우
					
					int firstPageOfNextTocItem = arrayTocList.get(0).page;
					if ((currentPage + 1) == (firstPageOfNextTocItem + arrayTocList.get(0).distancePage) ) {
						tocItem.selected = false;
						tocTextIndex = curIndex - 1;
						arrayTocList.get(0).selected = true;
						findState = 2;
					}
				}
				
				arrayTocList.add(0, tocItem);
				cursor.moveToNext();
			}

		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		
		return tocTextIndex;
	}
	
	public abstract void loadSpreadList (ArrayList<PageImageEntry> arraySpineList, EntityBookInfo currentBookInfo, int currentPage);
	
	/**
	 * Appends two-slot spreads to arraySpineList in SPINE_INDEX order. It stops at the first row
	 * that is not 'Y' complete or whose image file is missing, so only the leading run of ready
	 * pages is shown. Spine 0 stands alone in the right slot; each later odd index fills the left
	 * slot and the next even index fills the right one, giving 0 | 1,2 | 3,4.
	 */
	public void loadSpineList (ArrayList<PageImageEntry> arraySpineList, EntityBookInfo currentBookInfo) {
		
		SQLiteDatabase sqldb = DatabaseHelper.getDatabase(context);
		Cursor cursor = null;
		// Holds the pending entries of the spread being built; list position i supplies slot i+1
		// when they are merged.
		ArrayList<PageImageEntry> arrPageImageList = new ArrayList<PageImageEntry>();
		
		String sqlSelect = " SELECT  SPINE_INDEX, OPF_DIR, COMPLETE_YN " +
				" FROM SPINE_LIST " +
				" WHERE COMPANY_ID = ? " +
				" AND   LOGIN_ID = ? " +
				" AND   BOOK_ID = ? " +
				" AND   SCREEN_ORIENTATION = "+currentBookInfo.screenOrientation+" " +
				" AND   PAGE_SPREAD = "+currentBookInfo.pageSpread+" " +
				" AND   FONT_SIZE = "+currentBookInfo.fontSize+" " +
				" AND   LINE_HEIGHT = "+currentBookInfo.lineHeight+" " +
				" AND   FONT_TYPE = "+currentBookInfo.fontType+" " +
				" AND   TEXT_ALIGN = "+currentBookInfo.textAlign+" " +
				" ORDER BY SPINE_INDEX ";
		String[] selectionArgs = new String[] {
				String.valueOf(currentBookInfo.companyId),
				String.valueOf(currentBookInfo.loginId),
				String.valueOf(currentBookInfo.bookId) };

		try {
			int spineIndex = 0;
			String opfDir = null;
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
				complete_yn = cursor.getString(cursor.getColumnIndex("COMPLETE_YN"));
				
				if (complete_yn.equals("Y")) {
					path = opfDir + "/k01320cgiceestd71ebf2nd" + "/in6b0fiedfald26" + spineIndex;
					
					if (FileUtil.fileExists(path)) {
						
						if (spineIndex == 0) {
							
							pageImageInfo.spineIndex1 = -1;
							pageImageInfo.visible1 = false;
							pageImageInfo.imagePath1 = "";
							
							pageImageInfo.spineIndex2 = spineIndex;
							pageImageInfo.visible2 = true;
							pageImageInfo.imagePath2 = path;
							
							bLastCheck = true;
							
						} else {
							
							if ( (spineIndex+1) %2 == 0) {	// 짝수
								
								pageImageInfo.spineIndex1 = spineIndex;
								pageImageInfo.visible1 = true;		
								pageImageInfo.imagePath1 = path;
								
							} else if ((spineIndex+1) %2 == 1) {	// 홀수
								
								pageImageInfo.spineIndex2 = spineIndex;
								pageImageInfo.visible2 = true;
								pageImageInfo.imagePath2 = path;
								
								bLastCheck = true;
							}
						}
						
						// Spine 0 is added twice so it fills both merge positions. Position 0
						// gives the hidden left slot and position 1 gives the visible right one.
						if ( spineIndex == 0 ) {
							
							arrPageImageList.add (pageImageInfo);
							arrPageImageList.add (pageImageInfo);
							
						} else {
							
							arrPageImageList.add (pageImageInfo);
						}
					
						if (bLastCheck) {
							
							bLastCheck = false;
							bRemain = false;
							
							PageImageEntry spinePageInfo = new PageImageEntry ();
							
							// Copies the slot 1 fields from the first pending entry and the slot 2
							// fields from the second; any further entries are ignored.
							for (int i = 0; i<arrPageImageList.size(); i++) {
								
								if (i == 0) {
									
									spinePageInfo.spineIndex1 = arrPageImageList.get(i).spineIndex1; 
									spinePageInfo.visible1 = arrPageImageList.get(i).visible1;
									spinePageInfo.imagePath1 = arrPageImageList.get(i).imagePath1;
									
								} else if (i == 1) {
									
									spinePageInfo.spineIndex2 = arrPageImageList.get(i).spineIndex2;
									spinePageInfo.visible2 = arrPageImageList.get(i).visible2;
									spinePageInfo.imagePath2 = arrPageImageList.get(i).imagePath2;
									
								}
							}
							
							arraySpineList.add(spinePageInfo);
							arrPageImageList.clear();
						} else {
							bRemain = true;
						}

					} else {	// 이미지 없음 - END
						break;
					}
				} else {	// 미완료 - END
					break;
				}
				
				cursor.moveToNext();
			}
			
			// A trailing odd index with no even partner is still emitted, as a spread with only
			// the left slot set.
			if (bRemain) {
				
				PageImageEntry spinePageInfo = new PageImageEntry ();
				
				for (int i = 0; i<arrPageImageList.size(); i++) {
					
					if (i == 0) {
						
						spinePageInfo.spineIndex1 = arrPageImageList.get(i).spineIndex1; 
						spinePageInfo.visible1 = arrPageImageList.get(i).visible1;
						spinePageInfo.imagePath1 = arrPageImageList.get(i).imagePath1;
						
					} else if (i == 1) {
						
						spinePageInfo.spineIndex2 = arrPageImageList.get(i).spineIndex2;
						spinePageInfo.visible2 = arrPageImageList.get(i).visible2;
						spinePageInfo.imagePath2 = arrPageImageList.get(i).imagePath2;
						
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
