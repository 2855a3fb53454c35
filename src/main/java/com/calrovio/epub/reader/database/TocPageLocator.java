package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.entity.TocItem;

import java.util.ArrayList;

public class TocPageLocator {
	private Context context;

	public TocPageLocator(Context context) {
		this.context = context;
	}

	/**
	 * 페이지 수로부터 목차번호 구하기
	 * 
	 * @param TocList
	 *            ArrayList<TocItem>
	 * @param epubInfo
	 *            EntityBookInfo
	 * @param page
	 *            int
	 * @param tocIndex
	 *            int
	 * @param colStyle
	 *            String
	 * @return int
	 */
	public int findTocIndex(ArrayList<TocItem> TocList, EntityBookInfo epubInfo, int page, int tocIndex, String colStyle) {
		Cursor cursor = null;
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);

		int status = 0;
		String query = " SELECT  SPINE_INDEX, TEXT, FRAGMENT_ID, DEPTH, PAGE, DISTANCE_PAGE, COMPLETE_YN, SRC, COL_1 " + " FROM TOC_LIST " + " WHERE COMPANY_ID = ?"
				+ "  AND   LOGIN_ID = ?" + "  AND   BOOK_ID = ?" + "  AND   SCREEN_ORIENTATION = " + epubInfo.screenOrientation
				+ "  AND   PAGE_SPREAD = " + epubInfo.pageSpread + "  AND   FONT_SIZE = " + epubInfo.fontSize + "  AND   LINE_HEIGHT = " + epubInfo.lineHeight + "  AND   FONT_TYPE = " + epubInfo.fontType
				+ "  AND   TEXT_ALIGN = " + epubInfo.textAlign + " ";
		String[] selectionArgs = new String[] { String.valueOf(epubInfo.companyId), String.valueOf(epubInfo.loginId), String.valueOf(epubInfo.bookId) };

		// Empty is treated like "1". Any other value adds no column filter. A null colStyle throws
		// here, outside the try.
		if (colStyle.equals("") || colStyle.equals("1")) {
			query += " AND   (COL_1 = '' OR COL_1 = '1') ";
		} else if (colStyle.equals("2")) {// COL_2
			query += " AND   (COL_1 = '2') ";
		} else if (colStyle.equals("3")) {// COL_3
			query += " AND   (COL_1 = '3') ";
		} else if (colStyle.equals("4")) {// COL_4
			query += " AND   (COL_1 = '4') ";
		}

		// Rows arrive from the last entry backwards and each is inserted at index 0, so TocList
		// ends up in ascending order. TocList.get(0) is always the row read just before the
		// current one.
		query += " ORDER BY TOC_INDEX DESC ";

		try {
			cursor = db.rawQuery(query, selectionArgs);

			cursor.moveToFirst();
			// cnt counts from the last entry, so the returned index counts from the end of the
			// list, not from the front of TocList.
			int cnt = -1;

			while (cursor.isAfterLast() == false) {
				cnt++;

				TocItem curItem = new TocItem();

				curItem.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
				curItem.title = cursor.getString(cursor.getColumnIndex("TEXT"));
				curItem.fragmentId = cursor.getString(cursor.getColumnIndex("FRAGMENT_ID"));
				curItem.depth = cursor.getInt(cursor.getColumnIndex("DEPTH"));
				curItem.page = cursor.getInt(cursor.getColumnIndex("PAGE"));
				curItem.distancePage = cursor.getInt(cursor.getColumnIndex("DISTANCE_PAGE"));
				curItem.completeYn = cursor.getString(cursor.getColumnIndex("COMPLETE_YN"));
				curItem.src = cursor.getString(cursor.getColumnIndex("SRC"));
				curItem.tocType = cursor.getString(cursor.getColumnIndex("COL_1"));

				// Status 0 means still searching, 1 means an entry is selected, and 2 means
				// selection was moved by the spread rule and nothing more is selected.
				if (status == 1) {
					// A row whose start page exactly equals page takes the selection from the row
					// read before it.
					if (page == curItem.page + curItem.distancePage) {
						curItem.selected = true;

						// 첫번째에 있는 목차정보를 등록해제 함
						TocList.get(0).selected = false;

						tocIndex = cnt;
					}
				} else if (status == 0) {
					// A non-negative incoming index is trusted and simply reselected by count.
					if (tocIndex < 0) { // 이전 목차정보를 찾는 중
						if (curItem.completeYn.equals("Y") && page >= curItem.page + curItem.distancePage) {
							curItem.selected = true;
							status = 1;

							tocIndex = cnt;
						} else {
							curItem.selected = false;
						}
					} else { // 이전 목차정보를 찾음
						if (cnt == tocIndex) {
							curItem.selected = true;
							status = 1;
						} else {
							curItem.selected = false;
						}
					}
				} else {
					curItem.selected = false;
				}

				// Status has already been set for this row, so an entry with no page data can be
				// deselected while the search still counts as found.
				if (curItem.page == -1 && curItem.distancePage == -1) { // 페이지 정보가 없는 경우 등록 해제
					curItem.selected = false;
				}

				// 양면인 경우에 목차의 홀수페이지가 선택되었을때 이전 페이지를 선택하는 경우를 강제로 현재페이지를 선택
				// 단, 이전 선택된 페이지가 넘어가는 페이지에 존재하는 경우는 해당하지 않음
				if (status == 1 && TocList.size() > 0 && epubInfo.pageSpread == 2 && page > 1 && page % 2 == 0 && page > curItem.page + curItem.distancePage) {
					int beforePage = TocList.get(0).page; // 이전 페이지

					if (page + 1 == beforePage + TocList.get(0).distancePage) {
						curItem.selected = false;
						status = 2;

						// The row read one step earlier holds count cnt - 1, so the returned index
						// points at the forced entry.
						tocIndex = cnt - 1;

						TocList.get(0).selected = true; // 선택된 페이지 강제 선택
					}
				}

				TocList.add(0, curItem);

				cursor.moveToNext();
			}
		} catch (Exception e) {
			// 오류 시 지금까지 구한 목차번호를 그대로 사용
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// This fallback runs only when the caller passed an empty list and no row matched the
		// current screen settings.
		if (TocList.size() == 0) {
			tocIndex = findTocIndexWithoutPages(TocList, epubInfo, page, tocIndex, colStyle);
		}

		return tocIndex;
	}

	/**
	 * 페이지 분할 작업이 안된 경우, 화면 설정을 바꾼 목차정보로 목차번호 구하기
	 * 
	 * @param TocList
	 *            ArrayList<TocItem>
	 * @param epubInfo
	 *            EntityBookInfo
	 * @param page
	 *            int
	 * @param tocIndex
	 *            int
	 * @param colStyle
	 *            String
	 * @return int
	 */
	public int findTocIndexWithoutPages(ArrayList<TocItem> TocList, EntityBookInfo epubInfo, int page, int tocIndex, String colStyle) {
		Cursor cursor = null;
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);

		int SCREEN_ORIENTATION = epubInfo.screenOrientation;
		int PAGE_SPREAD = epubInfo.pageSpread;

		// 「페이지 설정」에 의한 스위칭.
		if (AppPrefs.getPageConfig(context) == 3) {
			// 페이지 설정이 3인 경우 화면 방향과 양면 설정을 모두 바꿈
			if (SCREEN_ORIENTATION == 1) {
				SCREEN_ORIENTATION = 2;
			} else if (SCREEN_ORIENTATION == 2) {
				SCREEN_ORIENTATION = 1;
			}
			if (PAGE_SPREAD == 1) {
				PAGE_SPREAD = 2;
			} else if (PAGE_SPREAD == 2) {
				PAGE_SPREAD = 1;
			}
		} else {
			// 그 외에는 화면 방향만 바꿈
			if (SCREEN_ORIENTATION == 1) {
				SCREEN_ORIENTATION = 2;
			} else if (SCREEN_ORIENTATION == 2) {
				SCREEN_ORIENTATION = 1;
			}
		}

		int status = 0;
		// Page data is forced to 0/'N', so with a negative tocIndex no row is ever selected. Only
		// the incoming index can select a row, and SRC and COL_1 stay unset.
		String query = " SELECT  SPINE_INDEX, TEXT, FRAGMENT_ID, DEPTH, 0 AS PAGE, 0 AS DISTANCE_PAGE, 'N' AS COMPLETE_YN " + " FROM TOC_LIST " + " WHERE COMPANY_ID = ?"
				+ "  AND   LOGIN_ID = ?" + "  AND   BOOK_ID = ?" + "  AND   SCREEN_ORIENTATION = " + SCREEN_ORIENTATION
				+ "  AND   PAGE_SPREAD = " + PAGE_SPREAD
				+ "  AND   FONT_SIZE = " + epubInfo.fontSize + "  AND   LINE_HEIGHT = " + epubInfo.lineHeight + "  AND   FONT_TYPE = " + epubInfo.fontType + "  AND   TEXT_ALIGN = " + epubInfo.textAlign + " ";
		String[] selectionArgs = new String[] { String.valueOf(epubInfo.companyId), String.valueOf(epubInfo.loginId), String.valueOf(epubInfo.bookId) };

		if (colStyle.equals("") || colStyle.equals("1")) {
			query += " AND   (COL_1 = '' OR COL_1 = '1') ";
		} else if (colStyle.equals("2")) {// COL_2
			query += " AND   (COL_1 = '2') ";
		} else if (colStyle.equals("3")) {// COL_3
			query += " AND   (COL_1 = '3') ";
		} else if (colStyle.equals("4")) {// COL_4
			query += " AND   (COL_1 = '4') ";
		}

		query += " ORDER BY TOC_INDEX DESC ";

		try {
			cursor = db.rawQuery(query, selectionArgs);

			cursor.moveToFirst();
			int cnt = -1;

			while (cursor.isAfterLast() == false) {
				cnt++;

				TocItem curItem = new TocItem();

				curItem.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
				curItem.title = cursor.getString(cursor.getColumnIndex("TEXT"));
				curItem.fragmentId = cursor.getString(cursor.getColumnIndex("FRAGMENT_ID"));
				curItem.depth = cursor.getInt(cursor.getColumnIndex("DEPTH"));
				curItem.page = cursor.getInt(cursor.getColumnIndex("PAGE"));
				curItem.distancePage = cursor.getInt(cursor.getColumnIndex("DISTANCE_PAGE"));
				curItem.completeYn = cursor.getString(cursor.getColumnIndex("COMPLETE_YN"));

				if (status == 1) {
					if (page == curItem.page + curItem.distancePage) {
						curItem.selected = true;

						// 첫번째에 있는 목차정보를 등록해제 함
						TocList.get(0).selected = false;

						tocIndex = cnt;
					}
				} else if (status == 0) {
					if (tocIndex < 0) { // 이전 목차정보를 찾는 중.
						if (curItem.completeYn.equals("Y") && page >= curItem.page + curItem.distancePage) {
							curItem.selected = true;
							status = 1;

							tocIndex = cnt;
						} else {
							curItem.selected = false;
						}
					} else { // 이전 목차정보를 찾음
						if (cnt == tocIndex) {
							curItem.selected = true;
							status = 1;
						} else {
							curItem.selected = false;
						}
					}
				} else {
					curItem.selected = false;
				}

				// 양면인 경우에 목차의 홀수페이지가 선택되었을때 이전 페이지를 선택하는 경우를 강제로 현재페이지를 선택
				// 단, 이전 선택된 페이지가 넘어가는 페이지에 존재하는 경우는 해당하지 않음
				if (status == 1 && TocList.size() > 0 && epubInfo.pageSpread == 2 && page > 1 && page % 2 == 0 && page > curItem.page + curItem.distancePage) {
					int beforePage = TocList.get(0).page; // 이전 페이지

					if (page + 1 == beforePage + TocList.get(0).distancePage) {
						curItem.selected = false;
						status = 2;

						tocIndex = cnt - 1;

						TocList.get(0).selected = true; // 선택된 페이지 강제 선택
					}
				}

				TocList.add(0, curItem);

				cursor.moveToNext();
			}
		} catch (Exception e) {
			// 오류 시 지금까지 구한 목차번호를 그대로 사용
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return tocIndex;
	}
}
