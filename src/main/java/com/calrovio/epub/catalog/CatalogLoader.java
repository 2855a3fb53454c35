/*
 * Starts an HTTP request for an OPDS catalog and relays its outcome to a CatalogCallback.
 * fetchCatalog wraps the params' URL in an OpdsEntryState and hands it to HttpRequestTask, with
 * CatalogTask as the factory that builds the result. The ListenerHandler made in the constructor
 * routes the request's events back to this class, and its overrides forward each event to the
 * callback. A static flag shared by all loaders can block new requests, and every constructor
 * clears it.
 */
package com.calrovio.epub.catalog;

import android.content.Context;

import com.calrovio.epub.opds.entry.OpdsEntryState;
import com.calrovio.epub.request.ApiRequest;
import com.calrovio.epub.request.HttpRequestTask;
import com.calrovio.epub.request.ListenerHandler;
import com.calrovio.epub.request.RequestException;
import com.calrovio.epub.request.RequestOptions;
import com.calrovio.epub.request.ResultCallback;
import com.calrovio.epub.store.StoreParams;
import com.calrovio.atom.AtomDocument;

/**
 * Load an OPDS Atom-formatted catalog of books from the server.
 */
public final class CatalogLoader implements ResultCallback
{
	// when set, no request is started
	protected static boolean enabled = false;

	private Context    context    = null;
	private CatalogCallback callback  = null;
	private ListenerHandler dispatcher = null;
	
    /**
	 * Constructor
	 * @param context
	 * @param callback
	 */
	public CatalogLoader(Context context, CatalogCallback callback) {
		
		this.context    = context;
		this.callback   = callback;
		this.dispatcher = new ListenerHandler(this);

		enabled = false;
	}
	
	/**
	 * Initiate data retrieval from server
	 */
	private void fetch(OpdsEntryState catalog, RequestOptions options) {

		execute(catalog, options, "get");
	}
	
	/**
	 * Execute catalog loading task
	 * @param method
	 */
	private void execute(OpdsEntryState catalog, RequestOptions options, String method) {
		
		// The flag is static, so once set it blocks requests from every loader until a new loader
		// is constructed, and a blocked call reports nothing to the callback.
		if (enabled) { return; }
		
		if (options == null) {
			options = new StoreParams(); // provided the calling code doesn't set any values
		}
		
		HttpRequestTask.start2(context, CatalogTask.class, dispatcher, catalog.getTitle(), catalog, "UTF-8", method, options);
    }
	
	@Override
	public void onStart() {
		
		// Event names do not match one to one: onStart is passed on as onRequestFinished, and
		// below onCancel becomes onRetry, onTimeout becomes onPause2 and onNoData becomes
		// onCancel.
		callback.onRequestFinished();
	}

	/**
	 * Fetch the requested catalog XML document
	 * @param params
	 */
	public void fetchCatalog(CatalogParams params) {
		
		OpdsEntryState catalog = new OpdsEntryState(params.url);
		
		fetch(catalog, params);
	}

	@Override
	public void onResult(ApiRequest request) {

		// The casts hold for requests made by fetchCatalog: CatalogSource names OpdsEntryState as
		// the result class, and the options are the CatalogParams passed in.
		OpdsEntryState result = (OpdsEntryState) request;
		AtomDocument reader = result.getResult();
		CatalogParams options = (CatalogParams) result.getCatalog();
		
		callback.onResult(reader, options);
	}

	@Override
	public void onError(RequestException e) {
		
		callback.onError(e);
	}
	
	@Override
	public void onStartMessage(String message) {
		
		callback.onStatus(message);
	}
	
	@Override
	public void onFinish() {
		
		callback.onComplete();
	}
	
	@Override
	public void onFinishMessage(String message) {
		
		callback.onMessage(message);
	}
	
	@Override
	public void onCancel() {
		
		callback.onRetry();
	}
	
	@Override
	public void onCancelMessage(String message) {
		
		callback.onNotice(message);
	}
	
	@Override
	public void onTimeout() {
		
		callback.onPause2();
	}
	
	@Override
	public void onNoData() {
		
		callback.onCancel();
	}
}
