/*
 * Activity that shows the store in a WebView. onCreate sets the layout, stores itself as context,
 * configures the action bar and the WebView, applies the saved screen brightness and posts a form
 * to the store URL. WebView history and cache are wiped during setup and again in onDestroy. Back
 * steps through WebView history before finishing, while the action bar home button finishes at
 * once.
 */
package com.calrovio.epub.store.order;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.config.PathConfig;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.util.DeviceUtil;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.store.cipher.CalrovioReaderCipher;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Android WebView를 띄우기 위한 Activity
 */
public class StoreWebview extends Activity implements View.OnClickListener {
    /**
     * Assigned in setupWebView; every later method that uses it needs setupWebView to have run
     * first.
     */
    private WebView webView = null;
    /**
     * Set to this activity in onCreate before any setup method, since clearWebViewCache and the
     * brightness and language helpers read it.
     */
    protected Context context = null;
    private ActionBar actionBar;

    private void initExtras() {
    }

    private void setupWebView() {
    	actionBar = getActionBar();
    	actionBar.setHomeButtonEnabled(true);
    	actionBar.setDisplayHomeAsUpEnabled(true);
    	actionBar.setDisplayShowTitleEnabled(true);
    	actionBar.setTitle(getResources().getString(R.string.book_list_title));
    	actionBar.setDisplayUseLogoEnabled(true);
    	actionBar.setLogo(new ColorDrawable(this.getResources().getColor(R.color.transparent)));
     
        // The view must be looked up after setContentView and before clearWebViewCache, which
        // dereferences it.
        this.webView = (WebView) findViewById(R.id.store_webview);
        this.clearWebViewCache();

        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing it to another app.
        this.webView.setWebViewClient(new WebViewClient());

        WebSettings settings = this.webView.getSettings();
        
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setLoadWithOverviewMode(true);    // 컨텐츠의 Width보다 WebView의 Width가 작은 경우 WebView의 Width에 맞게 줄임
        settings.setUseWideViewPort(true);        // 컨텐츠의 viewport 설정이 우선시
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);    // zoom controller는 보여주지 않음
        settings.setJavaScriptEnabled(true);
    }

    private void setupChromeClient() {
        
        DeviceUtil.setScreenBrightness(context, AppPrefs.getScreenBright(context));
        this.webView.setWebChromeClient(new StoreWebChromeClient(StoreWebview.this));
    }

    private void exitScreen() {
        finish();
    }

    private void clearWebViewCache() {
        this.webView.clearHistory();
        // true also removes the cache files on disk, not only the in-memory cache.
        this.webView.clearCache(true);
        DeviceUtil.clearDirectory(this.context, null);
    }
    
    private void loadStorePage() {
    	try {
    		// POST 전송, 로그인 아이디는 암호화하여 전송
    		String postParam = "url_gubun=700"+ "&os_type=android";
        	// Body so far: url_gubun=700&os_type=android&lang= followed by the language, as form
        	// fields joined with &.
        	postParam += "&lang=" + DeviceUtil.getSupportedLanguage(context);
    		// 게스트 사용자가 아닌 경우에만 id 전송
    		String loginId = DrmUtil.decrypt(AppPrefs.getLoginId(context));
        	// Any stored id other than the literal "calrovio user" is encrypted and then URL-encoded
        	// so it stays one form field.
        	if (loginId.equals("calrovio user") == false) {
        		postParam += "&id=" + URLEncoder.encode(CalrovioReaderCipher.encrypt(loginId), "UTF-8");
        	}
    		// postUrl loads the store URL with this body using POST; if building the body throws,
    		// the catch blocks end the method and no page is loaded.
    		webView.postUrl(PathConfig.storeUrl("https://www.bookstore.example/"), postParam.getBytes("utf-8"));
    	} catch (UnsupportedEncodingException e) {
    	} catch (Exception e) {}
        
    }

    @Override
    public void onBackPressed() {
        // History is cleared during setup, so back pressed on the first loaded page finishes the
        // activity.
        if (this.webView.canGoBack() == true) {
            this.webView.goBack();
        } else {    
            this.exitScreen();
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_store_webview);
        this.context = this;
        
        this.initExtras();
        this.setupWebView();
        this.setupChromeClient();
        this.loadStorePage();
    }

    @Override
    protected void onDestroy() {
        // Clearing again on destroy removes what was cached during this visit.
        super.onDestroy();
        this.clearWebViewCache();
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;

		switch (item.getItemId()) {

		// The home button finishes directly instead of stepping back through WebView history.
		case android.R.id.home:
			exitScreen();
			// app icon in action bar clicked
			
			break;
		default:
			// Other items go to the superclass, and its return value is passed on.
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
