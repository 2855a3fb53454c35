/*
 * Serves both directions. As an outgoing payload it collects URL-encoded form params, returned by
 * getBody and toString. As a response it parses an XML string into a DOM that BaseResult walks
 * with the static text helpers, and it passes the given context and options on to the result.
 */
package com.calrovio.epub.request;

import android.content.Context;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class XmlPayload implements Payload {
	/**
	 * Starts empty, so toString gives "" and a GET carries no query until addParam runs.
	 */
	private String params = "";
	private String resultClassName;
	private Document document = null;
	private Context context;
	private RequestOptions options;

	public XmlPayload() {
	}

	public XmlPayload(String url, String classname, Context ctx, String xml,
			RequestOptions options) {
		this.resultClassName = classname;
		this.context = ctx;
		this.options = options;
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			// keep external entities of the response from being resolved
			try {
				dbFactory.setFeature(
						"http://xml.org/sax/features/external-general-entities",
						false);
				dbFactory.setFeature(
						"http://xml.org/sax/features/external-parameter-entities",
						false);
			} catch (Exception ignore) {
			}
			DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();
			InputSource source = new InputSource(new StringReader(xml));
			// Any parse error is swallowed and document stays null, after which callers of
			// getDocument such as BaseResult fail on their first lookup.
			this.document = docBuilder.parse(source);
			this.document.getDocumentElement().normalize();
		} catch (Exception error) {
		}
	}

	public static String getElementText(Element element, String name) {
		String value = "";
		try {
			// Takes the first descendant with that name and the value of its first child. A code
			// element holding N gives "N", an empty or missing element gives "", and a first child
			// that is itself an element gives null.
			value = element.getElementsByTagName(name).item(0).getChildNodes()
					.item(0).getNodeValue();
		} catch (Exception e) {
		}
		return value;
	}

	public static String getElementTextAt(Element element, String name, int index) {
		String value = "";
		try {
			// Same lookup at the given index among the matches; an index past the end gives "".
			value = element.getElementsByTagName(name).item(index).getChildNodes()
					.item(0).getNodeValue();
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * The class name is the request's simple name, so "X" resolves to
	 * com.calrovio.epub.store.data.X.
	 */
	@Override
	public String getResultClassName() {
		return "com.calrovio.epub.store.data." + resultClassName;
	}

	public void addParam(String name, String value)
			throws UnsupportedEncodingException {
		if (name == null || name.length() == 0) {
			return;
		}
		// A null value is sent as an empty field, so addParam("lang", null) adds lang= instead of
		// skipping it.
		if (value == null || value.length() == 0) {
			value = "";
		}
		// Form-encoding turns spaces into + and "&" into %26, so values cannot break the param
		// list.
		name = URLEncoder.encode(name, "UTF-8");
		value = URLEncoder.encode(value, "UTF-8");
		if (this.params.length() > 0) {
			params += "&";
		}
		params += name + "=" + value;
	}

	@Override
	public byte[] getBody() {
		byte[] data = null;
		try {
			// Always UTF-8 bytes, whatever charset HttpRequestTask puts in its header.
			data = params.getBytes("UTF-8");
		} catch (UnsupportedEncodingException ignore) {
		}
		return data;
	}

	public Document getDocument() {
		return document;
	}

	public Context getContext() {
		return context;
	}

	public RequestOptions getOptions() {
		return options;
	}

	@Override
	public String toString() {
		return this.params;
	}
}
