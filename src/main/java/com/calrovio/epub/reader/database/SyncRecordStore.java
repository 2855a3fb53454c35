package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calrovio.epub.reader.util.DeviceUtil;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.store.cipher.CalrovioReaderCipher;
import com.calrovio.epub.store.data.ReadBookSyncsData;
import com.calrovio.epub.store.data.SyncRecord;
import com.calrovio.epub.store.download.BookSyncXmlWriter;

/**
 * 동기화용 DB 레코드를 동기화 XML로 직렬화 / 역직렬화 처리하는 기반 클래스.
 *
 * 공통 뼈대만 이 클래스에 두고, 실제 쿼리와 DB 반영 동작은
 * 하위 클래스에서 구현한다.
 */
public abstract class SyncRecordStore {
	protected Context context;

	/**
	 * 생성자
	 */
	public SyncRecordStore(Context context) {
		this.context = context;
	}

	/**
	 * 동기화 대상 레코드를 조회하는 SQL 문자열을 반환한다.
	 * 
	 * @return SQL 쿼리 문자열
	 */
	protected abstract String getSyncQuery();
	
	/**
	 * 동기화 데이터로 받은 레코드들을 로컬 DB에 반영한다.
	 * 레코드의 액션 타입(북마크/하이라이트/메모/삭제)에 따라 각 구현체가 처리한다.
	 * 
	 * @param syncsData 동기화 데이터
	 */
	public void applySyncData(ReadBookSyncsData syncsData) {
		// Kinds other than "01" to "04" are ignored. A null kind throws at equals.
		for ( int i = 0; i < syncsData.items.items.size(); i++ ) {
			SyncRecord   record     = syncsData.items.items.get( i );

			String actionType = record.kind;
			if ( actionType.equals("01") ) { // 북마크
				applyBookmarkRecord(record);
			} else if (actionType.equals("02") || actionType.equals("03")) { // 하이라이트/메모
				applyHighlightRecord(record, actionType);
			}
			else if (actionType.equals("04")) { // 삭제
				applyRemovalRecord(record);
			}
		}
	}
	
	/**
	 * 북마크 저장
	 * @param record
	 */
	protected abstract void applyBookmarkRecord(SyncRecord record);
	/**
	 * 하이라이트 저장
	 * @param record
	 * @param actionType
	 */
	protected abstract void applyHighlightRecord(SyncRecord record, String actionType);
	/**
	 * 삭제 레코드 반영
	 * @param record
	 */
	protected abstract void applyRemovalRecord(SyncRecord record);

	/**
	 * 로컬 DB 변경 레코드를 읽어 동기화 전송용 XML 문자열로 생성한다.
	 * 
	 * @return 변경이 없으면 빈 문자열, 있으면 동기화 XML 전체 문자열
	 */
	public String serializeRecords() {
		SQLiteDatabase database   = DatabaseHelper.getDatabase( context );
		Cursor cursor = null;
		
		// 로그인 ID
		String loginId    = CalrovioReaderCipher.encrypt( DrmUtil.decrypt( AppPrefs.getLoginId(context) ) );
		String deviceUuid = CalrovioReaderCipher.encrypt( DeviceUtil.getDeviceUuid(context) );
		String         query      = getSyncQuery();
		
		BookSyncXmlWriter syncXmlWriter = new BookSyncXmlWriter();
		syncXmlWriter.writeHeader( loginId, deviceUuid );
		
		int recordCount = 0;
		
		try {
			cursor = database.rawQuery( query, null );
			// On an empty result, moveToFirst leaves the cursor after the last row, so the loop
			// body never runs.
			cursor.moveToFirst();

			while ( cursor.isAfterLast() == false ) {
				
				// The stored book ID is run through DrmUtil.decrypt and then
				// CalrovioReaderCipher.encrypt, the same way as the login ID.
				String bookId        = CalrovioReaderCipher.encrypt( DrmUtil.decrypt( cursor.getString(cursor.getColumnIndex("BOOK_ID")) ) );
				String sourceDt      = cursor.getString( cursor.getColumnIndex("SOURCEDT") );      
				String createDt      = cursor.getString( cursor.getColumnIndex("CREATEDT") );        
				String updateDate    = cursor.getString( cursor.getColumnIndex("UPDATE_DATE") );
				String kind          = cursor.getString( cursor.getColumnIndex("KIND") );          
				String gubn          = cursor.getString( cursor.getColumnIndex("GUBN") );            
				
				// 플래그 수정
				if ( kind.equals("02") || kind.equals("03") ) {
					// For highlights and memos, an empty UPDATE_DATE with flag D means the row is
					// skipped and not written. An empty UPDATE_DATE with flag A stays A. A
					// non-empty UPDATE_DATE with flag A is sent as U.
					if ( updateDate.equals("") && gubn.equals("D") ) {
						cursor.moveToNext();
						continue;
					} else if ( updateDate.equals("") && gubn.equals("A") ) {
						// PASS
					} else if ( updateDate.equals("") == false && gubn.equals("A") ) {
						gubn = "U";
					}
				}
				
				String spineIndex    = String.valueOf( cursor.getInt( cursor.getColumnIndex("SPINE_INDEX") ) );   
				String anchorNodeId  = cursor.getString( cursor.getColumnIndex("ANCHORNODE_ID") );  
				String anchorOffSet  = String.valueOf( cursor.getInt( cursor.getColumnIndex("ANCHOROFFSET_VALUE") ) );  
				String focusNodeId   = cursor.getString( cursor.getColumnIndex("FOCUSNODE_ID") );   
				String focusOffSet   = String.valueOf( cursor.getInt( cursor.getColumnIndex("FOCUSOFFSET_VALUE") ) );   
				String tocText       = cursor.getString( cursor.getColumnIndex("TOC_TEXT") );       
				String selectionText = cursor.getString( cursor.getColumnIndex("SELECTION_TEXT") );
				
				// TEXT에 공백문자가 들어간 경우 복원을 보장하기 위해 XML에는 특수문자치환.
				if ( kind.equals("03") )
					selectionText = escapeText( selectionText );
				
				String memoText     = cursor.getString( cursor.getColumnIndex("MEMO_TEXT") );    
				
				if ( kind.equals("03") )
					memoText = escapeText( memoText );
				
				String notesStr     = cursor.getString( cursor.getColumnIndex("COL_2") );
				// Highlights and memos reuse the selection text as the keyword. For memos this is
				// the already escaped text, because the escape step runs above.
				String keywordStr   = kind.equals("02") || kind.equals("03") ? selectionText : "";
				
				// 날짜 포멧 설정
				if ( createDt.equals("") ) {
					if ( kind.equals("02") && !updateDate.isEmpty() ) {
						createDt = updateDate;
					} else {
						createDt = sourceDt;
					}
				}

				++recordCount;
				syncXmlWriter.writeSync( bookId, createDt, sourceDt, kind, gubn, spineIndex, anchorNodeId, 
						anchorOffSet, focusNodeId, focusOffSet, tocText, selectionText, memoText, keywordStr, notesStr );
				
				cursor.moveToNext();
			}
		} 
		catch (Exception e) {
			// After an exception, an empty string is returned so that a partial XML is not
			// sent.
			e.printStackTrace();
			return "";
		}
		finally {
			if ( cursor != null ) cursor.close();
		}

		syncXmlWriter.writeFooter();
		// The footer is always written, but callers get an empty string when no rows were
		// written.
		return recordCount == 0 ? "" : syncXmlWriter.getBuffer().toString();
	}
	
	/**
	 * 하이라이트, 북마크, 메모 DB레코드를 개별적으로 호출할 필요가 있을때 사용.
	 */
	public void dispatchStoredRecords() {
		
		Cursor			cursor   = null;
		SQLiteDatabase database = DatabaseHelper.getDatabase( context );
		String         query    = getSyncQuery();
		
		try {
			cursor = database.rawQuery( query, null );
			cursor.moveToFirst();
			
			while ( cursor.isAfterLast() == false ) {
				String kind       = cursor.getString( cursor.getColumnIndex("KIND") );
				// Unlike serializeRecords, the book ID is passed on exactly as stored.
				String bookId     = cursor.getString( cursor.getColumnIndex("BOOK_ID") );
				int    index      = cursor.getInt( cursor.getColumnIndex("SPINE_INDEX") );
				String sourceDt   = cursor.getString( cursor.getColumnIndex("SOURCEDT") );
				String createDt   = cursor.getString( cursor.getColumnIndex("CREATEDT") );

				if ( kind.equals("01") ) { // 북마크
					onBookmarkRow( bookId, index, sourceDt, kind );
				} else if (kind.equals("02") || kind.equals("03")) { // 하이라이트/메모
					onHighlightRow( bookId, index, sourceDt, kind);
				}
				else if ( kind.equals("04") ) { // 삭제
					// Removal rows are identified by CREATEDT rather than SOURCEDT.
					onRemovalRow( bookId, createDt );
				}
		
				cursor.moveToNext();
			}
		} 
		catch (Exception e) {
		}
		finally {
			if ( cursor != null ) cursor.close();
		}
	}

	/**
	 * dispatchStoredRecords에서 북마크 행을 만났을 때 호출된다.
	 * 
	 * @param bookId   도서 ID
	 * @param index    스파인 인덱스
	 * @param sourceDt 원본 날짜
	 * @param kind     레코드 종류 코드 ("01"=북마크)
	 */
	protected abstract void onBookmarkRow(String bookId, int index, String sourceDt, String kind);
	/**
	 * 하이라이트 DB 레코드 개별처리.
	 * 
	 * @param bookId   도서 ID
	 * @param index    스파인 인덱스
	 * @param sourceDt 원본 날짜
	 * @param kind     레코드 종류 코드 ("02"=하이라이트, "03"=메모)
	 */
	protected abstract void onHighlightRow(String bookId, int index, String sourceDt, String kind);
	/**
	 * 삭제 DB 레코드 개별처리.
	 * 
	 * @param bookId   도서 ID
	 * @param createDt 생성 날짜
	 */
	protected abstract void onRemovalRow(String bookId, String createDt);

	/**
	 * DB에서 가져온 텍스트에 포함된 공백 문자가 XML에서 구분되지않는 현상을 방지하기 위해 
	 * 특수문자를 이용함.
	 */
	private String escapeText(String rawString) {
		String result = rawString;
		
		// Spaces become "^>|" and newlines become "^<|". For example, "a b\nc" becomes
		// "a^>|b^<|c". Neither replacement contains a space or a newline, so the two replace calls
		// can run in either order.
		result = result.replace(" ", "^"+">"+"|");
		result = result.replace("\n", "^"+"<"+"|");
		
		return result;
	}
}
