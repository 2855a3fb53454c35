/*
 * Shows a bundled HTML page in a WebView, under an action bar whose custom view shows a formatted
 * version string. onCreate sets the layout, configures the action bar and the WebView, applies the
 * stored screen brightness and then loads the page. The WebView is looked up in setUpActionBar, so
 * that call has to come before loadContent. Both the back key and the home button finish with a
 * slide-out animation, and onDestroy clears the WebView's history and cache and passes null
 * brightness to DeviceUtil.
 */
package com.calrovio.epub.reader.epub;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.config.HtmlCache;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.main.WebviewPopupMain;
import com.calrovio.epub.reader.util.DeviceUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

public class AboutPopup extends Activity {

	static {
		// Runs when the class is first initialized, so the library is loaded before the native
		// method declared at the end can be called.
		System.loadLibrary("gitdenepubdrm");
	}

	protected Context context;
	WebviewPopupMain webView = null;
	
	private ActionBar actionBar;
	private LinearLayout actionBarView;
	private TextView versionNameText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.epub_about_popup);
		context = this;

		setUpActionBar();
		applyPreferences();

		// Has to follow setUpActionBar, because loadContent uses the webView field assigned there.
		loadContent("/android_asset/html", "about_ko.html");
	}

	@Override
	public void onBackPressed() {
		finish();
		// The enter animation is 0 and slide_out_right runs as the exit animation; the same pair
		// is used for the home button.
		overridePendingTransition(0, R.anim.slide_out_right);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		webView.clearHistory();
		webView.clearCache(true);
		// Passes null where applyPreferences passed the stored brightness; DeviceUtil decides what
		// null means.
		DeviceUtil.setScreenBrightness(context, null);
	}

	private void setUpActionBar() {
		actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(getResources().getString(R.string.home_menu_how_to_use));
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setLogo(new ColorDrawable(getResources().getColor(R.color.transparent)));
		actionBar.setDisplayShowCustomEnabled(true);

		actionBarView = (LinearLayout) getLayoutInflater().inflate(R.layout.action_bar_showing_version_name, null);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		actionBar.setCustomView(actionBarView, lp);
		
		versionNameText = (TextView) findViewById(R.id.app_version_name_text);
		Resources res = getResources();
		String versionFormat = res.getString(R.string.app_version_format); 
		String versionName = res.getString(R.string.app_version_name);
		String version = String.format(versionFormat, versionName);
		versionNameText.setText(version);

		// This is the only place webView is assigned; loadContent and onDestroy both depend on it.
		webView = (WebviewPopupMain) this.findViewById(R.id.webview_popup);
		webView.setWebViewClient(new AboutWebViewClient(this));
		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setOnLongClickListener(new AboutPopupLongClickListener(this));

		final WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginState(android.webkit.WebSettings.PluginState.ON);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);	
	}

	private void loadContent(String base, String path) {
		ReaderUtil.fileUriWithSuffix(base, path);
		EntityBookInfo entity = new EntityBookInfo();
		// Builds the page markup from the asset base and file name, using a fresh, empty
		// EntityBookInfo.
		String data = HtmlCache.loadHeadHtml(context, base, path, entity, 2);

		// Relative links in the page resolve against the asset html folder, which is the same
		// place the page itself was read from.
		webView.loadDataWithBaseURL("file:///android_asset/html/", data, "text/html", "utf-8", null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			overridePendingTransition(0, R.anim.slide_out_right);
			handled = true;
			break;
		default:
			// Any item other than home goes to the default handling, and its answer is returned
			// unchanged.
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	private void applyPreferences() {
		DeviceUtil.setScreenBrightness(context, AppPrefs.getScreenBright(context));
	}
	
	public native int jniGetAboutPopupJavaScriptSource(Object javaScriptString);
}
