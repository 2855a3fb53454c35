package com.calrovio.epub.reader.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.custom.PageJavaScriptInterface;
import com.calrovio.epub.reader.custom.ReflowJavaScriptInterface;
import com.calrovio.epub.reader.custom.ReflowWebView;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.epub.ReflowBookBase;
import com.calrovio.epub.reader.epub.ReflowBookOnePage;
import com.calrovio.epub.reader.epub.ReflowBookScrollPage;
import com.calrovio.epub.start.AppDriver;
import com.calrovio.epub.testutil.EpubFiles;
import com.calrovio.epub.testutil.ShelfBooks;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Read-aloud (media overlay) and the video layer of the one-page reflowable reader, on
 * an EPUB 3 whose first chapter has two pars over a 100 ms WAV and a video.
 */
@RunWith(RobolectricTestRunner.class)
public class ReflowMediaTest {

	private AppDriver driver;
	private ReflowBookOnePage reader;

	/** Imports the book as the shelf does and opens it in page mode 2; the first chapter's page finishes loading. */
	private void openBook() throws Exception {
		driver = new AppDriver();
		File file = EpubFiles.reflowableMedia(new File(Environment.getExternalStorageDirectory(), "Download/media.epub"), "Media Book");
		String bookId = ShelfBooks.importEpub(driver.app, file);
		driver.start(new Intent(driver.app, ReflowBookOnePage.class).putExtra("intent_book_id", bookId).putExtra("called_from_bookshelf", 1));
		driver.settle(3000);
		reader = (ReflowBookOnePage) driver.front();
		WebView view = reader.currentWebView();
		shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
		driver.settle(500);
	}

	/** The chapter's file URL of a book file. */
	private String bookFile(String name) {
		return bookFile(reader, name);
	}

	private static String bookFile(ReflowBookBase book, String name) {
		return Uri.fromFile(new File(book.bookInfo.opfDir, name)).toString();
	}

	/** Lets the audio clock run, gives the read-aloud thread real time to follow, then runs the main looper. */
	private static void play(int millis) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The element the page marks as being read: the last script the view ran (null for another script). */
	private String marked() {
		return markedIn(reader.currentWebView());
	}

	private static String markedIn(WebView view) {
		String url = shadowOf(view).getLastLoadedUrl();
		if (url == null || !url.contains("getElementById('"))
			return null;
		return url.substring(url.indexOf("getElementById('") + 16, url.indexOf("');if(e)"));
	}

	/** Runs the main looper until the condition holds, for at most ten seconds: the read-aloud thread runs in real time. */
	private static void await(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void readAloudMarksEachParAsItsClipPlaysAndStops() throws Exception {
		openBook();
		// the host's media service knows the 100 ms WAV
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(driver.app, Uri.parse("file://" + reader.bookInfo.opfDir + "/audio.wav")),
				new ShadowMediaPlayer.MediaInfo(100, 0));
		View read = reader.findViewById(R.id.top_menu_smil_play);
		assertEquals(View.VISIBLE, read.getVisibility());

		read.performClick();
		await(() -> "t1".equals(marked()));
		assertTrue(reader.mediaOverlayController.player.isPlaying());
		assertEquals("t1", marked());
		assertEquals("Stop", ((TextView) reader.findViewById(R.id.top_menu_smil_play_text)).getText().toString());

		play(60);
		await(() -> "t2".equals(marked()));
		assertEquals("t2", marked());

		read.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(reader.mediaOverlayController.player.isPlaying());
		assertEquals("", marked());
		assertEquals("Read", ((TextView) reader.findViewById(R.id.top_menu_smil_play_text)).getText().toString());
	}

	@Test
	public void readAloudGoesOnInTheNextChapterAndStopsAfterTheLast() throws Exception {
		openBook();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(driver.app, Uri.parse("file://" + reader.bookInfo.opfDir + "/audio.wav")),
				new ShadowMediaPlayer.MediaInfo(100, 0));
		reader.findViewById(R.id.top_menu_smil_play).performClick();
		await(() -> "t1".equals(marked()));
		play(60);
		await(() -> "t2".equals(marked()));
		assertEquals("t2", marked());

		// past chapter 1's last par, chapter 2 opens; once its page is laid out it is read
		play(60);
		await(() -> reader.bookInfo.spineIndex == 1);
		// the background pagination's page answers, so the pagination that the jump stops goes idle
		WebView pager = reader.pageWebView;
		shadowOf(pager).getWebViewClient().onPageFinished(pager, shadowOf(pager).getLastLoadDataWithBaseURL().baseUrl);
		((PageJavaScriptInterface) shadowOf(pager).getJavascriptInterface("CALROVIO_Android")).ret_img_table_info("", "", "");
		driver.settle(2500);
		ReflowWebView view = reader.currentWebView();
		assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().baseUrl.endsWith("chapter2.xhtml"));
		shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
		script(view).ret_getTotalHeight(String.valueOf(view.htmlUnitWidth));
		await(() -> "t3".equals(marked()));
		assertEquals("t3", marked());

		// the last chapter's last par ends read-aloud
		play(120);
		await(() -> "".equals(marked()));
		assertEquals("", marked());
		assertEquals("Read", ((TextView) reader.findViewById(R.id.top_menu_smil_play_text)).getText().toString());
	}

	/** Imports the book and opens it in the scroll reader (page mode 4); the first chapter's page finishes loading. */
	private ReflowBookScrollPage openScroll(String moreParsOfChapter1) throws Exception {
		driver = new AppDriver();
		AppPrefs.setPageConfig(driver.app, 4);
		File file = EpubFiles.reflowableMedia(new File(Environment.getExternalStorageDirectory(), "Download/scroll.epub"), "Scroll Media",
				moreParsOfChapter1);
		String bookId = ShelfBooks.importEpub(driver.app, file);
		driver.start(new Intent(driver.app, ReflowBookScrollPage.class).putExtra("intent_book_id", bookId).putExtra("called_from_bookshelf", 1));
		driver.settle(3000);
		ReflowBookScrollPage scroll = (ReflowBookScrollPage) driver.front();
		WebView view = scroll.currentWebView();
		shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
		driver.settle(500);
		return scroll;
	}

	private static ReflowJavaScriptInterface script(WebView view) {
		return (ReflowJavaScriptInterface) shadowOf(view).getJavascriptInterface("CALROVIO_Android");
	}

	@Test
	public void scrollReaderShowsReadOnTheBooksFirstOpeningAndReads() throws Exception {
		ReflowBookScrollPage scroll = openScroll("");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(driver.app, Uri.parse("file://" + scroll.bookInfo.opfDir + "/audio.wav")),
				new ShadowMediaPlayer.MediaInfo(100, 0));
		// the SMIL rows are made on this first opening, after onCreate
		View read = scroll.findViewById(R.id.top_menu_smil_play);
		assertEquals(View.VISIBLE, read.getVisibility());

		read.performClick();
		await(() -> "t1".equals(markedIn(scroll.currentWebView())));
		assertEquals("Stop", ((TextView) scroll.findViewById(R.id.top_menu_smil_play_text)).getText().toString());
		assertEquals("t1", markedIn(scroll.currentWebView()));
	}

	@Test
	public void audioLayerPlaysAndPausesItsClip() throws Exception {
		openBook();
		String clip = bookFile("audio.wav");
		// the host's media service takes the clip as a long one
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(driver.app, Uri.parse(clip)), new ShadowMediaPlayer.MediaInfo(5000, 0));
		ReflowWebView view = reader.currentWebView();
		// the page script reports the chapter's audio and its box
		script(view).ret_fixedMediaRects_info("audio," + clip + ",audio/x-wav,0,0,,10,210,150,190;");
		driver.settle(300);
		ReflowMediaLayer layer = (ReflowMediaLayer) view.mediaManager.layers.get(0);
		View play = layer.mediaView.findViewById(R.id.audio_play);

		play.performClick();
		driver.settle(500);
		assertTrue(layer.mediaPlayer.isPlaying());
		assertTrue(play.isSelected());
		play.performClick();
		assertFalse(layer.mediaPlayer.isPlaying());
		assertFalse(play.isSelected());
	}

	@Test
	public void videoLayerOpensTheFullScreenPlayer() throws Exception {
		openBook();
		ReflowWebView view = reader.currentWebView();
		String clip = bookFile("clip.mp4");
		// the page script reports the chapter's video and its box
		script(view).ret_fixedMediaRects_info("video," + clip + ",video/mp4,0,0,,10,210,20,140;");
		driver.settle(300);
		assertEquals(1, view.mediaManager.layers.size());
		ReflowMediaLayer layer = (ReflowMediaLayer) view.mediaManager.layers.get(0);
		assertEquals(View.VISIBLE, layer.mediaView.getVisibility());

		layer.mediaView.findViewById(R.id.video_fullscreen).performClick();
		VideoFullscreen player = (VideoFullscreen) driver.settle(1000);
		Intent asked = player.getIntent();
		assertEquals(clip, asked.getStringExtra("fileRes"));
		assertFalse(asked.getBooleanExtra("smil_mode", true));
	}

	@Test
	public void cfiLinkToTheVideoOpensItFullScreenAtItsOffsetsAndComesBack() throws Exception {
		ReflowBookScrollPage scroll = openScroll("");
		ReflowWebView view = scroll.currentWebView();
		// a tap on the page, whose script reports a link through the package's first spine item to the video, 12 s in, at 25 %, 50 %
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		script(view).ret_anchorOnClick("content.opf#epubcfi(/6/2!/4/8~12@25:50)", "", "10", "20", "30", "40");
		driver.settle(1000);
		// the chapter reloads; its script reports three pages (of 470 px down), finds the path's element on page 2, and reports that page's video
		shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
		script(view).ret_getTotalHeight(String.valueOf(3 * view.htmlUnitHeight));
		driver.settle(500);
		assertTrue(shadowOf(view).getLastLoadedUrl().contains("'/4/8'"));
		script(view).ret_find_highlight_real_position_for_CFI(2, "v1", "VIDEO", "", 10, 490, 210, 610);
		driver.settle(300);
		assertEquals(2, scroll.bookInfo.spinePage);
		String clip = bookFile(scroll, "clip.mp4");
		script(view).ret_fixedMediaRects_info("video," + clip + ",video/mp4,0,0,,10,210,490,610;");

		VideoFullscreen player = (VideoFullscreen) driver.settle(1000);
		Intent asked = player.getIntent();
		assertEquals(clip, asked.getStringExtra("fileRes"));
		assertEquals(12000, asked.getIntExtra("seek_to", 0));
		assertEquals(25, asked.getIntExtra("cfi_spatial_offset_x", -1));
		assertEquals(50, asked.getIntExtra("cfi_spatial_offset_y", -1));

		player.stopAndExit();
		assertEquals(scroll, driver.settle(1000));
		assertEquals(0, scroll.bookInfo.spineIndex);
		assertEquals(2, scroll.bookInfo.spinePage);
	}

	@Test
	public void parOverTheVideoPlaysItFullScreenInTheScrollReaderAndReadingGoesOn() throws Exception {
		// the first chapter's overlay ends with a par over the video, without audio
		ReflowBookScrollPage scroll = openScroll("<par id=\"par-v\"><text src=\"chapter1.xhtml#v1\"/></par>");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(driver.app, Uri.parse("file://" + scroll.bookInfo.opfDir + "/audio.wav")),
				new ShadowMediaPlayer.MediaInfo(100, 0));
		ReflowWebView view = scroll.currentWebView();
		String clip = bookFile(scroll, "clip.mp4");
		// the page script reports the chapter's video
		script(view).ret_fixedMediaRects_info("video," + clip + ",video/mp4,0,0,,10,210,20,140;");
		driver.settle(300);

		scroll.findViewById(R.id.top_menu_smil_play).performClick();
		await(() -> "t1".equals(markedIn(view)));
		play(120);
		await(() -> "v1".equals(markedIn(view)));
		assertEquals("v1", markedIn(view));
		// the page script finds the par's element: the video, on page 1
		script(view).ret_find_highlight_real_position_for_CFI(1, "v1", "VIDEO", "", 10, 20, 210, 140);
		VideoFullscreen player = (VideoFullscreen) driver.settle(1000);
		assertEquals(clip, player.getIntent().getStringExtra("fileRes"));
		assertTrue(player.getIntent().getBooleanExtra("smil_mode", false));

		// the video ends: the player closes and reading goes on past the chapter's last par, into chapter 2
		shadowOf(player.videoView).getOnCompletionListener().onCompletion(null);
		assertEquals(scroll, driver.settle(1000));
		await(() -> scroll.bookInfo.spineIndex == 1);
		assertEquals(1, scroll.bookInfo.spineIndex);
	}
}
