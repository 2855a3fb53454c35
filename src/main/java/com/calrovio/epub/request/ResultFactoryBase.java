/*
 * Holds the reply data a factory needs. HttpRequestTask calls all five package-private setters
 * before createResult, which subclasses implement from these fields.
 */
package com.calrovio.epub.request;

import android.content.Context;

public abstract class ResultFactoryBase extends ResultFactory {
	protected String url;
	protected String className;
	protected String xml;
	protected RequestOptions options;
	protected Context context;

	void setContext(Context context) {
		this.context = context;
	}

	void setOptions(RequestOptions options) {
		this.options = options;
	}

	void setXml(String xml) {
		this.xml = xml;
	}

	void setUrl(String url) {
		this.url = url;
	}

	void setClassName(String className) {
		this.className = className;
	}
}
