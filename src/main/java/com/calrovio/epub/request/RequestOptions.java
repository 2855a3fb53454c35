/*
 * Empty type for options carried from HttpRequestTask through the factory and XmlPayload to
 * BaseResult.getOptions.
 */
package com.calrovio.epub.request;

public interface RequestOptions {

}
