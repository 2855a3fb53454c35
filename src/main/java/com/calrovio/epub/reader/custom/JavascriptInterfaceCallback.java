package com.calrovio.epub.reader.custom;

/**
 * 자바스크립트로부터 전달된 이벤트를 받아들인다.
 * 고정레이아웃 뷰어안의 웹뷰에서 이벤트 처리를 JavaScriptInterface 처리기로서 수행한다.
 */
public interface JavascriptInterfaceCallback {
}
