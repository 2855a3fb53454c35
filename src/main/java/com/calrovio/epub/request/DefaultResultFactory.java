/*
 * Default factory: it parses the stored XML into an XmlPayload and lets ApiRequest.fromPayload
 * instantiate and fill the named result class.
 */
package com.calrovio.epub.request;

public class DefaultResultFactory extends ResultFactoryBase {

	@Override
	protected ApiRequest createResult() throws ClassNotFoundException,
			IllegalAccessException, InstantiationException {
		return ApiRequest.fromPayload(new XmlPayload(url, className, context,
				xml, options));
	}
}
