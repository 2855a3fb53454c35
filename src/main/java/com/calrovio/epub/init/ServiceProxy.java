/*
 * Static front for one ServiceDelegate: each call goes to the delegate when it is set. With no
 * delegate, verify returns 1, encrypt returns null, and initialize and release do nothing.
 */
package com.calrovio.epub.init;

public class ServiceProxy {
	private static ServiceDelegate delegate = null;
	public static int verify(String xml, String signature) {
		return delegate == null ? 1 : delegate.verify(xml, signature);
	}
	public static void initialize() {
		 if(delegate != null) 
			 delegate.initialize();
	}
	public static byte[] encrypt(byte[] data) {
		return delegate == null ? null : delegate.encrypt(data);
	}
	public static void release() {
		 if(delegate != null)
			 delegate.release();
	}
}
