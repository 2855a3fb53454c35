package com.calrovio.epub.reader.database;

/**
 *  <pre>
 *  각종 Preference 정보 처리 상위클래스
 *  </pre>
 */
public class PrefsBase {

}
