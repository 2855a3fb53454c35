/*
 * Deferred load step that first recomputes the viewer's layout metrics. It then dispatches a
 * catalog load for the document on screen, or for the catalog's root URL when no feed has been
 * shown yet.
 */
package com.calrovio.epub.opds.view;

import com.calrovio.epub.catalog.CatalogParams;

class DelayedLoadRunnable implements Runnable {

    final OpdsCatalogViewer viewer;

    DelayedLoadRunnable(OpdsCatalogViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public void run() {
        viewer.dismissLoadingOrRefresh();
        CatalogParams params = new CatalogParams();
        if (viewer.currentNode != null) {
            params.url = viewer.currentNode.url;
        } else {
            params.url = viewer.catalogInfo.catalogUrl;
        }
        viewer.dispatchCatalog(params);
    }
}
