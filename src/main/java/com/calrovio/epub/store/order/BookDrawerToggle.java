package com.calrovio.epub.store.order;

import android.app.Activity;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;

class BookDrawerToggle extends ActionBarDrawerToggle {
	final BookShelfMain owner;

	BookDrawerToggle(final BookShelfMain owner, final Activity activity, final DrawerLayout layout,
			final int drawerImageRes, final int openDrawerContentDescRes,
			final int closeDrawerContentDescRes) {
		super(activity, layout, drawerImageRes, openDrawerContentDescRes,
				closeDrawerContentDescRes);
		this.owner = owner;
	}

	@Override
	public void onDrawerStateChanged(final int newState) {
		// 1: the drawer started being dragged
		if (newState == 1) {
			// Clears loading or refresh UI and rebinds the menu, so the drawer shows current
			// entries as it slides in.
			owner.dismissLoadingOrRefresh();
			owner.homeMenuAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The same refresh runs from the home button only when drawerLayout.isDrawerOpen(homeMenuList) is
		// false. The item is still passed to the toggle below.
		if (!owner.drawerLayout.isDrawerOpen(owner.homeMenuList)) {
			owner.dismissLoadingOrRefresh();
			owner.homeMenuAdapter.notifyDataSetChanged();
		}
		return super.onOptionsItemSelected(item);
	}
}
