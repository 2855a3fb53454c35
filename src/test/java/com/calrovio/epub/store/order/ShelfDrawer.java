package com.calrovio.epub.store.order;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import com.calrovio.epub.reader.app.AppMainLauncher;
import com.calrovio.epub.reader.custom.LoadingDialog;
import com.calrovio.epub.reader.entity.IconInfo;
import com.calrovio.epub.start.AppDriver;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/** The shelf as the user reaches it: started from the launcher icon, its drawer opened with the menu key. */
public final class ShelfDrawer {

	private ShelfDrawer() {
	}

	/** Starts the app from its launcher icon and returns the shelf once it is in front. */
	public static BookShelfMain start(AppDriver driver) throws Exception {
		driver.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(driver.app, AppMainLauncher.class));
		waitFor(driver, () -> driver.front() instanceof BookShelfMain && driver.visibleTexts().contains("My books"));
		return (BookShelfMain) driver.front();
	}

	/** Opens the drawer with the menu key (which rebuilds its items) unless it is open, and returns its list. */
	public static ListView open(BookShelfMain shelf) {
		if (!shelf.drawerLayout.isDrawerOpen(shelf.homeMenuList)) {
			shelf.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		}
		return shelf.homeMenuList;
	}

	/**
	 * Taps the drawer's item labelled by menuId (an R.string id); its action has run on return (an
	 * activity it starts is still to be followed with driver.settle).
	 */
	public static void tap(BookShelfMain shelf, int menuId) {
		ListView menu = open(shelf);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (((IconInfo) menu.getAdapter().getItem(i)).menuId == menuId) {
				menu.performItemClick(null, i, i);
				// the item's action runs 250 ms after the tap, once the drawer has closed
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
				return;
			}
		}
		throw new AssertionError("no drawer item " + shelf.getString(menuId));
	}

	/** True while the app's loading overlay (shown during store requests) is up. */
	public static boolean loading() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof LoadingDialog && dialog.isShowing();
	}

	/** Lets the app run until the condition holds (at most 30 s). */
	public static void waitFor(AppDriver driver, BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
			driver.settle(200);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out; in front: " + driver.front().getClass().getSimpleName() + " " + driver.visibleTexts());
		}
	}
}
