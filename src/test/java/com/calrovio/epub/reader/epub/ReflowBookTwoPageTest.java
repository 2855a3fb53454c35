package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import com.calrovio.epub.reader.custom.ReflowWebView;
import com.calrovio.epub.start.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The two-page reflowable reader (page mode 3), opened from the shelf. */
@RunWith(RobolectricTestRunner.class)
public class ReflowBookTwoPageTest {

	private static void press(AppDriver driver, ReflowBookTwoPage reader, int keyCode) throws Exception {
		reader.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		driver.settle(3000);
	}

	@Test
	public void showsTwoPagesAndTurnsByTwo() throws Exception {
		AppDriver driver = new AppDriver();
		ReflowBookTwoPage reader = (ReflowBookTwoPage) ReflowBooks.openFromShelf(driver, 3);
		ReflowWebView left = reader.cleanupWebViews();
		ReflowWebView right = reader.rightWebView();
		assertTrue(ReflowBooks.loadedText(left).contains(ReflowBooks.CHAPTERS[0]));
		// chapter 1 has 4 pages; the right page shows the page after the left one
		ReflowBooks.finishChapter(left, 4);
		ReflowBooks.finishChapter(right, 4);
		assertEquals(1, left.getSpinePage());
		assertEquals(2, right.getSpinePage());
		assertEquals(View.VISIBLE, right.getVisibility());

		// volume down turns the spread: pages 3 and 4, then chapter 2 from its first spread
		press(driver, reader, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(3, left.getSpinePage());
		assertEquals(4, right.getSpinePage());
		press(driver, reader, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertTrue(ReflowBooks.loadedUrl(left).endsWith("/chapter2.xhtml"));
		ReflowBooks.finishChapter(left, 2);
		ReflowBooks.finishChapter(right, 2);
		assertEquals(1, reader.bookInfo.spineIndex);
		assertEquals(1, left.getSpinePage());
		assertEquals(2, right.getSpinePage());

		// volume up goes back to chapter 1's last spread: its last page is even, so 3 and 4
		press(driver, reader, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(ReflowBooks.loadedUrl(left).endsWith("/chapter1.xhtml"));
		ReflowBooks.finishChapter(left, 4);
		ReflowBooks.finishChapter(right, 4);
		assertEquals(0, reader.bookInfo.spineIndex);
		assertEquals(3, left.getSpinePage());
		assertEquals(4, right.getSpinePage());
	}

	@Test
	public void bookmarkAddedFromTheMenuIsListedAndRemoved() throws Exception {
		AppDriver driver = new AppDriver();
		ReflowBooks.addListAndRemoveBookmark(driver, ReflowBooks.openFromShelf(driver, 3));
	}
}
