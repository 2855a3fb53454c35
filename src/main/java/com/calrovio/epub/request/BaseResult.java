/*
 * Common response model. buildPayload sends os_type and lang, and the parse methods read a code
 * and a description from the parsed XML, falling back to the result element and then to a local
 * network error text.
 */
package com.calrovio.epub.request;

import com.compassmedia.epub.reader.app.R;

import java.io.UnsupportedEncodingException;

import org.w3c.dom.Element;

public abstract class BaseResult extends ApiRequest {
	public String language;
	public String osType;
	public String title;
	private String code;
	private String description;
	protected XmlPayload payload;
	private RequestOptions options = null;

	@Override
	public Payload buildPayload() throws UnsupportedEncodingException {
		// The subclass must create payload before this runs. With os_type "x" and lang "y", the
		// params become os_type=x&lang=y.
		this.payload
				.addParam("os_type", this.osType);
		this.payload.addParam(
				"lang", this.language);
		return this.payload;
	}

	@Override
	public void applyPayload(Payload payload) {
	}

	public void parseByTag(Payload payload, String tag) {
		this.options = ((XmlPayload) payload).getOptions();
		Element element = (Element) ((XmlPayload) payload).getDocument()
				.getElementsByTagName(tag).item(0);
		this.code = XmlPayload.getElementText(element, "code");
		this.description = XmlPayload.getElementText(element, "desc");
		// getElementText returns an empty string when an element or child is missing, so an absent
		// code falls back to the generic result element.
		if (this.code.equals("")) {
			this.parseResultTag(payload);
		}
	}

	public void parseByFields(Payload payload, String tag, String codeField,
			String descField) {
		this.options = ((XmlPayload) payload).getOptions();
		Element element = (Element) ((XmlPayload) payload).getDocument()
				.getElementsByTagName(tag).item(0);
		this.code = XmlPayload.getElementText(element, codeField);
		this.description = XmlPayload.getElementText(element, descField);
		if (this.code.equals("")) {
			this.parseResultTag(payload);
		}
	}

	public void setResult(String code, String desc) {
		this.code = code;
		this.description = desc;
	}

	public String getCode() {
		return code;
	}

	public void parseResultTag(Payload payload) {
		Element element = (Element) ((XmlPayload) payload).getDocument()
				.getElementsByTagName("result").item(0);
		this.code = XmlPayload.getElementText(element, "code");
		this.description = XmlPayload.getElementText(element, "desc");
		// Reached when neither the named tag nor the result element carried a code, and marked by
		// the fixed code "N" plus the "(001)" suffix. XML built by HttpRequestTask.deliverError is
		// caught earlier, giving code N and the error code as the description.
		if (this.code.equals("")) {
			this.code = "N";
			this.description = ((XmlPayload) payload).getContext().getString(
					R.string.network_error_receive)
					+ "(001)";
		}
	}

	public String getDescription() {
		return description;
	}

	public RequestOptions getOptions() {
		return options;
	}
}
