/*
 * Keeps the viewer's navigationHistory and currentNode in step with the fragment back stack after
 * each change. An empty stack navigates to pendingNode through the START link when
 * returningToStart is set, and closes the viewer otherwise.
 */
package com.calrovio.epub.opds.view;

import android.app.FragmentManager;

import com.calrovio.atom.AtomDocument;
import com.calrovio.opds.AtomLinkRel;

class ViewerBackStackListener implements FragmentManager.OnBackStackChangedListener {
	
	final OpdsCatalogViewer viewer;
	
	ViewerBackStackListener(OpdsCatalogViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public void onBackStackChanged() {
		int fragmentCount = viewer.fragmentManager.getBackStackEntryCount();
		int historyCount = viewer.navigationHistory.size();

		if (fragmentCount <= 0) {
			if (historyCount > 0) {
				viewer.navigationHistory.clear();
				viewer.currentNode = null;
			}

			if (viewer.returningToStart
					&& viewer.pendingNode != null) {
				viewer.navigateNode(viewer.pendingNode, AtomLinkRel.START);
				viewer.returningToStart = false;
				viewer.currentNode = viewer.pendingNode;
				viewer.pendingNode = null;
				viewer.updateTitle();
				viewer.updateStartLink();
			} else {
				viewer.closeViewer();
			}
		} else if (fragmentCount < historyCount) {
			// Example: with 2 fragments and 3 history entries, index 2 is removed and index 1
			// becomes current. historyCount exceeds fragmentCount, which is at least 1, so index
			// historyCount - 2 is valid; only one entry goes per callback.
			viewer.navigationHistory.remove(historyCount - 1);
			viewer.currentNode = (AtomDocument) viewer.navigationHistory
					.get(historyCount - 2);
			viewer.updateTitle();
			viewer.updateStartLink();
		}
	}
}
