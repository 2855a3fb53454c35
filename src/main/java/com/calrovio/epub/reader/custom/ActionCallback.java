/*
 * Single-method callback interface with no arguments and no result.
 */
package com.calrovio.epub.reader.custom;

public interface ActionCallback
{
	public void onAction();
}
