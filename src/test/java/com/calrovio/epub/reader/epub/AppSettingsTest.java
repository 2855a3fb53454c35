/*
 * Opens the Settings and How to use screens from the shelf drawer and checks them against
 * AppPrefs. Values picked on screen are stored and shown again on reopening, reset writes the
 * defaults, and font size stops at both ends. The help page loads from assets and sends outside
 * links to a VIEW intent, with a localized page for Japanese and both Chinese scripts. Spinner
 * text must stay readable over the pixels really drawn. open taps a drawer item and waits for that
 * activity in front; close presses Back and waits for the shelf.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.calrovio.epub.reader.config.PathConfig;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.start.AppDriver;
import com.calrovio.epub.store.order.BookShelfMain;
import com.calrovio.epub.store.order.ShelfDrawer;
import com.compassmedia.epub.reader.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

/** The drawer's Settings and How to use screens (drawn with Android's own graphics). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppSettingsTest {

	private AppDriver driver;
	private BookShelfMain shelf;
	private Context app;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
		app = driver.app;
		// The shelf returned here is where open taps and where close waits to return.
		shelf = ShelfDrawer.start(driver);
	}

	private <T extends Activity> T open(int menuId, Class<T> screen) throws Exception {
		ShelfDrawer.tap(shelf, menuId);
		// The wait ends once the front activity is of the wanted class, which the cast then relies
		// on.
		ShelfDrawer.waitFor(driver, () -> screen.isInstance(driver.front()));
		return screen.cast(driver.front());
	}

	private static int position(Activity screen, int spinnerId) {
		return ((Spinner) screen.findViewById(spinnerId)).getSelectedItemPosition();
	}

	private static String fontSize(Activity screen) {
		// The label shows the stored index plus one: index 0 shows "1", default index 3 shows "4".
		return ((TextView) screen.findViewById(R.id.font_size_textview)).getText().toString();
	}

	/** Closes the screen with Back and returns to the shelf. */
	private void close(Activity screen) throws Exception {
		screen.onBackPressed();
		ShelfDrawer.waitFor(driver, () -> driver.front() == shelf);
	}

	@Test
	public void aSettingChangedOnTheScreenIsStoredAndShownWhenItReopens() throws Exception {
		Settings settings = open(R.string.home_menu_app_settings, Settings.class);
		// "4" is the default index 3 plus one.
		assertEquals("4", fontSize(settings));
		settings.findViewById(R.id.font_size_btn_up).performClick();
		((Spinner) settings.findViewById(R.id.app_settings_spinner_line_height)).setSelection(3);
		((Spinner) settings.findViewById(R.id.app_settings_spinner_paragraph_align)).setSelection(2);
		((Spinner) settings.findViewById(R.id.app_settings_spinner_page_turn)).setSelection(2);
		((Spinner) settings.findViewById(R.id.app_settings_spinner_background_theme)).setSelection(1);
		// Gives the spinners' selection callbacks time to run and store before the preferences are
		// read.
		driver.settle(300);

		// Each stored value is derived from the position: font index 3+1 = 4, line height position
		// 3+1 = 4, align 2+1 = 3, page turn 2+2 = 4, background 1+1 = 2.
		assertEquals(4, AppPrefs.getUserDefaultFontSizeIndex(app));
		assertEquals(4, AppPrefs.getUserDefaultLineHeight(app));
		assertEquals(3, AppPrefs.getUserDefaultTextAlign(app));
		assertEquals(4, AppPrefs.getPageConfig(app));
		assertEquals(2, AppPrefs.getBookBackground(app));

		close(settings);
		Settings again = open(R.string.home_menu_app_settings, Settings.class);
		assertEquals("5", fontSize(again));
		assertEquals(3, position(again, R.id.app_settings_spinner_line_height));
		assertEquals(2, position(again, R.id.app_settings_spinner_paragraph_align));
		assertEquals(2, position(again, R.id.app_settings_spinner_page_turn));
		assertEquals(1, position(again, R.id.app_settings_spinner_background_theme));
	}

	@Test
	public void resetRestoresTheDefaults() throws Exception {
		AppPrefs.setUserDefaultFontSizeIndex(app, 0);
		AppPrefs.setUserDefaultLineHeight(app, 2);
		AppPrefs.setUserDefaultTextAlign(app, 2);
		AppPrefs.setPageConfig(app, 3);
		AppPrefs.setBookBackground(app, 1);
		Settings settings = open(R.string.home_menu_app_settings, Settings.class);
		// Stored line height 2 shows as position 1, the same offset of one.
		assertEquals(1, position(settings, R.id.app_settings_spinner_line_height));

		settings.findViewById(R.id.app_settings_btn_reading_reset).performClick();
		driver.settle(300);

		// The defaults, traced through the same offsets: line height 1 and align 1 give position
		// 0, page config 2 gives position 0, background 3 gives position 2, and font index 3 gives
		// the label "4".
		assertEquals(3, AppPrefs.getUserDefaultFontSizeIndex(app));
		assertEquals(1, AppPrefs.getUserDefaultLineHeight(app));
		assertEquals(1, AppPrefs.getUserDefaultTextAlign(app));
		assertEquals(2, AppPrefs.getPageConfig(app));
		assertEquals(3, AppPrefs.getBookBackground(app));
		assertEquals("4", fontSize(settings));
		assertEquals(0, position(settings, R.id.app_settings_spinner_line_height));
		assertEquals(0, position(settings, R.id.app_settings_spinner_paragraph_align));
		assertEquals(0, position(settings, R.id.app_settings_spinner_page_turn));
		assertEquals(2, position(settings, R.id.app_settings_spinner_background_theme));
	}

	@Test
	public void fontSizeStopsAtBothEnds() throws Exception {
		AppPrefs.setUserDefaultFontSizeIndex(app, 0);
		Settings settings = open(R.string.home_menu_app_settings, Settings.class);
		// At index 0 the down button leaves the index at 0 and the label at "1".
		settings.findViewById(R.id.font_size_btn_down).performClick();
		assertEquals(0, AppPrefs.getUserDefaultFontSizeIndex(app));
		assertEquals("1", fontSize(settings));

		// Indices run from 0 to fontSizeCount - 1.
		int largest = PathConfig.fontSizeCount - 1;
		AppPrefs.setUserDefaultFontSizeIndex(app, largest);
		settings.findViewById(R.id.font_size_btn_up).performClick();
		assertEquals(largest, AppPrefs.getUserDefaultFontSizeIndex(app));
	}

	@Test
	public void howToUseLoadsItsPageAndOpensLinksOutside() throws Exception {
		AboutPopup about = open(R.string.home_menu_how_to_use, AboutPopup.class);
		ShadowWebView web = shadowOf(about.webView);
		// With this base URL, relative references in the page resolve inside the app's assets/html
		// folder.
		assertEquals("file:///android_asset/html/", web.getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<title>How to use</title>"));

		// Runs the client's page-load callbacks before its link handling is tried.
		web.performSuccessfulPageLoadClientCallbacks();
		// True means the WebView does not load the link itself; the activity started instead is
		// checked next.
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(about.webView, "https://www.example.org/help"));
		Intent link = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://www.example.org/help", link.getDataString());
	}

	@Test
	public void howToUseHasItsPageInJapaneseAndInBothChineseScripts() throws Exception {
		// Each qualifier switches the locale, and readAboutHtml returns the page for it.
		RuntimeEnvironment.setQualifiers("ja");
		assertTrue(FileUtil.readAboutHtml(app).contains("<title>使い方</title>"));
		RuntimeEnvironment.setQualifiers("zh-rCN");
		assertTrue(FileUtil.readAboutHtml(app).contains("<h3>书架</h3>"));
		RuntimeEnvironment.setQualifiers("zh-rTW");
		assertTrue(FileUtil.readAboutHtml(app).contains("<h3>書架</h3>"));
	}

	@Test
	public void optionSpinnersShowTheirWhiteLabelsOnADarkGround() throws Exception {
		Settings settings = open(R.string.home_menu_app_settings, Settings.class);
		View screen = settings.getWindow().getDecorView();
		// Draws the whole window into an ARGB bitmap so the real colours under each spinner can be
		// read.
		Bitmap drawn = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(drawn));
		for (int id : new int[] {R.id.app_settings_spinner_line_height,
				R.id.app_settings_spinner_paragraph_align, R.id.app_settings_spinner_page_turn}) {
			Spinner spinner = (Spinner) settings.findViewById(id);
			int[] at = new int[2];
			spinner.getLocationInWindow(at);
			// A point 3 pixels in from the spinner's left edge at half its height, taken as the
			// closed spinner's ground.
			int closed = drawn.getPixel(at[0] + 3, at[1] + spinner.getHeight() / 2);
			assertReadable(((TextView) spinner.getSelectedView()).getCurrentTextColor(), closed);

			// The popup background is drawn alone into an 8x8 bitmap, and its centre pixel is the
			// ground of the drop-down rows.
			Bitmap popup = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
			Drawable ground = spinner.getPopupBackground();
			ground.setBounds(0, 0, 8, 8);
			ground.draw(new Canvas(popup));
			TextView row = (TextView) spinner.getAdapter().getDropDownView(1, null, spinner);
			assertReadable(row.getCurrentTextColor(), popup.getPixel(4, 4));
		}
	}

	/** Text and ground differ in luminance by at least the 4.5:1 contrast ratio asked of text. */
	private static void assertReadable(int text, int ground) {
		// Worked number: white on black gives (1 + 0.05) / (0 + 0.05) = 21, far above 4.5; the
		// 0.05 keeps the ratio finite when the darker luminance is 0.
		float lighter = Math.max(Color.luminance(text), Color.luminance(ground));
		float darker = Math.min(Color.luminance(text), Color.luminance(ground));
		assertTrue(Integer.toHexString(text) + " on " + Integer.toHexString(ground),
				(lighter + 0.05f) / (darker + 0.05f) >= 4.5f);
	}
}
