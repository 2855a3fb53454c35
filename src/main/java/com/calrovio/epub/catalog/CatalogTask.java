/*
 * Acts as the result factory that CatalogLoader names for catalog requests: it parses the
 * downloaded XML through CatalogSource and wraps that payload as an ApiRequest.
 */
package com.calrovio.epub.catalog;

import com.calrovio.epub.request.ApiRequest;
import com.calrovio.epub.request.RequestException;
import com.calrovio.epub.request.ResultFactoryBase;

/** Title : CatalogTask
 * Description : request for load catalog. return catalog data
 * */
public class CatalogTask extends ResultFactoryBase {
	
	@Override
	protected ApiRequest createResult() throws 	RequestException, ClassNotFoundException, IllegalAccessException, InstantiationException {
		
		// url, context, xml and options are fields inherited from ResultFactoryBase.
		return ApiRequest.fromPayload(new CatalogSource(url, context, xml, options));
	}

}
