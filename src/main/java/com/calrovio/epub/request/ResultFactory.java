/*
 * Creates result objects; createInstance builds the default factory, DefaultResultFactory, by
 * reflection.
 */
package com.calrovio.epub.request;

public abstract class ResultFactory {

	private static Class defaultClass = DefaultResultFactory.class;

	static ResultFactory createInstance() {
		ResultFactory result = null;
		try {
			result = (ResultFactory) defaultClass.newInstance();
		} catch (Exception e) {
		}
		return result;
	}

	protected abstract ApiRequest createResult()
			throws RequestException, ClassNotFoundException,
			IllegalAccessException, InstantiationException;

}
