/*
 * Shows and edits the reader's default reading preferences. onCreate inflates the layout,
 * initViews looks up the views and attaches this activity as their click, selection and switch
 * listener, and populateSettings loads stored values from AppPrefs and attaches four option
 * spinners. Every user change is written to AppPrefs as soon as it happens; there is no save step.
 * Each spinner's list order fixes its positions, and the select methods and onItemSelected convert
 * between those positions and the stored codes: code minus one for line height, alignment and
 * theme, code minus two for page turn.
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
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.adapter.OptionAdapter;
import com.calrovio.epub.reader.config.PathConfig;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.entity.SpinnerItem;
import com.calrovio.epub.reader.util.DeviceUtil;

import java.util.ArrayList;

public class Settings extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * 컨텍스트 참조
	 */
	Context m_context;

	/**
	 * Built with this activity and attached to settingsLayout's ViewTreeObserver at the end of
	 * onCreate, so it runs before a draw, after every view and adapter has been set up.
	 */
	private ViewTreeObserver.OnPreDrawListener preDrawListener = new SettingsPreDrawListener(this);
	
	/**
	 * 액션바
	 */
	private ActionBar mActionBar;
	/**
	 * Custom action bar content inflated from a layout that holds the version label; initViews
	 * finds appVersionNameText only after this view is placed in the action bar.
	 */
	private LinearLayout mActionBarView;
	
	/**
	 * 버전 명칭
	 */
	private TextView appVersionNameText;
	
	/**
	 * 전체배경 레이아웃
	 */
	LinearLayout settingsLayout;
	
	/**
	 * reflow 넘김 방식
	 */
	private LinearLayout reflowPageCurlLayout;
	/**
	 * The row holding this switch is hidden in initViews, but the switch still gets its checked
	 * state from AppPrefs and still saves every change.
	 */
	private Switch reflowPageCurlSwitch;
	
	/**
	 * 초기화 버튼
	 */
	private TextView resetBtn;
	
	/**
	 * 글자 크기 버튼
	 */
	private ImageView fontSizeBtnDown;
	private TextView fontSizeText;
	private ImageView fontSizeBtnUp;
	
	/**
	 * 줄 간격 스피너
	 */
	private Spinner lineHeightSpinner;
	private OptionAdapter lineHeightAdapter;
	/**
	 * Raw list of SpinnerItem objects rebuilt by loadLineHeightItems; its order defines the
	 * spinner positions used by selectLineHeight and onItemSelected.
	 */
	private ArrayList lineHeightItems;
	
	/**
	 * 단락 정렬 스피너
	 */
	private Spinner paragraphAlignSpinner;
	private OptionAdapter paragraphAlignAdapter;
	private ArrayList paragraphAlignItems;
	
	/**
	 * 보기 유형 스피너
	 */
	private Spinner pageTurnSpinner;
	private OptionAdapter pageTurnAdapter;
	private ArrayList pageTurnItems;
	
	/**
	 * Same pattern as the three spinners above: items from loadBackgroundThemeItems,
	 * position-to-code mapping in selectBackgroundTheme and onItemSelected.
	 */
	private Spinner backgroundThemeSpinner;
	private OptionAdapter backgroundThemeAdapter;
	private ArrayList backgroundThemeItems;
	
	/**
	 * onCreate -> initViews -> populateSettings
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.epub_settings);
		
		// 컨텍스트 참조 설정
		m_context = this;
		
		// view 초기화 -> setting 처리
		initViews();
		// initViews must run first because populateSettings dereferences the switch, text view and
		// spinner fields it assigns.
		populateSettings();
		
		// Registered last so the listener only ever sees views whose adapters and values are
		// already set.
		settingsLayout.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
	}
	
	private void initViews() {
		
		mActionBar = getActionBar();
		
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setTitle(getResources().getString(R.string.app_settings_title));
		
		mActionBar.setDisplayUseLogoEnabled(true);
		// A transparent drawable fills the logo slot that setDisplayUseLogoEnabled turns on, so no
		// icon is visible.
		mActionBar.setLogo(new ColorDrawable(getResources().getColor(R.color.transparent)));
		mActionBar.setDisplayShowCustomEnabled(true);
		
		mActionBarView = (LinearLayout) getLayoutInflater().inflate(R.layout.action_bar_showing_version_name, null);
		// WRAP_CONTENT with RIGHT and CENTER_VERTICAL gravity pins the version label to the right
		// end of the action bar.
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT|Gravity.CENTER_VERTICAL);
		mActionBar.setCustomView(mActionBarView, params);
		
		appVersionNameText = (TextView) findViewById(R.id.app_version_name_text);
		
		Resources resources = getResources();
		String appVersionName = resources.getString(R.string.app_version_name);
		String viewTitleFormat = resources.getString(R.string.app_version_format);
		// The format string gets the version name as its only argument.
		String viewTitleName = String.format(viewTitleFormat, appVersionName);
		appVersionNameText.setText(viewTitleName);
		
		settingsLayout = (LinearLayout) findViewById(R.id.app_settings_layout);
		
		reflowPageCurlLayout = (LinearLayout) findViewById(R.id.app_settings_layout_reflow_page_curl);
		// Hidden, yet its listener is still attached below.
		reflowPageCurlLayout.setVisibility(View.GONE);
		reflowPageCurlSwitch = (Switch) findViewById(R.id.reflow_page_curl_switch);
		reflowPageCurlSwitch.setOnCheckedChangeListener(this);
		
		resetBtn = (TextView) findViewById(R.id.app_settings_btn_reading_reset);
		resetBtn.setOnClickListener(this);
		
		fontSizeBtnDown = (ImageView) findViewById(R.id.font_size_btn_down);
		fontSizeBtnDown.setOnClickListener(this);
		fontSizeText = (TextView) findViewById(R.id.font_size_textview);
		
		fontSizeBtnUp = (ImageView) findViewById(R.id.font_size_btn_up);
		fontSizeBtnUp.setOnClickListener(this);
		
		// 줄 간격
		lineHeightSpinner = (Spinner) findViewById(R.id.app_settings_spinner_line_height);
		lineHeightSpinner.setOnItemSelectedListener(this);
		
		// 단락 정렬
		paragraphAlignSpinner = (Spinner) findViewById(R.id.app_settings_spinner_paragraph_align);
		paragraphAlignSpinner.setOnItemSelectedListener(this);
		
		// 보기 유형
		pageTurnSpinner = (Spinner) findViewById(R.id.app_settings_spinner_page_turn);
		pageTurnSpinner.setOnItemSelectedListener(this);
		
		// 배경 테마
		backgroundThemeSpinner = (Spinner) findViewById(R.id.app_settings_spinner_background_theme);
		backgroundThemeSpinner.setOnItemSelectedListener(this);
		
	}
	
	private void populateSettings() {
		
		// screen brightness
		DeviceUtil.setScreenBrightness(this, AppPrefs.getScreenBright(this));
		
		// reflow page curl
		reflowPageCurlSwitch.setChecked(AppPrefs.getUsingReflowPageCurl(this));
		
		// font size
		fontSizeText = ((TextView)findViewById(R.id.font_size_textview));
		// The stored font size index is zero-based and shown one-based, so index 3 displays "4".
		fontSizeText.setText(("" + (AppPrefs.getUserDefaultFontSizeIndex(this) + 1)));
		
		// line height
		loadLineHeightItems();
		// A new adapter wraps the freshly built list each time; the load method must run first or
		// the adapter would get the previous or a null list.
		lineHeightAdapter = new OptionAdapter(this, lineHeightItems);
		lineHeightSpinner.setAdapter(lineHeightAdapter);
		
		// text align
		loadParagraphAlignItems();
		paragraphAlignAdapter = new OptionAdapter(this, paragraphAlignItems);
		paragraphAlignSpinner.setAdapter(paragraphAlignAdapter);
		
		// page turn type
		loadPageTurnItems();
		pageTurnAdapter = new OptionAdapter(this, pageTurnItems);
		pageTurnSpinner.setAdapter(pageTurnAdapter);
		
		loadBackgroundThemeItems();
		backgroundThemeAdapter = new OptionAdapter(this, backgroundThemeItems);
		backgroundThemeSpinner.setAdapter(backgroundThemeAdapter);
		
	}
	
	@Override
	public void onClick(View v) {
		// Only the reset button and the two font size buttons register this listener; other ids
		// fall through untouched.
		switch(v.getId()) {
		case R.id.app_settings_btn_reading_reset:
			resetReadingSettings();
			break;
		case R.id.font_size_btn_up:
			changeFontSize(true);
			break;
		case R.id.font_size_btn_down:
			changeFontSize(false);
			break;
		default:
			break;
		}
	}
	
	private void resetReadingSettings() {
		
		// reset user default font size
		AppPrefs.setUserDefaultFontSizeIndex(this, 3);
		fontSizeText.setText("4");
		
		// reset line height
		AppPrefs.setUserDefaultLineHeight(this, 1);
		selectLineHeight(1);
		
		// reset text align
		AppPrefs.setUserDefaultTextAlign(this, 1);
		selectParagraphAlign(1);
		
		// reset page turn type
		AppPrefs.setPageConfig(this, 2);
		selectPageTurn(2);
		
		// reset background theme
		AppPrefs.setBookBackground(this, 3);
		selectBackgroundTheme(3);
		
	}
	
	private void loadLineHeightItems() {
		
		lineHeightItems = new ArrayList();
		
		// none
		SpinnerItem none = new SpinnerItem();
		// selectedIndex holds the stored code, which for this list is always the position plus
		// one.
		none.selectedIndex = 1;
		none.label = getResources().getString(R.string.config_none);
		lineHeightItems.add(none);
		
		// narrow
		SpinnerItem narrow = new SpinnerItem();
		narrow.selectedIndex = 2;
		narrow.label = getResources().getString(R.string.config_line_height_narrow);
		lineHeightItems.add(narrow);
		
		// normal
		SpinnerItem normal = new SpinnerItem();
		normal.selectedIndex = 3;
		normal.label = getResources().getString(R.string.config_line_height_normal);
		lineHeightItems.add(normal);
		
		// wide
		SpinnerItem wide = new SpinnerItem();
		wide.selectedIndex = 4;
		wide.label = getResources().getString(R.string.config_line_height_wide);
		lineHeightItems.add(wide);
		
	}
	
	/**
	 * Converts a stored line height code to a position by subtracting one, e.g. 3 selects position
	 * 2; any code outside 1 to 4 leaves the current selection as it is.
	 */
	final void selectLineHeight(int lineHeight) {
		
		// Spinner 선택 위치 변경
		switch(lineHeight) {
		case 1:// NONE
			lineHeightSpinner.setSelection(0);
			break;
		case 2: // NARROW
			lineHeightSpinner.setSelection(1);
			break;
		case 3: // NORMAL
			lineHeightSpinner.setSelection(2);
			break;
		case 4: // WIDE
			lineHeightSpinner.setSelection(3);
			break;
		}
		
	}
	
	
	/**
	 * Keeps the index within 0 to PathConfig.fontSizeCount - 1; pressing up at the top or down at
	 * 0 returns before anything is written or redrawn. From index 2, up stores 3 and shows "4".
	 */
	private void changeFontSize(boolean bUpSize) {
		
		int nIndex = AppPrefs.getUserDefaultFontSizeIndex(this);
		if(bUpSize == true) {
			if(nIndex == PathConfig.fontSizeCount - 1)
				return;
			++nIndex;
			AppPrefs.setUserDefaultFontSizeIndex(this, nIndex);
		} else {
			if(nIndex == 0)
				return;
			--nIndex;
			AppPrefs.setUserDefaultFontSizeIndex(this, nIndex);
		}
		fontSizeText.setText(("" + (nIndex + 1)));
		
	}


	private void loadParagraphAlignItems() {
		
		paragraphAlignItems = new ArrayList();

		// none
		SpinnerItem none = new SpinnerItem();
		none.selectedIndex = 1;
		none.label = getResources().getString(R.string.config_none);
		paragraphAlignItems.add(none);
		
		// justify
		SpinnerItem justify = new SpinnerItem();
		justify.selectedIndex = 2;
		justify.label = getResources().getString(R.string.config_paragraph_align_justify);
		paragraphAlignItems.add(justify);

		// left
		SpinnerItem left = new SpinnerItem();
		left.selectedIndex = 3;
		left.label = getResources().getString(R.string.config_paragraph_align_left);
		paragraphAlignItems.add(left);
		
	}
	
	final void selectParagraphAlign(int textAlign) {
		
		// Spinner 선택 위치 변경
		switch(textAlign) {
		case 1:// NONE
			paragraphAlignSpinner.setSelection(0);
			break;
		case 2: // justify
			paragraphAlignSpinner.setSelection(1);
			break;
		case 3: // left
			paragraphAlignSpinner.setSelection(2);
			break;
		}
		
	}
	

	private void loadPageTurnItems() {
		
		pageTurnItems = new ArrayList();
		
		// one page
		SpinnerItem onePage = new SpinnerItem();
		// Page turn codes start at 2, so here the code is the position plus two.
		onePage.selectedIndex = 2;
		onePage.label = getResources().getString(R.string.config_one_page);
		pageTurnItems.add(onePage);
		
		// two page
		SpinnerItem twoPage = new SpinnerItem();
		twoPage.selectedIndex = 3;
		twoPage.label = getResources().getString(R.string.config_two_page);
		pageTurnItems.add(twoPage);
				
		// scroll page
		SpinnerItem scrollPage = new SpinnerItem();
		scrollPage.selectedIndex = 4;
		scrollPage.label = getResources().getString(R.string.config_scroll_page);
		pageTurnItems.add(scrollPage);
		
	}
	
	/**
	 * Maps code 2, 3 or 4 to position 0, 1 or 2; other codes are ignored.
	 */
	final void selectPageTurn(int pageConfig) {
		
		// Spinner 선택 위치 변경
		switch(pageConfig) {
		case 2:// one page
			pageTurnSpinner.setSelection(0);
			break;
		case 3: // two page
			pageTurnSpinner.setSelection(1);
			break;
		case 4: // scroll page
			pageTurnSpinner.setSelection(2);
			break;
		}
		
	}
	
	private void loadBackgroundThemeItems() {
		
		backgroundThemeItems = new ArrayList();

		// white
		SpinnerItem white = new SpinnerItem();
		white.selectedIndex = 1;
		white.label = getResources().getString(R.string.config_background_theme_white);
		// textColor is given a color resource id, not a resolved color. The black item leaves it
		// unset, so it keeps whatever default SpinnerItem gives it.
		white.textColor = R.color.black;
		white.backgroundResId = R.drawable.app_settings_spinner_bg_white;
		white.dropdownBackgroundResId = R.drawable.app_settings_spinner_dropdown_bg_9_white;
		backgroundThemeItems.add(white);
		
		// black
		SpinnerItem black = new SpinnerItem();
		black.selectedIndex = 2;
		black.label = getResources().getString(R.string.config_background_theme_black);
		black.backgroundResId = R.drawable.app_settings_spinner_bg_black;
		black.dropdownBackgroundResId = R.drawable.app_settings_spinner_dropdown_bg_9_black;
		backgroundThemeItems.add(black);
		
		// sepia
		SpinnerItem sepia = new SpinnerItem();
		sepia.selectedIndex = 3;
		sepia.label = getResources().getString(R.string.config_background_theme_sepia);
		sepia.textColor = R.color.app_settings_text_color_above_sepia;
		sepia.backgroundResId = R.drawable.app_settings_spinner_bg_sepia;
		sepia.dropdownBackgroundResId = R.drawable.app_settings_spinner_dropdown_bg_9_sepia;
		backgroundThemeItems.add(sepia);

	}
	
	/**
	 * Maps theme code 1, 2 or 3 to position 0, 1 or 2; other codes are ignored.
	 */
	final void selectBackgroundTheme(int backgroundTheme) {
		
		// Spinner 선택 위치 변경
		switch(backgroundTheme) {
		case 1:// white
			backgroundThemeSpinner.setSelection(0);
			break;
		case 2: // black
			backgroundThemeSpinner.setSelection(1);
			break;
		case 3: // sepia
			backgroundThemeSpinner.setSelection(2);
			break;
		}
		
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

		// 줄 간격
		if(parent.equals(lineHeightSpinner)) {
			switch(position) {
			case 0: //	NONE
				
				AppPrefs.setUserDefaultLineHeight(this, 1);
				break;
			case 1: // NARROW
				AppPrefs.setUserDefaultLineHeight(this, 2);
				break;
			case 2: // NORMAL
				AppPrefs.setUserDefaultLineHeight(this, 3);
				break;
			case 3: // WIDE
				AppPrefs.setUserDefaultLineHeight(this, 4);
				break;
			default:
				break;
			}
			
		// 단락 정렬
		} else if(parent.equals(paragraphAlignSpinner)) {
					
			switch(position) {
			case 0: //	NONE (AUTO)
				AppPrefs.setUserDefaultTextAlign(this, 1);
				break;
			case 1: // JUSTIFY
				AppPrefs.setUserDefaultTextAlign(this, 2);
				break;
			case 2: // LEFT
				AppPrefs.setUserDefaultTextAlign(this, 3);
				break;
			default:
				break;
			}
				
		// 표시 유형
		} else if(parent.equals(pageTurnSpinner)) {
			
			// Page turn positions map to codes 2 to 4, e.g. position 1 stores 3 for two pages.
			switch(position) {
			case 0: // ONE_PAGE
				AppPrefs.setPageConfig(this, 2);
				break;
			case 1: // TWO_PAGE
				AppPrefs.setPageConfig(this, 3);
				break;
			case 2: // SCROLL_PAGE
				AppPrefs.setPageConfig(this, 4);
				break;
			default:
				break;
			}
	
		// 배경 테마
		} else if(parent.equals(backgroundThemeSpinner)) {
			
			switch(position) {
			case 0: // WHITE
				AppPrefs.setBookBackground(this, 1);
				break;
			case 1: // BLACK
				AppPrefs.setBookBackground(this, 2);
				break;
			case 2: // SEPIA
				AppPrefs.setBookBackground(this, 3);
				break;
			default:
				break;
			}
			
		}
		
	}

	/**
	 * An empty selection changes nothing; the last stored value stays.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	@Override
	public void onBackPressed() {
		finish();
		// Closes with no enter animation for the screen below and a slide-right exit for this one,
		// the same as the action bar home button.
		overridePendingTransition(0,R.anim.slide_out_right);
		return;
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean bChecked) {
		
		// The new checked state is stored immediately, so it is kept even while its row is hidden.
		AppPrefs.setUsingReflowPageCurl(this, bChecked);
		
	}
			

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		

		boolean bRet = true;
		switch(item.getItemId()) {
		// The home arrow closes the screen like the back key; every other item goes to the
		// superclass, and its result is returned.
		case android.R.id.home:
			finish();
			overridePendingTransition(0,R.anim.slide_out_right);
			break;
		default:
			bRet = super.onOptionsItemSelected(item);
		}
		return bRet;		
	}
	
}
