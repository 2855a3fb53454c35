/*
 * Receives the outcome of a catalog request: the parsed Atom document with the params that asked
 * for it, errors, status and message text, and lifecycle signals that CatalogLoader maps from the
 * request's own events.
 */
package com.calrovio.epub.catalog;

import com.calrovio.epub.request.RequestException;
import com.calrovio.atom.AtomDocument;

/** Title : CatalogCallback
 * Description : call back for result CatalogPhase
 * */
public interface CatalogCallback {
	
	public void onRequestFinished();

	public void onResult(AtomDocument reader, CatalogParams options);

	public void onError(RequestException e);

	public void onStatus(String message);

	public void onMessage(String message);

	public void onRetry();

	public void onNotice(String message);

	public void onPause2();

	public void onComplete();

	public void onCancel();

	
}
