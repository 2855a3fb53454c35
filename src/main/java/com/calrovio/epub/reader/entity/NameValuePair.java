package com.calrovio.epub.reader.entity;

/**
 * A name and a value loaded for the reflow view, passed from ContentLoadHandler to
 * ReflowWebView.handleNameValue. Its members are those ReflowWebView reads.
 */
public class NameValuePair {

}
