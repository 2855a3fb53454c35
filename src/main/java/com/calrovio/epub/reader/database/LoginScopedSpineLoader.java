/*
 * Builds the page spread list for one book from SPINE_LIST rows that match company, login, book
 * and the current layout settings. Each page carries a flag telling whether a non-deleted
 * BOOKMARK_LIST row exists for it. Consecutive rendered pages are placed into the four slots of
 * PageImageEntry objects, and each completed group of four is merged into one entry appended to
 * spreadList. Reading stops at the first page that is not complete or whose image file is missing,
 * and any pages gathered since the last full group are still appended as a final partly filled
 * entry.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.entity.PageImageEntry;
import com.calrovio.epub.reader.util.FileUtil;

import java.util.ArrayList;

public final class LoginScopedSpineLoader extends SpineLoader {

	public LoginScopedSpineLoader(Context context) {
		super(context);
	}
	
	@Override
	public void loadSpreadList(ArrayList<PageImageEntry> spreadList, EntityBookInfo entityBookInfo, int spreadPageCnt) {
		
		SQLiteDatabase db = DatabaseHelper.getDatabase(this.context);
		String query = "";
		Cursor cur = null;
		
		boolean isDataExist = false;
		boolean isTemp = false;
		ArrayList<PageImageEntry> pageImageList = new ArrayList<PageImageEntry>();
		
		// DISTINCT folds rows repeated by the bookmark join, so each page appears once with flag 1
		// if any live bookmark exists; the layout fields go into the SQL text while the three ids
		// are bound to the placeholders in order.
		query =   " SELECT  DISTINCT A.SPINE_INDEX, A.OPF_DIR, A.COMPLETE_YN,          CASE WHEN B.BOOK_ID IS NULL THEN 0 ELSE 1 END AS FIXED_BOOK_MARK "
				+ " FROM SPINE_LIST A "
				+ " LEFT OUTER JOIN BOOKMARK_LIST B "
				+ " ON  A.COMPANY_ID = B.COMPANY_ID "
				+ " AND A.LOGIN_ID = B.LOGIN_ID "
				+ " AND A.BOOK_ID = B.BOOK_ID "
				+ " AND A.SPINE_INDEX = B.SPINE_INDEX "
				+ " AND B.DELETE_YN = 'N' "
				+ " WHERE A.COMPANY_ID = ? "
				+ " AND   A.LOGIN_ID = ? "
				+ " AND   A.BOOK_ID = ? "
				+ " AND   A.SCREEN_ORIENTATION = " + entityBookInfo.screenOrientation + " "
				+ " AND   A.PAGE_SPREAD = " + entityBookInfo.pageSpread + " "
				+ " AND   A.FONT_SIZE = " + entityBookInfo.fontSize + " "
				+ " AND   A.LINE_HEIGHT = " + entityBookInfo.lineHeight + " "
				+ " AND   A.FONT_TYPE = " + entityBookInfo.fontType + " "
				+ " AND   A.TEXT_ALIGN = " + entityBookInfo.textAlign + " "
				+ " ORDER BY A.SPINE_INDEX "
				;
		String[] args = new String[] {
				String.valueOf(entityBookInfo.companyId),
				String.valueOf(entityBookInfo.loginId),
				String.valueOf(entityBookInfo.bookId) };
		
		try {
			
			cur = db.rawQuery(query, args);
			
			cur.moveToFirst();
			
			while (!cur.isAfterLast()) {
				
				PageImageEntry pageImageEntry = new PageImageEntry();
				
				int spineIndex = cur.getInt(cur.getColumnIndex("SPINE_INDEX"));
				String opfDir = cur.getString(cur.getColumnIndex("OPF_DIR"));
				int fixedBookMark = cur.getInt(cur.getColumnIndex("FIXED_BOOK_MARK"));
				
				String completeYn = cur.getString(cur.getColumnIndex("COMPLETE_YN"));
				
				// Reading stops at the first page that is not complete or has no file yet
				if (completeYn.equals("Y")) {

					// The image path is opfDir plus a fixed subfolder and a fixed file prefix
					// followed by the spine index, so spine index 7 ends in 7.
					String pathPrint = opfDir + "/k01320cgiceestd71ebf2nd";
					String fileName = pathPrint + "/in6b0fiedfald26" + spineIndex;
					
					if (FileUtil.fileExists(fileName)) {
						
						int modVal = 0;
						
						// In two-page mode the first page sits alone in slot 2 with slot 1 empty,
						// and the entry is added twice so it takes list positions 0 and 1.
						if (spineIndex == 0 && spreadPageCnt == 2) {
							pageImageEntry.spineIndex1 = -1;
							pageImageEntry.visible1 = false;
							pageImageEntry.imagePath1 = "";
							pageImageEntry.bookmark1 = 0;
							
							pageImageEntry.spineIndex2 = spineIndex;
							pageImageEntry.visible2 = true;
							pageImageEntry.imagePath2 = fileName;
							pageImageEntry.bookmark2 = fixedBookMark;
						} else {
							// slot of this page within a group of four
							modVal = spreadPageCnt == 2 ? (spineIndex+1) : spineIndex;
							modVal = modVal % 4;
							
							if (modVal == 0) {
								pageImageEntry.spineIndex1 = spineIndex;
								pageImageEntry.visible1 = true;
								pageImageEntry.imagePath1 = fileName;
								pageImageEntry.bookmark1 = fixedBookMark;
							} else if (modVal == 1) {
								pageImageEntry.spineIndex2 = spineIndex;
								pageImageEntry.visible2 = true;
								pageImageEntry.imagePath2 = fileName;
								pageImageEntry.bookmark2 = fixedBookMark;
							} else if (modVal == 2) {
								pageImageEntry.spineIndex3 = spineIndex;
								pageImageEntry.visible3 = true;
								pageImageEntry.imagePath3 = fileName;
								pageImageEntry.bookmark3 = fixedBookMark;
							} else if (modVal == 3){	
								pageImageEntry.spineIndex4 = spineIndex;
								pageImageEntry.visible4 = true;
								pageImageEntry.imagePath4 = fileName;
								pageImageEntry.bookmark4 = fixedBookMark;
								// Only a page landing in slot 4 completes a group.
								isDataExist = true;
							}
						}
						
						if (spineIndex == 0 && spreadPageCnt == 2) {
							pageImageList.add(pageImageEntry);
							pageImageList.add(pageImageEntry);
						} else {
							pageImageList.add(pageImageEntry);
						}
						
						isTemp = true;
					} else {
						break;
					}
				} else {
					break;
				}
				
				// List position i is read for slot i+1, so in one-page mode pages 4, 5, 6 and 7
				// become one entry with slots 1 to 4.
				if (isDataExist) {
					PageImageEntry tPageImageEntry = new PageImageEntry();
					for (int i = 0; i < pageImageList.size(); i++) {
						if (i == 0) {
							tPageImageEntry.spineIndex1 = pageImageList.get(i).spineIndex1;
							tPageImageEntry.visible1 = pageImageList.get(i).visible1;
							tPageImageEntry.imagePath1 = pageImageList.get(i).imagePath1;
							tPageImageEntry.bookmark1 = pageImageList.get(i).bookmark1;
						} else if (i == 1){
							tPageImageEntry.spineIndex2 = pageImageList.get(i).spineIndex2;
							tPageImageEntry.visible2 = pageImageList.get(i).visible2;
							tPageImageEntry.imagePath2 = pageImageList.get(i).imagePath2;
							tPageImageEntry.bookmark2 = pageImageList.get(i).bookmark2;
						} else if (i == 2){
							tPageImageEntry.spineIndex3 = pageImageList.get(i).spineIndex3;
							tPageImageEntry.visible3 = pageImageList.get(i).visible3;
							tPageImageEntry.imagePath3 = pageImageList.get(i).imagePath3;
							tPageImageEntry.bookmark3 = pageImageList.get(i).bookmark3;
						} else if (i == 3){
							tPageImageEntry.spineIndex4 = pageImageList.get(i).spineIndex4;
							tPageImageEntry.visible4 = pageImageList.get(i).visible4;
							tPageImageEntry.imagePath4 = pageImageList.get(i).imagePath4;
							tPageImageEntry.bookmark4 = pageImageList.get(i).bookmark4;
						}
					}
					
					spreadList.add(tPageImageEntry);
					
					// Flags and the collected list are reset so the next page starts a new group.
					isDataExist = false;
					isTemp = false;
					
					pageImageList.clear();
				}
				
				cur.moveToNext();
			}
			
			// Pages left over after the loop, whether it ended or broke early, are flushed; in
			// one-page mode six pages 0 to 5 give a full entry and then one with only slots 1 and
			// 2 set.
			if (isTemp) {
				PageImageEntry tPageImageEntry = new PageImageEntry();
				for (int i = 0; i < pageImageList.size(); i++) {
					if (i == 0) {
						tPageImageEntry.spineIndex1 = pageImageList.get(i).spineIndex1;
						tPageImageEntry.visible1 = pageImageList.get(i).visible1;
						tPageImageEntry.imagePath1 = pageImageList.get(i).imagePath1;
						tPageImageEntry.bookmark1 = pageImageList.get(i).bookmark1;
					} else if (i == 1){
						tPageImageEntry.spineIndex2 = pageImageList.get(i).spineIndex2;
						tPageImageEntry.visible2 = pageImageList.get(i).visible2;
						tPageImageEntry.imagePath2 = pageImageList.get(i).imagePath2;
						tPageImageEntry.bookmark2 = pageImageList.get(i).bookmark2;
					} else if (i == 2){
						tPageImageEntry.spineIndex3 = pageImageList.get(i).spineIndex3;
						tPageImageEntry.visible3 = pageImageList.get(i).visible3;
						tPageImageEntry.imagePath3 = pageImageList.get(i).imagePath3;
						tPageImageEntry.bookmark3 = pageImageList.get(i).bookmark3;
					} else if (i == 3){
						tPageImageEntry.spineIndex4 = pageImageList.get(i).spineIndex4;
						tPageImageEntry.visible4 = pageImageList.get(i).visible4;
						tPageImageEntry.imagePath4 = pageImageList.get(i).imagePath4;
						tPageImageEntry.bookmark4 = pageImageList.get(i).bookmark4;
					}
				}
				
				spreadList.add(tPageImageEntry);
			}
		} catch (Exception ex) {
		
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
	}
}
