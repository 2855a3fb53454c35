/*
 * Stores and reads the app's settings in three Android SharedPreferences files (login info, book
 * settings and device info) through static typed getters and setters. Each accessor passes a fixed
 * key and a default to a generic readX or writeX helper. That helper first saves the caller's
 * Context in a shared static field, then asks getPrefs for the named file. getPrefs opens all
 * three files on its first call with a context set and caches them in a static table, so later
 * calls reuse those instances. Writes use commit(), so they finish before returning; a few setters
 * also clamp their value or copy it into a static field of Flags.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.calrovio.epub.reader.config.Flags;
import com.calrovio.epub.reader.config.PathConfig;
import com.calrovio.epub.reader.util.DeviceUtil;
import com.calrovio.epub.reader.util.DrmUtil;

import java.util.Hashtable;

/**
 * Every member used by callers is static, so the class keeps no per-instance state; all accessors
 * share appContext and the cached table below.
 */
public class AppPrefs extends PrefsBase{

    /**
     * Overwritten by every readX and writeX call before it looks up a file. getPrefs returns null
     * while this is still null, so getEditor, which never sets it, works only after some earlier
     * read or write has stored a context.
     */
    private static Context appContext = null;
    /**
     * Raw table from preference file name to its SharedPreferences object. It is filled only once,
     * the first time it is found empty, and it never holds more than the three names put in by
     * getPrefs.
     */
    private static Hashtable prefsByName = new Hashtable();

    /**
	 *  <pre>
	 *  로그인 정보
	 *  </pre>
	 */
    private static String p_login_info = "login_info";
	/**
	 *  <pre>
	 *  북 설정 정보
	 *  </pre>
	 */
    private static String p_book_setting_info = "book_setting_info";
	/**
	 *  <pre>
	 *  장치 등록 정보
	 *  </pre>
	 */
    private static String p_device_info = "device_info";

    /**
     * If p_preps is not one of the three cached names, getPrefs returns null and this call throws
     * a NullPointerException instead of returning the default.
     */
    public static int readInt(Context p_context, String p_preps, String p_key, int p_defaultValue)
    {
        appContext = p_context;
        return getPrefs(p_preps).getInt(p_key, p_defaultValue);
    }
    /**
     * A missing key yields the empty string, never null, so callers can test with isEmpty()
     * without a null check.
     */
    public static String readString(Context p_context, String p_preps, String p_key)
    {
        appContext = p_context;
        return getPrefs(p_preps).getString(p_key, "");
    }
    public static String readString(Context p_context, String p_preps, String p_key, String p_defaultValue)
    {
        appContext = p_context;
        return getPrefs(p_preps).getString(p_key, p_defaultValue);
    }
    public static boolean readBoolean(Context p_context, String p_preps, String p_key, boolean p_defaultValue)
    {
        appContext = p_context;
        return getPrefs(p_preps).getBoolean(p_key, p_defaultValue);
    }
    /**
     * Returns null when getPrefs finds no file, either because no context has been stored yet or
     * because the name is unknown; the writeX helpers do not check for that null.
     */
    public static SharedPreferences.Editor getEditor(String p_preps)
    {
        SharedPreferences pref = getPrefs(p_preps);
        return pref==null? null : pref.edit();
    }

    /**
     * commit() writes to disk synchronously and returns whether it succeeded; with an unknown file
     * name the editor is null and putBoolean throws.
     */
    public static boolean writeBoolean(Context p_context, String p_preps, String p_key, boolean p_value)
    {
        appContext = p_context;
        SharedPreferences.Editor edit = getEditor(p_preps);
        edit.putBoolean(p_key, p_value);
        return edit.commit();
    }

    public static boolean writeString(Context p_context, String p_preps, String p_key, String p_value)
    {
        appContext = p_context;
        SharedPreferences.Editor edit = getEditor(p_preps);
        edit.putString(p_key, p_value);
        return edit.commit();
    }

    public static boolean writeInt(Context p_context, String p_preps, String p_key, int p_value)
    {
        appContext = p_context;
        SharedPreferences.Editor edit = getEditor(p_preps);
        edit.putInt(p_key, p_value);
        return edit.commit();
    }

    // 처음 호출될 때 세 개의 preference 파일을 모두 열어 캐시한다
    public static SharedPreferences getPrefs(String prefsName) {
        SharedPreferences prefs = null;
        if(appContext!=null) {
            if (prefsName != null) {
                // Check-then-fill happens only on the first lookup: with an empty table, asking
                // for "device_info" first still opens all three files, and every later call skips
                // this block.
                if (prefsByName.size() == 0) {
                    // These literal names must match the p_ fields at the top of the class, since
                    // accessors pass those fields as the lookup key; a mismatch would make the
                    // lookup return null.
                    prefsByName.put("login_info", appContext.getSharedPreferences("login_info", Context.MODE_PRIVATE));
                    prefsByName.put("book_setting_info", appContext.getSharedPreferences("book_setting_info", Context.MODE_PRIVATE));
                    prefsByName.put("device_info", appContext.getSharedPreferences("device_info", Context.MODE_PRIVATE));
                }
                // Unknown names return null here because Hashtable.get finds no entry, and that
                // null then reaches the caller unchanged.
                prefs = (SharedPreferences) prefsByName.get(prefsName);
            }
        }
		return prefs;
	}

    /**
     * Nothing is set up here; the class is used only through its static methods.
     */
    public AppPrefs() {
    }

    // -----------------------------------------------------------------------
    //  member methods
    // -----------------------------------------------------------------------
    
    //  ---------- 로그인 정보 ----------
    
	/**
	 * company_id : 회사ID (암호화하여 저장)
	 * @param p_context
	 * @param p_companyId 회사 ID
	 */
	public static void setCompanyId(Context p_context, String p_companyId) {
		// The value is passed through DrmUtil.encrypt before storing, so the file never holds the
		// plain company ID.
		writeString(p_context, p_login_info, "company_id", DrmUtil.encrypt(p_companyId));
	}
	public static String getCompanyId(Context p_context) {
		// Returns the stored string exactly as written, which is the encrypted form set above; no
		// decryption happens in this getter, and an absent key gives "".
		return readString(p_context, p_login_info, "company_id", "");
	}
	
	/**
	 * login_id : 로그인 아이디 (암호화하여 저장)
	 * @param p_context
	 * @param p_loginId 로그인 아이디
	 */
	public static void setLoginId(Context p_context, String p_loginId) {
		writeString(p_context, p_login_info, "login_id", DrmUtil.encrypt(p_loginId));
	}
	public static String getLoginId(Context p_context) {
		// Like getCompanyId, this returns the encrypted value stored by setLoginId, or "" when
		// nothing was saved.
		return readString(p_context, p_login_info, "login_id", "");
	}
	
	/**
	 * version_code : 앱 version_code
	 * @param p_context
	 * @param p_versionCode 앱 version_code
	 */
	public static void setVersionCode(Context p_context, int p_versionCode) {
		writeInt(p_context, p_login_info, "version_code", p_versionCode);
	}
	public static int getVersionCode(Context p_context) {
		// 0 means no version code has been saved yet, since the setter is the only writer shown.
		return readInt(p_context, p_login_info, "version_code", 0);
	}
	public static void setFirstExec(Context p_context, boolean p_first) {
		writeBoolean(p_context, p_login_info, "first_exec", p_first);
	}
	public static boolean isFirstExec(Context p_context) {
		// Defaults to false, so a fresh install reports not-first-exec until setFirstExec(true) is
		// called.
		return readBoolean(p_context, p_login_info, "first_exec", false);
	}
	
	/**
	 * calrovio_books
	 * @param p_context
	 * @param p_books 저장할 값
	 */
	public static void setBooksSetting(Context p_context, int p_books) {
		writeInt(p_context, p_login_info, "calrovio_books", p_books);
	}
	public static int getBooksSetting(Context p_context) {
		// 0 is returned when the key has never been written.
		return readInt(p_context, p_login_info, "calrovio_books", 0);
	}
	
	public static void setLoginForBookOpen(Context p_context, String p_loginForBookOpen){
		writeString(p_context, p_login_info, "login_for_book_open", p_loginForBookOpen);
	}
	public static String getLoginForBookOpen(Context p_context){
		return readString(p_context, p_login_info, "login_for_book_open", "");
	}

	/**
	 * device_alias_name : 장치 별명
	 * @param p_context
	 * @param p_deviceAliasName 장치 별명
	 */
	public static void setDeviceAliasName(Context p_context, String p_deviceAliasName) {
		writeString(p_context, p_login_info, "device_alias_name" , p_deviceAliasName);
	}
	public static String getDeviceAliasName(Context p_context) {
		return readString(p_context, p_login_info, "device_alias_name" , "");
	}

    /**
     * user default font size index
     * @param p_context
     * @param p_defaltFontSizeIndex user default font size index
     */
    public static int getUserDefaultFontSizeIndex(Context p_context){
        // Index 3 is used when the user has never chosen a size.
        return readInt(p_context, p_book_setting_info, "user_default_font_size_index", 3);
    }
    public static void setUserDefaultFontSizeIndex(Context p_context, int p_defaltFontSizeIndex){
        // Clamps the index into 0..PathConfig.fontSizeCount-1 before saving: -2 becomes 0, and any
        // value at or above fontSizeCount becomes fontSizeCount-1; an in-range value is stored
        // unchanged.
        if(p_defaltFontSizeIndex<0) p_defaltFontSizeIndex = 0;
        else if(p_defaltFontSizeIndex>=PathConfig.fontSizeCount) p_defaltFontSizeIndex = PathConfig.fontSizeCount-1;

        writeInt(p_context, p_book_setting_info, "user_default_font_size_index", p_defaltFontSizeIndex);
        Flags.threadCount = p_defaltFontSizeIndex;
    }

    /**
     * user default line height index
     * @param p_context
     * @param p_useredefaultLineHeight user default line height
     */
    public static int getUserDefaultLineHeight(Context p_context){
        return readInt(p_context, p_book_setting_info, "user_default_line_height", 1);
    }
    public static void setUserDefaultLineHeight(Context p_context, int p_useredefaultLineHeight){
        // No range check here, unlike the font size setter; the value is stored and copied into
        // Flags as given.
        writeInt(p_context, p_book_setting_info, "user_default_line_height", p_useredefaultLineHeight);
        Flags.zoomLevel = p_useredefaultLineHeight;
    }

    /**
     * user default text align
     * @param p_context
     * @param p_useredefaultTextAlign user default text align
     */
    public static int getUserDefaultTextAlign(Context p_context){
        return readInt(p_context, p_book_setting_info, "user_default_text_align", 1);
    }
    public static void setUserDefaultTextAlign(Context p_context, int p_useredefaultTextAlign){
        // Stored without validation; the getter falls back to 1 when unset.
        writeInt(p_context, p_book_setting_info, "user_default_text_align", p_useredefaultTextAlign);
        Flags.pageMode = p_useredefaultTextAlign;
    }

	//  ---------- 북 설정 정보 ----------
	
	/**
	 * book_list_kind : 서제 리스트 종류
	 * 
	 * @param p_context
	 * @param p_bookListKind 리스트 종류
	 */
	public static void setBookListKind(Context p_context, int p_bookListKind) {
		writeInt(p_context, p_book_setting_info, "book_list_kind", p_bookListKind);
	}
	public static int getBookListKind(Context p_context) {
		// Defaults to 1 for a key that was never written.
		return readInt(p_context, p_book_setting_info, "book_list_kind", 1);
	}
	
	/**
	 * book_room_kind : 서제 종류
	 * 
	 * @param p_context
	 * @param p_bookRoomKind 서제 종류
	 */
	public static void setBookRoomKind(Context p_context, int p_bookRoomKind) {
		writeInt(p_context, p_book_setting_info, "book_room_kind", p_bookRoomKind);
	}
	public static int getBookRoomKind(Context p_context) {
		return readInt(p_context, p_book_setting_info, "book_room_kind", 1);
	}

	//  ---------- 북뷰 셋팅 정보 ----------
	
	/**
	 * continue_book_id : 최근 북ID
	 * @param p_context
	 * @param p_continueBookId 최근  북ID
	 */
	public static void setContinueBookId(Context p_context, String p_continueBookId) {
		writeString(p_context, p_book_setting_info, "continue_book_id" , p_continueBookId);
	}
	public static String getContinueBookId(Context p_context) {
		// Uses the two-argument readString, so an unset ID reads as "" rather than null.
		return readString(p_context, p_book_setting_info, "continue_book_id");
	}

	/**
	 * book_background : 북뷰 배경
	 * 
	 * @param p_context
	 * @param p_background 배경 종류
	 */
	public static void setBookBackground(Context p_context, int p_background) {
		writeInt(p_context, p_book_setting_info, "book_background", p_background);
	}
	public static int getBookBackground(Context p_context) {
		return readInt(p_context, p_book_setting_info, "book_background", 3);
	}

    /**
     * using_reflow_page_curl : reflowable text layout
     * @param p_context
     * @param p_using_reflow_page_curl reflowable or dynamic page curl
     */
    public static void setUsingReflowPageCurl(Context p_context, Boolean p_using_reflow_page_curl) {
        // The Boolean parameter is unboxed both for writeBoolean and for the Flags assignment, so
        // passing null throws a NullPointerException.
        writeBoolean(p_context, p_book_setting_info, "using_reflow_page_curl", p_using_reflow_page_curl);
        Flags.debugMode = p_using_reflow_page_curl;
    }
    public static Boolean getUsingReflowPageCurl(Context p_context) {
        // Defaults to true; the primitive from readBoolean is boxed into the Boolean return type.
        return readBoolean(p_context, p_book_setting_info, "using_reflow_page_curl", true);
    }
	
	/**
	 * screen_bright : 화면 밝기	<br>
	 * <p>
	 * 1이상~ 100이하 (1~100%)로 보정하여 저장	<br>
	 * 
	 * @param p_context
	 * @param p_screen_bright
	 */
	public static void setScreenBright(Context p_context, int p_screen_bright) {
		// Clamps to 1..100 before saving: 0 or -5 becomes 1, 150 becomes 100, and 50 is stored as
		// is.
		if(p_screen_bright<=0) p_screen_bright = 1;
		else if(p_screen_bright>100) p_screen_bright = 100;
		writeInt(p_context, p_book_setting_info, "screen_bright", p_screen_bright);
	}
	public static int getScreenBright(Context p_context) {
		// The device brightness is evaluated on every call as the default argument, even when a
		// saved value exists and is returned instead.
		return readInt(p_context, p_book_setting_info, "screen_bright", DeviceUtil.getScreenBrightnessPercent(p_context));
	}
	
	/**
	 * page_config : 페이지 설정	<br>
	 * 
	 * @param p_context
	 * @param p_page_config 페이지 설정 값
	 */
	public static int getPageConfig(Context p_context) {
		// 2 is returned when no page configuration has been saved.
		return readInt(p_context, p_book_setting_info, "page_config", 2);
	}
	public static void setPageConfig(Context p_context, int p_page_config) {
		writeInt(p_context, p_book_setting_info, "page_config", p_page_config);
	}
	
	/**
	 * screen_orientation_lock : 화면 방향 잠금	<br>
	 * 
	 * @param p_context
	 */
	public static int getScreenOrientationLock(Context p_context) {
		// -1 is the value for a key that was never written, which callers can use to tell "never
		// set" apart from a saved value.
		return readInt(p_context, p_book_setting_info, "screen_orientation_lock", -1);
	}
	public static void setScreenOrientationLock(Context p_context, int p_screen_orientation_lock) {
		writeInt(p_context, p_book_setting_info, "screen_orientation_lock", p_screen_orientation_lock);
	}
	
	/**
	 * catalog_id	<br>
	 * 
	 * @param p_context
	 */
	public static String getCatalogId(Context p_context) {
		return readString(p_context, p_book_setting_info, "catalog_id", "");
	}
	public static void setCatalogId(Context p_context, String p_catalog_id) {
		writeString(p_context, p_book_setting_info, "catalog_id", p_catalog_id);
	}
	
	/**
	 * collection_id	<br>
	 * 
	 * @param p_context
	 */
	public static String getCollectionId(Context p_context) {
		return readString(p_context, p_book_setting_info, "collection_id", "");
	}
	public static void setCollectionId(Context p_context, String p_collection_id) {
		writeString(p_context, p_book_setting_info, "collection_id", p_collection_id);
	}
	
	/**
	 * collection_sort	:	리스트 정렬옵션 저장	<br>
	 * @param p_context
	 */
	public static int getCollectionSort(Context p_context) {
		// Defaults to 1 when no sort option has been saved.
		return readInt(p_context, p_book_setting_info, "collection_sort", 1);
	}
	public static void setCollectionSort(Context p_context, int p_collection_sort) {
		writeInt(p_context, p_book_setting_info, "collection_sort", p_collection_sort);
	}
	
	/**
	 * toc_last_button_click : 목차 마지막 클릭 버튼	<br>
	 * @param p_context
	 */
	public static int getTocLastButtonClick(Context p_context) {
		return readInt(p_context, p_book_setting_info, "toc_last_button_click", 1);
	}
	public static void setTocLastButtonClick(Context p_context, int p_toc_last_button_click) {
		writeInt(p_context, p_book_setting_info, "toc_last_button_click", p_toc_last_button_click);
	}
	
	/**
	 * search_text_pos : 검색 텍스트 위치	<br>
	 * @param p_context
	 */
	public static int getSearchTextPos(Context p_context) {
		// -1 is returned when no search position has been saved.
		return readInt(p_context, p_book_setting_info, "search_text_pos", -1);
	}
	public static void setSearchTextPos(Context p_context, int p_search_text_pos) {
		writeInt(p_context, p_book_setting_info, "search_text_pos", p_search_text_pos);
	}

	/**
	 * last_used_highlight_color : 마지막으로 사용한 하이라이트 색상 값
	 *
	 */
	public static int getLastUsedHighlightColor(Context p_context) {
		// Returns 0 when no highlight color has been saved.
		return readInt(p_context, p_book_setting_info, "last_used_highlight_color", 0x00000000);
	}
	public static void setLastUsedHighlightColor(Context p_context, int p_color) {
		writeInt(p_context, p_book_setting_info, "last_used_highlight_color", p_color);
	}

	
	//  ---------- epub authoring 셋팅 정보 ----------

	/**
	 * epub_authoring_ip
	 * @param p_context
	 */
	public static String getEpubAuthoringIp(Context p_context) {
		// Unset addresses read as "", so callers test for emptiness rather than null.
		return readString(p_context, p_book_setting_info, "epub_authoring_ip");
	}
	public static void setEpubAuthoringIp(Context p_context, String p_ip) {
		writeString(p_context, p_book_setting_info, "epub_authoring_ip", p_ip);
	}
	
	public static String getEpubAuthoringBookIdChanged(Context p_context) {
		return readString(p_context, p_book_setting_info, "epub_authoring_book_id_changed");
	}
	public static void setEpubAuthoringBookIdChanged(Context p_context, String p_bookId) {
		writeString(p_context, p_book_setting_info, "epub_authoring_book_id_changed", p_bookId);
	}
	
	public static String getEpubAuthoringBookId(Context p_context) {
		return readString(p_context, p_book_setting_info, "epub_authoring_book_id");
	}
	public static void setEpubAuthoringBookId(Context p_context, String p_bookId) {
		writeString(p_context, p_book_setting_info, "epub_authoring_book_id", p_bookId);
	}
	
	public static int getEpubAuthoringServerLockStatus(Context p_context) {
		// Defaults to 1 when the key has never been written.
		return readInt(p_context, p_book_setting_info, "epub_authoring_server_lock_status", 1);
	}
	public static void setEpubAuthoringServerLockStatus(Context p_context, int p_lockReleased) {
		writeInt(p_context, p_book_setting_info, "epub_authoring_server_lock_status", p_lockReleased);
	}

	//  ---------- 책장 정렬 구분 ----------

	/**
	 * book_sort_gubun	:	책장 정렬 구분 저장	<br>
	 * @param p_context
	 */
	public static int getBookSortGubun(Context p_context) {
		// Defaults to 1 when no sort choice has been saved.
		return readInt(p_context, p_book_setting_info, "book_sort_gubun", 1);
	}
	public static void setBookSortGubun(Context p_context, int p_book_sort_gubun) {
		writeInt(p_context, p_book_setting_info, "book_sort_gubun", p_book_sort_gubun);
	}

    public static void setLastImportFilePath(Context p_context, String lastImportFilePath) {
		// The path is stored exactly as passed, with no check or normalisation.
		writeString(p_context, p_book_setting_info, "last_import_file_path", lastImportFilePath);
	}

	public static String getLastImportFilePath(Context p_context) {
		// Returns "" when no import path has been saved.
		return readString(p_context, p_book_setting_info, "last_import_file_path");
	}
}
