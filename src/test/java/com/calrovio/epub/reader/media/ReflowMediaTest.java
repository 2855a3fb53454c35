package com.calrovio.epub.reader.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.custom.PageWebView$PageJavaScriptInterface;
import com.calrovio.epub.reader.custom.ReflowWebView;
import com.calrovio.epub.reader.custom.ReflowWebView$ReflowJavaScriptInterface;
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
 * Read-aloud (media overlay) and the video layer of the one-page reflowable reader (issue 15), on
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
		return Uri.fromFile(new File(reader.bookInfo.opfDir, name)).toString();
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
		((PageWebView$PageJavaScriptInterface) shadowOf(pager).getJavascriptInterface("CALROVIO_Android")).ret_img_table_info("", "", "");
		driver.settle(2500);
		ReflowWebView view = reader.currentWebView();
		assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().baseUrl.endsWith("chapter2.xhtml"));
		shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
		((ReflowWebView$ReflowJavaScriptInterface) shadowOf(view).getJavascriptInterface("CALROVIO_Android"))
				.ret_getTotalHeight(String.valueOf(view.htmlUnitWidth));
		await(() -> "t3".equals(marked()));
		assertEquals("t3", marked());

		// the last chapter's last par ends read-aloud
		play(120);
		await(() -> "".equals(marked()));
		assertEquals("", marked());
		assertEquals("Read", ((TextView) reader.findViewById(R.id.top_menu_smil_play_text)).getText().toString());
	}

	@Test
	public void scrollReaderShowsReadOnTheBooksFirstOpeningAndReads() throws Exception {
		driver = new AppDriver();
		File file = EpubFiles.reflowableMedia(new File(Environment.getExternalStorageDirectory(), "Download/scroll.epub"), "Scroll Media");
		String bookId = ShelfBooks.importEpub(driver.app, file);
		driver.start(new Intent(driver.app, ReflowBookScrollPage.class).putExtra("intent_book_id", bookId).putExtra("called_from_bookshelf", 1));
		driver.settle(3000);
		ReflowBookScrollPage scroll = (ReflowBookScrollPage) driver.front();
		WebView view = scroll.currentWebView();
		shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
		driver.settle(500);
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
		((ReflowWebView$ReflowJavaScriptInterface) shadowOf(view).getJavascriptInterface("CALROVIO_Android"))
				.ret_fixedMediaRects_info("audio," + clip + ",audio/x-wav,0,0,,10,210,150,190;");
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
		((ReflowWebView$ReflowJavaScriptInterface) shadowOf(view).getJavascriptInterface("CALROVIO_Android"))
				.ret_fixedMediaRects_info("video," + clip + ",video/mp4,0,0,,10,210,20,140;");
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
}
