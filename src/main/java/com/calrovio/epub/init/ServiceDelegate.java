/*
 * Contract for the four calls that ServiceProxy forwards when a delegate is set.
 */
package com.calrovio.epub.init;

public interface ServiceDelegate {
	int verify(String xml, String signature);

	void initialize();

	byte[] encrypt(byte[] data);

	void release();
}
