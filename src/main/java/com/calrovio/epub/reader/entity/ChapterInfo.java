package com.calrovio.epub.reader.entity;

/**
 * A chapter ready to be shown, passed from ChapterReadyHandler to ReflowWebView.showChapter. Its
 * members are those ReflowWebView reads.
 */
public class ChapterInfo {

}
