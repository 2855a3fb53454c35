/*
 * Shows a popup of reader settings (font size, line height, text alignment, page mode, background
 * and font type) and writes each choice into the shown EntityBookInfo or into AppPrefs, then tells
 * the ReaderPopupListener. The constructor inflates the layout and binds the fixed controls.
 * show() then takes the book info and language, redraws every control from that state and builds a
 * font list for one of three languages: "ko", "ja", or any other value as en. A font row can only
 * be selected once its download controls are hidden, and a download starts only while the
 * listener's getCurrentPage() is not positive. The changed flag is cleared on each show and handed
 * to the listener when the popup is dismissed, and setListener has to be called before show or any
 * click.
 */
package com.calrovio.epub.reader.epub;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.config.PathConfig;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.highlight.PopupBase;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.util.DeviceUtil;
import com.calrovio.epub.reader.util.DialogUtil;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

/**
 * Acts as the click handler of every fixed control bound in bindViews and as its own dismiss
 * listener; the font rows use the two listener fields declared below instead.
 */
public class ReaderSettingsPopup extends PopupBase implements View.OnClickListener, PopupWindow.OnDismissListener
{
    /**
     * True once a setting has been applied during the current showing; show() resets it and
     * onDismiss() hands it to the listener. Saving one-page mode through its quiet branch leaves
     * it untouched.
     */
    private boolean changed = false;
    private LayoutInflater inflater;
    /**
     * Must be set through setListener before show, onClick or the font actions, since each of them
     * calls it without a null check; only onDismiss checks for null.
     */
    private ReaderPopupListener listener;
    /**
     * Root of the inflated layout; set by setContentView(int), which the constructor calls before
     * bindViews searches it.
     */
    View popupView;
    /**
     * Replaced by the caller's object in show, so every change below is made on that same
     * instance; the instance created here is only used before the first show.
     */
    private EntityBookInfo bookInfo = new EntityBookInfo();
    /**
     * Chooses which set of per-language font fields is in use: "ko", "ja", and any other value,
     * including this empty start value, means the en set.
     */
    String language = "";
    /**
     * Holds the single font list that populateFontList inflated; its visibility is how the list is
     * opened and closed.
     */
    LinearLayout fontListContainer = null;
    private Button fontSizeMinusButton = null;
    private Button fontSizePlusButton = null;
    private Button lineHeight2Button = null;
    private Button lineHeight3Button = null;
    private Button lineHeight4Button = null;
    TextView fontTypeSizeLabel = null;
    Button fontTypeSelectedButton = null;
    private Button justifyButton = null;
    private Button leftAlignButton = null;
    private Button onePageButton = null;
    private Button twoPageButton = null;
    private Button scrollPageButton = null;
    private Button whiteBackgroundButton = null;
    private Button blackBackgroundButton = null;
    private Button sepiaBackgroundButton = null;
    /**
     * The ko set: koFontTypeButtonN and koFontSelectedN belong to font id 200100 + (N - 1), and
     * koDownloadButtonN to 200100 + N. koDownloadProgress2 to 4 belong to 200101 to 200103, but
     * koDownloadProgress1 belongs to 200104, so match fields by id rather than by suffix when
     * editing.
     */
    private Button koFontTypeButton1 = null;
    private Button koFontTypeButton2 = null;
    private Button koFontTypeButton3 = null;
    private Button koFontTypeButton4 = null;
    private Button koFontTypeButton5 = null;
    private LinearLayout koFontSelected1 = null;
    private LinearLayout koFontSelected2 = null;
    private LinearLayout koFontSelected3 = null;
    private LinearLayout koFontSelected4 = null;
    private LinearLayout koFontSelected5 = null;
    private LinearLayout koDownloadProgress1 = null;
    private LinearLayout koDownloadProgress2 = null;
    private LinearLayout koDownloadProgress3 = null;
    private LinearLayout koDownloadProgress4 = null;
    private ImageView koDownloadButton1 = null;
    private ImageView koDownloadButton2 = null;
    private ImageView koDownloadButton3 = null;
    private ImageView koDownloadButton4 = null;
    /**
     * The en set: font buttons and selection marks 1 to 7 belong to ids 100100 to 100106, and
     * download buttons and progress views 1 to 6 to ids 100101 to 100106; the first font has no
     * download controls.
     */
    private Button enFontTypeButton1 = null;
    private Button enFontTypeButton2 = null;
    private Button enFontTypeButton3 = null;
    private Button enFontTypeButton4 = null;
    private Button enFontTypeButton5 = null;
    private Button enFontTypeButton6 = null;
    private Button enFontTypeButton7 = null;
    private LinearLayout enFontSelected1 = null;
    private LinearLayout enFontSelected2 = null;
    private LinearLayout enFontSelected3 = null;
    private LinearLayout enFontSelected4 = null;
    private LinearLayout enFontSelected5 = null;
    private LinearLayout enFontSelected6 = null;
    private LinearLayout enFontSelected7 = null;
    private LinearLayout enDownloadProgress1 = null;
    private LinearLayout enDownloadProgress2 = null;
    private LinearLayout enDownloadProgress3 = null;
    private LinearLayout enDownloadProgress4 = null;
    private LinearLayout enDownloadProgress5 = null;
    private LinearLayout enDownloadProgress6 = null;
    private ImageView enDownloadButton1 = null;
    private ImageView enDownloadButton2 = null;
    private ImageView enDownloadButton3 = null;
    private ImageView enDownloadButton4 = null;
    private ImageView enDownloadButton5 = null;
    private ImageView enDownloadButton6 = null;
    /**
     * The ja set: font buttons and selection marks 1 to 4 belong to ids 300100 to 300103, and
     * download buttons and progress views 1 to 3 to ids 300101 to 300103.
     */
    private Button jaFontTypeButton1 = null;
    private Button jaFontTypeButton2 = null;
    private Button jaFontTypeButton3 = null;
    private Button jaFontTypeButton4 = null;
    private LinearLayout jaFontSelected1 = null;
    private LinearLayout jaFontSelected2 = null;
    private LinearLayout jaFontSelected3 = null;
    private LinearLayout jaFontSelected4 = null;
    private LinearLayout jaDownloadProgress1 = null;
    private LinearLayout jaDownloadProgress2 = null;
    private LinearLayout jaDownloadProgress3 = null;
    private ImageView jaDownloadButton1 = null;
    private ImageView jaDownloadButton2 = null;
    private ImageView jaDownloadButton3 = null;
    /**
     * Both listeners are built with this popup and are attached in populateFontList to every font
     * button and download button of the current list; each of those views carries its font id as
     * its tag.
     */
    View.OnClickListener fontTypeClickListener = new FirstItemClickListener(this);
    View.OnClickListener downloadClickListener = new SecondItemClickListener(this);

    /**
     * inflater has to be set before setContentView(int), which uses it, and setContentView must
     * run before bindViews, which looks up every fixed control inside popupView.
     */
    public ReaderSettingsPopup(Context context)
    {
        super(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setContentView(R.layout.epub_context_top_option_menu);
        bindViews();
    }
    
    /**
     * Inflates a new font list for the current language, binds that language's fields and puts
     * the list in fontListContainer in place of any earlier one. Fields of the other languages
     * are not touched. For that
     * reason every per-language method below branches on language and only uses the bound set.
     */
    private void populateFontList() {
    	LinearLayout listItem = null;
    	if (language.equals("ko") == true) {
            listItem = (LinearLayout) inflater.inflate(R.layout.item_cell_font_list_ko, null);
            koFontTypeButton1 = (Button) listItem.findViewById(R.id.font_type_list_200100);
            koFontSelected1 = (LinearLayout) listItem.findViewById(R.id.font_selected_200100);
            koFontTypeButton2 = (Button) listItem.findViewById(R.id.font_type_list_200101);
            koFontSelected2 = (LinearLayout) listItem.findViewById(R.id.font_selected_200101);
            koDownloadProgress2 = (LinearLayout) listItem.findViewById(R.id.download_progress_200101);
            koDownloadButton1 = (ImageView) listItem.findViewById(R.id.download_button_200101);
            koFontTypeButton3 = (Button) listItem.findViewById(R.id.font_type_list_200102);
            koFontSelected3 = (LinearLayout) listItem.findViewById(R.id.font_selected_200102);
            koDownloadProgress3 = (LinearLayout) listItem.findViewById(R.id.download_progress_200102);
            koDownloadButton2 = (ImageView) listItem.findViewById(R.id.download_button_200102);
            koFontTypeButton4 = (Button) listItem.findViewById(R.id.font_type_list_200103);
            koFontSelected4 = (LinearLayout) listItem.findViewById(R.id.font_selected_200103);
            koDownloadProgress4 = (LinearLayout) listItem.findViewById(R.id.download_progress_200103);
            koDownloadButton3 = (ImageView) listItem.findViewById(R.id.download_button_200103);
            koFontTypeButton5 = (Button) listItem.findViewById(R.id.font_type_list_200104);
            koFontSelected5 = (LinearLayout) listItem.findViewById(R.id.font_selected_200104);
            koDownloadProgress1 = (LinearLayout) listItem.findViewById(R.id.download_progress_200104);
            koDownloadButton4 = (ImageView) listItem.findViewById(R.id.download_button_200104);
            // The names are taken from PathConfig.koFontNames by position, so that array needs at
            // least five entries or this throws.
            koFontTypeButton1.setText(PathConfig.koFontNames[0]);
            koFontTypeButton2.setText(PathConfig.koFontNames[1]);
            koFontTypeButton3.setText(PathConfig.koFontNames[2]);
            koFontTypeButton4.setText(PathConfig.koFontNames[3]);
            koFontTypeButton5.setText(PathConfig.koFontNames[4]);
            
            // updateDownloadProgress has to run before updateFontDownloadButtons, because a
            // download button is only shown while its progress view is GONE; all three calls also
            // need every field above bound first.
            updateDownloadProgress();
            updateFontDownloadButtons();
            updateFontSelection();
            // Each tag is the font id that updateFontSelection compares with bookInfo.fontType; a
            // download button carries the same id as the font button on its row.
            koFontTypeButton1.setTag(Integer.valueOf(200100));
            koFontTypeButton1.setOnClickListener(fontTypeClickListener);
            koFontTypeButton2.setTag(Integer.valueOf(200101));
            koFontTypeButton2.setOnClickListener(fontTypeClickListener);
            koFontTypeButton3.setTag(Integer.valueOf(200102));
            koFontTypeButton3.setOnClickListener(fontTypeClickListener);
            koFontTypeButton4.setTag(Integer.valueOf(200103));
            koFontTypeButton4.setOnClickListener(fontTypeClickListener);
            koFontTypeButton5.setTag(Integer.valueOf(200104));
            koFontTypeButton5.setOnClickListener(fontTypeClickListener);
            koDownloadButton1.setTag(Integer.valueOf(200101));
            koDownloadButton1.setOnClickListener(downloadClickListener);
            koDownloadButton2.setTag(Integer.valueOf(200102));
            koDownloadButton2.setOnClickListener(downloadClickListener);
            koDownloadButton3.setTag(Integer.valueOf(200103));
            koDownloadButton3.setOnClickListener(downloadClickListener);
            koDownloadButton4.setTag(Integer.valueOf(200104));
            koDownloadButton4.setOnClickListener(downloadClickListener);
    	} else if (language.equals("ja") == true) {
            listItem = (LinearLayout) inflater.inflate(R.layout.item_cell_font_list_ja, null);
            jaFontTypeButton1 = (Button) listItem.findViewById(R.id.font_type_list_300100);
            jaFontSelected1 = (LinearLayout) listItem.findViewById(R.id.font_selected_300100);
            jaFontTypeButton2 = (Button) listItem.findViewById(R.id.font_type_list_300101);
            jaFontSelected2 = (LinearLayout) listItem.findViewById(R.id.font_selected_300101);
            jaDownloadProgress1 = (LinearLayout) listItem.findViewById(R.id.download_progress_300101);
            jaDownloadButton1 = (ImageView) listItem.findViewById(R.id.download_button_300101);
            jaFontTypeButton3 = (Button) listItem.findViewById(R.id.font_type_list_300102);
            jaFontSelected3 = (LinearLayout) listItem.findViewById(R.id.font_selected_300102);
            jaDownloadProgress2 = (LinearLayout) listItem.findViewById(R.id.download_progress_300102);
            jaDownloadButton2 = (ImageView) listItem.findViewById(R.id.download_button_300102);
            jaFontTypeButton4 = (Button) listItem.findViewById(R.id.font_type_list_300103);
            jaFontSelected4 = (LinearLayout) listItem.findViewById(R.id.font_selected_300103);
            jaDownloadProgress3 = (LinearLayout) listItem.findViewById(R.id.download_progress_300103);
            jaDownloadButton3 = (ImageView) listItem.findViewById(R.id.download_button_300103);
            // PathConfig.jaFontNames needs at least four entries here.
            jaFontTypeButton1.setText(PathConfig.jaFontNames[0]);
            jaFontTypeButton2.setText(PathConfig.jaFontNames[1]);
            jaFontTypeButton3.setText(PathConfig.jaFontNames[2]);
            jaFontTypeButton4.setText(PathConfig.jaFontNames[3]);
            
            updateDownloadProgress();
            updateFontDownloadButtons();
            updateFontSelection();
            jaFontTypeButton1.setTag(Integer.valueOf(300100));
            jaFontTypeButton1.setOnClickListener(fontTypeClickListener);
            jaFontTypeButton2.setTag(Integer.valueOf(300101));
            jaFontTypeButton2.setOnClickListener(fontTypeClickListener);
            jaFontTypeButton3.setTag(Integer.valueOf(300102));
            jaFontTypeButton3.setOnClickListener(fontTypeClickListener);
            jaFontTypeButton4.setTag(Integer.valueOf(300103));
            jaFontTypeButton4.setOnClickListener(fontTypeClickListener);
            jaDownloadButton1.setTag(Integer.valueOf(300101));
            jaDownloadButton1.setOnClickListener(downloadClickListener);
            jaDownloadButton2.setTag(Integer.valueOf(300102));
            jaDownloadButton2.setOnClickListener(downloadClickListener);
            jaDownloadButton3.setTag(Integer.valueOf(300103));
            jaDownloadButton3.setOnClickListener(downloadClickListener);
    	} else {
    		listItem = (LinearLayout) inflater.inflate(R.layout.item_cell_font_list_en, null);
    		enFontTypeButton1 = (Button) listItem.findViewById(R.id.font_type_list_100100);
            enFontSelected1 = (LinearLayout) listItem.findViewById(R.id.font_selected_100100);
    		enFontTypeButton2 = (Button) listItem.findViewById(R.id.font_type_list_100101);
            enFontSelected2 = (LinearLayout) listItem.findViewById(R.id.font_selected_100101);
            enDownloadProgress1 = (LinearLayout) listItem.findViewById(R.id.download_progress_100101);
            enDownloadButton1 = (ImageView) listItem.findViewById(R.id.download_button_100101);
            enFontTypeButton3 = (Button) listItem.findViewById(R.id.font_type_list_100102);
            enFontSelected3 = (LinearLayout) listItem.findViewById(R.id.font_selected_100102);
            enDownloadProgress2 = (LinearLayout) listItem.findViewById(R.id.download_progress_100102);
            enDownloadButton2 = (ImageView) listItem.findViewById(R.id.download_button_100102);
            enFontTypeButton4 = (Button) listItem.findViewById(R.id.font_type_list_100103);
            enFontSelected4 = (LinearLayout) listItem.findViewById(R.id.font_selected_100103);
            enDownloadProgress3 = (LinearLayout) listItem.findViewById(R.id.download_progress_100103);
            enDownloadButton3 = (ImageView) listItem.findViewById(R.id.download_button_100103);
            enFontTypeButton5 = (Button) listItem.findViewById(R.id.font_type_list_100104);
            enFontSelected5 = (LinearLayout) listItem.findViewById(R.id.font_selected_100104);
            enDownloadProgress4 = (LinearLayout) listItem.findViewById(R.id.download_progress_100104);
            enDownloadButton4 = (ImageView) listItem.findViewById(R.id.download_button_100104);
            enFontTypeButton6 = (Button) listItem.findViewById(R.id.font_type_list_100105);
            enFontSelected6 = (LinearLayout) listItem.findViewById(R.id.font_selected_100105);
            enDownloadProgress5 = (LinearLayout) listItem.findViewById(R.id.download_progress_100105);
            enDownloadButton5 = (ImageView) listItem.findViewById(R.id.download_button_100105);
            enFontTypeButton7 = (Button) listItem.findViewById(R.id.font_type_list_100106);
            enFontSelected7 = (LinearLayout) listItem.findViewById(R.id.font_selected_100106);
            enDownloadProgress6 = (LinearLayout) listItem.findViewById(R.id.download_progress_100106);
            enDownloadButton6 = (ImageView) listItem.findViewById(R.id.download_button_100106);
            // PathConfig.fontNames needs at least seven entries here.
            enFontTypeButton1.setText(PathConfig.fontNames[0]);
            enFontTypeButton2.setText(PathConfig.fontNames[1]);
            enFontTypeButton3.setText(PathConfig.fontNames[2]);
            enFontTypeButton4.setText(PathConfig.fontNames[3]);
            enFontTypeButton5.setText(PathConfig.fontNames[4]);
            enFontTypeButton6.setText(PathConfig.fontNames[5]);
            enFontTypeButton7.setText(PathConfig.fontNames[6]);
            
            updateDownloadProgress();
            updateFontDownloadButtons();
            updateFontSelection();
            enFontTypeButton1.setTag(Integer.valueOf(100100));
            enFontTypeButton1.setOnClickListener(fontTypeClickListener);
            enFontTypeButton2.setTag(Integer.valueOf(100101));
            enFontTypeButton2.setOnClickListener(fontTypeClickListener);
            enFontTypeButton3.setTag(Integer.valueOf(100102));
            enFontTypeButton3.setOnClickListener(fontTypeClickListener);
            enFontTypeButton4.setTag(Integer.valueOf(100103));
            enFontTypeButton4.setOnClickListener(fontTypeClickListener);
            enFontTypeButton5.setTag(Integer.valueOf(100104));
            enFontTypeButton5.setOnClickListener(fontTypeClickListener);
            enFontTypeButton6.setTag(Integer.valueOf(100105));
            enFontTypeButton6.setOnClickListener(fontTypeClickListener);
            enFontTypeButton7.setTag(Integer.valueOf(100106));
            enFontTypeButton7.setOnClickListener(fontTypeClickListener);
            enDownloadButton1.setTag(Integer.valueOf(100101));
            enDownloadButton1.setOnClickListener(downloadClickListener);
            enDownloadButton2.setTag(Integer.valueOf(100102));
            enDownloadButton2.setOnClickListener(downloadClickListener);
            enDownloadButton3.setTag(Integer.valueOf(100103));
            enDownloadButton3.setOnClickListener(downloadClickListener);
            enDownloadButton4.setTag(Integer.valueOf(100104));
            enDownloadButton4.setOnClickListener(downloadClickListener);
            enDownloadButton5.setTag(Integer.valueOf(100105));
            enDownloadButton5.setOnClickListener(downloadClickListener);
            enDownloadButton6.setTag(Integer.valueOf(100106));
            enDownloadButton6.setOnClickListener(downloadClickListener);
    	}
        // Removing the old list first keeps exactly one list in the container; the fields of an
        // earlier language still point at its views, but those views are no longer attached.
        fontListContainer.removeAllViews();
        fontListContainer.addView(listItem);
    }
    
    /**
     * Hides every selection mark of the current language, then shows the one whose id equals
     * bookInfo.fontType. An id from another language's list marks nothing, except the first id of
     * each list, which marks the first row: with language "ja", fontType 100100 marks
     * jaFontSelected1, while 100101 leaves all four hidden.
     */
    private void updateFontSelection() {
    	if (language.equals("ko") == true) {
	        koFontSelected1.setVisibility(View.GONE);
	        koFontSelected2.setVisibility(View.GONE);
	        koFontSelected3.setVisibility(View.GONE);
	        koFontSelected4.setVisibility(View.GONE);
	        koFontSelected5.setVisibility(View.GONE);
	        switch (bookInfo.fontType) {
	        	case 200100:
	        		koFontSelected1.setVisibility(View.VISIBLE);
	        		break;
	        	case 200101:
	        		koFontSelected2.setVisibility(View.VISIBLE);
	        		break;
	        	case 200102:
	        		koFontSelected3.setVisibility(View.VISIBLE);
	        		break;
	        	case 200103:
	        		koFontSelected4.setVisibility(View.VISIBLE);
	        		break;
	        	case 200104:
	        		koFontSelected5.setVisibility(View.VISIBLE);
	        		break;
	        	default:
	        		// the default font of another language maps to this language's default font
	        		if (bookInfo.fontType == 100100 || bookInfo.fontType == 300100) {
	        			koFontSelected1.setVisibility(View.VISIBLE);
	        		}
	        		break;
	        }
    	} else if (language.equals("ja") == true) {
	        jaFontSelected1.setVisibility(View.GONE);
	        jaFontSelected2.setVisibility(View.GONE);
	        jaFontSelected3.setVisibility(View.GONE);
	        jaFontSelected4.setVisibility(View.GONE);
	        switch (bookInfo.fontType) {
	        	case 300100:
	        		jaFontSelected1.setVisibility(View.VISIBLE);
	        		break;
	        	case 300101:
	        		jaFontSelected2.setVisibility(View.VISIBLE);
	        		break;
	        	case 300102:
	        		jaFontSelected3.setVisibility(View.VISIBLE);
	        		break;
	        	case 300103:
	        		jaFontSelected4.setVisibility(View.VISIBLE);
	        		break;
	        	default:
	        		if (bookInfo.fontType == 100100 || bookInfo.fontType == 200100) {
	        			jaFontSelected1.setVisibility(View.VISIBLE);
	        		}
	        		break;
	        }
    	} else {
	        enFontSelected1.setVisibility(View.GONE);
	        enFontSelected2.setVisibility(View.GONE);
	        enFontSelected3.setVisibility(View.GONE);
	        enFontSelected4.setVisibility(View.GONE);
	        enFontSelected5.setVisibility(View.GONE);
	        enFontSelected6.setVisibility(View.GONE);
	        enFontSelected7.setVisibility(View.GONE);
	        switch (bookInfo.fontType) {
	        	case 100100:
	        		enFontSelected1.setVisibility(View.VISIBLE);
	        		break;
	        	case 100101:
	        		enFontSelected2.setVisibility(View.VISIBLE);
	        		break;
	        	case 100102:
	        		enFontSelected3.setVisibility(View.VISIBLE);
	        		break;
	        	case 100103:
	        		enFontSelected4.setVisibility(View.VISIBLE);
	        		break;
	        	case 100104:
	        		enFontSelected5.setVisibility(View.VISIBLE);
	        		break;
	        	case 100105:
	        		enFontSelected6.setVisibility(View.VISIBLE);
	        		break;
	        	case 100106:
	        		enFontSelected7.setVisibility(View.VISIBLE);
	        		break;
	        	default:
	        		if (bookInfo.fontType == 200100 || bookInfo.fontType == 300100) {
	        			enFontSelected1.setVisibility(View.VISIBLE);
	        		}
	        		break;
	        }
    	}
    }
    
    // shows a download button for each font whose files are missing and that is not being downloaded
    private void updateFontDownloadButtons() {
    	if (language.equals("ko") == true) {
    		// Every button starts hidden and only ids 200103 and 200104 are checked against files
    		// below, so the buttons for 200101 and 200102 stay hidden after this call.
    		koDownloadButton1.setVisibility(View.GONE);
    		koDownloadButton2.setVisibility(View.GONE);
    		koDownloadButton3.setVisibility(View.GONE);
    		koDownloadButton4.setVisibility(View.GONE);
            String filename = FileUtil.buildPath(PathConfig.koFontPath, "NanumMyeongjo.otf");
            String filename2 = FileUtil.buildPath(PathConfig.koFontPath, "NanumMyeongjoBold.otf");
        	// A font counts as missing when either its regular or its bold file is absent; with
        	// only NanumMyeongjo.otf present, the button for 200103 is shown unless its progress
        	// view is visible.
        	if (koDownloadProgress4.getVisibility() == View.GONE && (FileUtil.fileExists(filename) == false || FileUtil.fileExists(filename2) == false)) {
        		koDownloadButton3.setVisibility(View.VISIBLE);
        	}
            filename = FileUtil.buildPath(PathConfig.koFontPath, "NanumGothic.otf");
            filename2 = FileUtil.buildPath(PathConfig.koFontPath, "NanumGothicBold.otf");
        	if (koDownloadProgress1.getVisibility() == View.GONE && (FileUtil.fileExists(filename) == false || FileUtil.fileExists(filename2) == false)) {
        		koDownloadButton4.setVisibility(View.VISIBLE);
        	}
    	} else if (language.equals("ja") == true) {
    		// Only ids 300102 and 300103 are checked here, each against a single file.
    		jaDownloadButton1.setVisibility(View.GONE);
    		jaDownloadButton2.setVisibility(View.GONE);
    		jaDownloadButton3.setVisibility(View.GONE);
            String filename = FileUtil.buildPath(PathConfig.jaFontPath, "ipaexm.ttf");
        	if (jaDownloadProgress2.getVisibility() == View.GONE && FileUtil.fileExists(filename) == false) {
        		jaDownloadButton2.setVisibility(View.VISIBLE);
        	}
            filename = FileUtil.buildPath(PathConfig.jaFontPath, "ipaexg.ttf");
        	if (jaDownloadProgress3.getVisibility() == View.GONE && FileUtil.fileExists(filename) == false) {
        		jaDownloadButton3.setVisibility(View.VISIBLE);
        	}
    	} else {
    		// Ids 100102 to 100106 each need four files, and one missing file is enough to show
    		// the row's button while its progress view is GONE; the button for 100101 stays
    		// hidden.
    		enDownloadButton1.setVisibility(View.GONE);
    		enDownloadButton2.setVisibility(View.GONE);
    		enDownloadButton3.setVisibility(View.GONE);
    		enDownloadButton4.setVisibility(View.GONE);
    		enDownloadButton5.setVisibility(View.GONE);
    		enDownloadButton6.setVisibility(View.GONE);
            String filename = FileUtil.buildPath(PathConfig.enFontPath, "TemporaLGCUni-Regular.otf");
            String filename2 = FileUtil.buildPath(PathConfig.enFontPath, "TemporaLGCUni-Bold.otf");
            String filename3 = FileUtil.buildPath(PathConfig.enFontPath, "TemporaLGCUni-Italic.otf");
            String filename4 = FileUtil.buildPath(PathConfig.enFontPath, "TemporaLGCUni-BoldItalic.otf");
        	if (enDownloadProgress2.getVisibility() == View.GONE && (FileUtil.fileExists(filename) == false || FileUtil.fileExists(filename2) == false || 
        			FileUtil.fileExists(filename3) == false || FileUtil.fileExists(filename4) == false)) {
        		enDownloadButton2.setVisibility(View.VISIBLE);
        	}
            filename = FileUtil.buildPath(PathConfig.enFontPath, "CharisSIL-R.ttf");
            filename2 = FileUtil.buildPath(PathConfig.enFontPath, "CharisSIL-B.ttf");
            filename3 = FileUtil.buildPath(PathConfig.enFontPath, "CharisSIL-I.ttf");
            filename4 = FileUtil.buildPath(PathConfig.enFontPath, "CharisSIL-BI.ttf");
        	if (enDownloadProgress3.getVisibility() == View.GONE && (FileUtil.fileExists(filename) == false || FileUtil.fileExists(filename2) == false || 
        			FileUtil.fileExists(filename3) == false || FileUtil.fileExists(filename4) == false)) {
        		enDownloadButton3.setVisibility(View.VISIBLE);
        	}
            filename = FileUtil.buildPath(PathConfig.enFontPath, "DroidSerif.ttf");
            filename2 = FileUtil.buildPath(PathConfig.enFontPath, "DroidSerif-Bold.ttf");
            filename3 = FileUtil.buildPath(PathConfig.enFontPath, "DroidSerif-Italic.ttf");
            filename4 = FileUtil.buildPath(PathConfig.enFontPath, "DroidSerif-BoldItalic.ttf");
            if (enDownloadProgress4.getVisibility() == View.GONE && (FileUtil.fileExists(filename) == false || FileUtil.fileExists(filename2) == false || 
            		FileUtil.fileExists(filename3) == false || FileUtil.fileExists(filename4) == false)) {
        		enDownloadButton4.setVisibility(View.VISIBLE);
        	}
            filename = FileUtil.buildPath(PathConfig.enFontPath, "Cabin-Regular-TTF.ttf");
            filename2 = FileUtil.buildPath(PathConfig.enFontPath, "Cabin-Bold-TTF.ttf");
            filename3 = FileUtil.buildPath(PathConfig.enFontPath, "Cabin-Italic-TTF.ttf");
            filename4 = FileUtil.buildPath(PathConfig.enFontPath, "Cabin-BoldItalic-TTF.ttf");
            if (enDownloadProgress5.getVisibility() == View.GONE && (FileUtil.fileExists(filename) == false || FileUtil.fileExists(filename2) == false || 
            		FileUtil.fileExists(filename3) == false || FileUtil.fileExists(filename4) == false)) {
        		enDownloadButton5.setVisibility(View.VISIBLE);
        	}
            filename = FileUtil.buildPath(PathConfig.enFontPath, "SourceSansPro-Regular.ttf");
            filename2 = FileUtil.buildPath(PathConfig.enFontPath, "SourceSansPro-Bold.ttf");
            filename3 = FileUtil.buildPath(PathConfig.enFontPath, "SourceSansPro-Italic.ttf");
            filename4 = FileUtil.buildPath(PathConfig.enFontPath, "SourceSansPro-BoldItalic.ttf");
        	if (enDownloadProgress6.getVisibility() == View.GONE && (FileUtil.fileExists(filename) == false || FileUtil.fileExists(filename2) == false || 
        			FileUtil.fileExists(filename3) == false || FileUtil.fileExists(filename4) == false)) {
        		enDownloadButton6.setVisibility(View.VISIBLE);
        	}
    	}
    }
    
    // shows the progress indicator of the font the listener reports as downloading
    private void updateDownloadProgress() {
    	if (language.equals("ko") == true) {
            koDownloadProgress1.setVisibility(View.GONE);
            koDownloadProgress2.setVisibility(View.GONE);
            koDownloadProgress3.setVisibility(View.GONE);
            koDownloadProgress4.setVisibility(View.GONE);
            // Zero, or an id the current list does not contain, leaves every progress view hidden;
            // 200104 shows koDownloadProgress1, following the field pairing.
            if(listener.getCurrentPage() == 200101){
            	koDownloadProgress2.setVisibility(View.VISIBLE);
            } else if(listener.getCurrentPage() == 200102){
            	koDownloadProgress3.setVisibility(View.VISIBLE);
            } else if(listener.getCurrentPage() == 200103){
            	koDownloadProgress4.setVisibility(View.VISIBLE);
            } else if(listener.getCurrentPage() == 200104){
            	koDownloadProgress1.setVisibility(View.VISIBLE);
            }
    	} else if (language.equals("ja") == true) {
            jaDownloadProgress1.setVisibility(View.GONE);
            jaDownloadProgress2.setVisibility(View.GONE);
            jaDownloadProgress3.setVisibility(View.GONE);
            if(listener.getCurrentPage() == 300101){
            	jaDownloadProgress1.setVisibility(View.VISIBLE);
            } else if(listener.getCurrentPage() == 300102){
            	jaDownloadProgress2.setVisibility(View.VISIBLE);
            } else if(listener.getCurrentPage() == 300103){
            	jaDownloadProgress3.setVisibility(View.VISIBLE);
            }
    	} else {
            enDownloadProgress1.setVisibility(View.GONE);
            enDownloadProgress2.setVisibility(View.GONE);
            enDownloadProgress3.setVisibility(View.GONE);
            enDownloadProgress4.setVisibility(View.GONE);
            enDownloadProgress5.setVisibility(View.GONE);
            enDownloadProgress6.setVisibility(View.GONE);
            if(listener.getCurrentPage() == 100101){
            	enDownloadProgress1.setVisibility(View.VISIBLE);
            } else if(listener.getCurrentPage() == 100102){
            	enDownloadProgress2.setVisibility(View.VISIBLE);
            } else if(listener.getCurrentPage() == 100103){
            	enDownloadProgress3.setVisibility(View.VISIBLE);
            } else if(listener.getCurrentPage() == 100104){
            	enDownloadProgress4.setVisibility(View.VISIBLE);
            } else if(listener.getCurrentPage() == 100105){
            	enDownloadProgress5.setVisibility(View.VISIBLE);
            } else if(listener.getCurrentPage() == 100106){
            	enDownloadProgress6.setVisibility(View.VISIBLE);
            }
    	}
    }
    
    /**
     * Every id must exist in the layout given to setContentView; findViewById returns null for a
     * missing id and the following setOnClickListener call would throw. All fixed controls send
     * their clicks to onClick, while fontTypeSizeLabel is bound without a listener.
     */
    private void bindViews()
    {
        fontListContainer = (LinearLayout) popupView.findViewById(R.id.font_type_list);
        
    	fontSizeMinusButton = (Button) popupView.findViewById(R.id.font_size_minus);
    	fontSizeMinusButton.setOnClickListener(this);
    	fontSizePlusButton = (Button) popupView.findViewById(R.id.font_size_plus);
    	fontSizePlusButton.setOnClickListener(this);
    	
    	lineHeight2Button = (Button) popupView.findViewById(R.id.line_height_2);
        lineHeight2Button.setOnClickListener(this);
    	lineHeight3Button = (Button) popupView.findViewById(R.id.line_height_3);
        lineHeight3Button.setOnClickListener(this);
    	lineHeight4Button = (Button) popupView.findViewById(R.id.line_height_4);
        lineHeight4Button.setOnClickListener(this);
    	
    	fontTypeSizeLabel = (TextView) popupView.findViewById(R.id.font_type_size);
    	fontTypeSelectedButton = (Button) popupView.findViewById(R.id.font_type_selected);
        fontTypeSelectedButton.setOnClickListener(this);
        
    	justifyButton = (Button) popupView.findViewById(R.id.text_align_justify);
        justifyButton.setOnClickListener(this);
    	leftAlignButton = (Button) popupView.findViewById(R.id.text_align_left);
        leftAlignButton.setOnClickListener(this);

    	onePageButton = (Button) popupView.findViewById(R.id.config_one_page);
        onePageButton.setOnClickListener(this);
    	twoPageButton = (Button) popupView.findViewById(R.id.config_two_page);
        twoPageButton.setOnClickListener(this);
    	scrollPageButton = (Button) popupView.findViewById(R.id.config_scroll_page);
        scrollPageButton.setOnClickListener(this);

    	whiteBackgroundButton = (Button) popupView.findViewById(R.id.book_background_white);
    	whiteBackgroundButton.setOnClickListener(this);
    	blackBackgroundButton = (Button) popupView.findViewById(R.id.book_background_black);
    	blackBackgroundButton.setOnClickListener(this);
    	sepiaBackgroundButton = (Button) popupView.findViewById(R.id.book_background_sepia);
    	sepiaBackgroundButton.setOnClickListener(this);
    }
    
    /**
     * Redraws every control from bookInfo, language and AppPrefs; populateFontList goes last
     * because it replaces the list and reads the listener's download state.
     */
    private void refreshAll() {
    	updateFontTypeLabel();
    	updateLineHeightSelection();
    	updateTextAlignSelection();
    	updatePageModeSelection();
    	updateBackgroundSelection();
    	populateFontList();
    }
    
    /**
     * lineHeight 1 leaves all three buttons unselected and 2 to 4 select the matching button; any
     * other value keeps the previous selection.
     */
    private void updateLineHeightSelection() {
    	if (bookInfo.lineHeight == 1) {
        	lineHeight2Button.setSelected(false);
        	lineHeight3Button.setSelected(false);
        	lineHeight4Button.setSelected(false);
    	} else if (bookInfo.lineHeight == 2) {
        	lineHeight2Button.setSelected(true);
        	lineHeight3Button.setSelected(false);
        	lineHeight4Button.setSelected(false);
    	} else if (bookInfo.lineHeight == 3) {
        	lineHeight2Button.setSelected(false);
        	lineHeight3Button.setSelected(true);
        	lineHeight4Button.setSelected(false);
    	} else if (bookInfo.lineHeight == 4) {
        	lineHeight2Button.setSelected(false);
        	lineHeight3Button.setSelected(false);
        	lineHeight4Button.setSelected(true);
    	}
    }
    
    /**
     * Maps the first id of another language's list to the first id of the current one before the
     * name lookup, so a ko reader whose fontType is 300100 sees the name for 200100;
     * bookInfo.fontType itself is not changed.
     */
    private void updateFontTypeLabel() {
    	int fontId = bookInfo.fontType;
    	if (language.equals("ko") == true) {
    		if (fontId == 100100 || fontId == 300100) {
    			fontId = 200100;
    		}
    	} else if (language.equals("ja") == true) {
    		if (fontId == 100100 || fontId == 200100) {
    			fontId = 300100;
    		}
    	} else {
    		if (fontId == 200100 || fontId == 300100) {
    			fontId = 100100;
    		}
    	}
    	fontTypeSelectedButton.setText(ReaderUtil.fontNameForId(language, fontId));
    }
    
    /**
     * textAlign 1 selects neither button, 2 selects justify and 3 selects left align; other values
     * leave both buttons as they were.
     */
    private void updateTextAlignSelection() {
    	if (bookInfo.textAlign == 1) {
        	justifyButton.setSelected(false);
        	leftAlignButton.setSelected(false);
    	} else if (bookInfo.textAlign == 2) {
        	justifyButton.setSelected(true);
        	leftAlignButton.setSelected(false);
    	} else if (bookInfo.textAlign == 3) {
        	justifyButton.setSelected(false);
        	leftAlignButton.setSelected(true);
    	}
    }
    
    /**
     * Page mode is an app-wide AppPrefs value rather than part of bookInfo: 2 selects one page, 3
     * two pages and 4 scroll, and other values keep the previous selection.
     */
    private void updatePageModeSelection() {
    	int pageConfig = AppPrefs.getPageConfig(context);
    	if (pageConfig == 2) {
        	onePageButton.setSelected(true);
        	twoPageButton.setSelected(false);
        	scrollPageButton.setSelected(false);
    	} else if (pageConfig == 3) {
        	onePageButton.setSelected(false);
        	twoPageButton.setSelected(true);
        	scrollPageButton.setSelected(false);
    	} else if (pageConfig == 4) {
        	onePageButton.setSelected(false);
        	twoPageButton.setSelected(false);
        	scrollPageButton.setSelected(true);
    	}
    }
    
    /**
     * Background also comes from AppPrefs: 1 selects white, 2 black and 3 sepia, and any other
     * value keeps the previous selection.
     */
    private void updateBackgroundSelection() {
    	int bookBackground = AppPrefs.getBookBackground(context);
    	if (bookBackground == 1) {
    		whiteBackgroundButton.setSelected(true);
    		blackBackgroundButton.setSelected(false);
    		sepiaBackgroundButton.setSelected(false);
    	} else if (bookBackground == 2) {
    		whiteBackgroundButton.setSelected(false);
    		blackBackgroundButton.setSelected(true);
    		sepiaBackgroundButton.setSelected(false);
    	} else if (bookBackground == 3) {
    		whiteBackgroundButton.setSelected(false);
    		blackBackgroundButton.setSelected(false);
    		sepiaBackgroundButton.setSelected(true);
    	}
    }
    
    /**
     * Hides every progress view of the current language and then recomputes the download buttons,
     * which reappear for fonts whose files are still missing. Before the first show the language
     * is empty, so the en branch would run on fields that are still null.
     */
    public void resetDownloadProgress() {
    	if (language.equals("ko") == true) {
            // The progress views must be GONE before updateFontDownloadButtons runs, since it only
            // shows a button whose progress view is GONE.
            koDownloadProgress1.setVisibility(View.GONE);
            koDownloadProgress2.setVisibility(View.GONE);
            koDownloadProgress3.setVisibility(View.GONE);
            koDownloadProgress4.setVisibility(View.GONE);
            updateFontDownloadButtons();
    	} else if (language.equals("ja") == true) {
            jaDownloadProgress1.setVisibility(View.GONE);
            jaDownloadProgress2.setVisibility(View.GONE);
            jaDownloadProgress3.setVisibility(View.GONE);
            updateFontDownloadButtons();
    	} else {
            enDownloadProgress1.setVisibility(View.GONE);
            enDownloadProgress2.setVisibility(View.GONE);
            enDownloadProgress3.setVisibility(View.GONE);
            enDownloadProgress4.setVisibility(View.GONE);
            enDownloadProgress5.setVisibility(View.GONE);
            enDownloadProgress6.setVisibility(View.GONE);
            updateFontDownloadButtons();
    	}
    }

    /**
     * Inflating with a null root drops the layout's own root parameters, so wrap-content
     * parameters are set explicitly before the view is passed to the overload that takes a View.
     */
    public void setContentView(int layoutResID)
    {
        popupView = (ViewGroup) inflater.inflate(layoutResID, null);
        popupView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(popupView);
    }

    /**
     * The listener must already be set, because refreshAll() reads its download state. Each call
     * replaces the font list in fontListContainer.
     */
    public void show(View parent, EntityBookInfo bi, String lang, int totalPages)
    {
    	// The caller's object is kept, not copied, so every change made through the popup is
    	// visible to the caller at once.
    	bookInfo = bi;
    	language = lang;
        // Starts a fresh change flag for this showing; onDismiss reports only what happens after
        // this point.
        changed = false;
        refreshAll();
        configurePopup();
        int location[] = new int[2];
        parent.getLocationOnScreen(location);
        int screenHeight = DeviceUtil.getScreenSize(context).y;
        // The popup is first placed at x equal to twice the parent's width and y 0; for a parent
        // 720 px wide that is x 1440.
        popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, parent.getWidth() * 2, 0);
        // The parent's screen location and the screen height are read now and passed with
        // totalPages to a task run 70 ms later; new Handler() binds to the calling thread's
        // Looper, so show must be called on a thread that has one.
        new Handler().postDelayed(new MenuPositionTask(this, location, parent, totalPages, screenHeight), 70L);
    }

    /**
     * Also registers this popup as its own dismiss listener, so onDismiss only reports changes
     * once setListener has been called.
     */
    public void setListener(ReaderPopupListener l)
    {
        setOnDismissListener(this);
        listener = l;
    }

    /**
     * fontSize is an index whose lowest value is 0: at 0 the call does nothing, at 3 it becomes 2.
     * On a change it marks changed and passes the updated bookInfo to the listener with false as
     * second argument, unlike the other settings; no control in the popup is redrawn.
     */
    public void decreaseFontSize()
    {
        int newValue = (bookInfo.fontSize - 1);
        if(newValue >= 0){
        	changed = true;
        	bookInfo.fontSize =  newValue;
        	listener.onLinkSelected(1, false, 2, bookInfo);
        }
    }

    /**
     * The upper bound is the length of PathConfig.fontSizeValues on screens with a diagonal of 7
     * inches or more and of PathConfig.fontSizeSteps on smaller ones. With a length of 8, fontSize
     * 6 becomes 7, while fontSize 7 stays because 8 is not below the length.
     */
    public void increaseFontSize()
    {
    	int fontSizeLength = 0;
    	if (DeviceUtil.getScreenDiagonalInches(context) >= 7)
    		fontSizeLength = PathConfig.fontSizeValues.length;
    	else
    		fontSizeLength = PathConfig.fontSizeSteps.length;
        int newValue = (bookInfo.fontSize + 1);
        if(newValue < fontSizeLength){
        	changed = true;
        	bookInfo.fontSize =  newValue;
        	listener.onLinkSelected(1, false, 2, bookInfo);
        }
    }
    
    /**
     * Pressing the selected height returns lineHeight to 1, which leaves all three buttons
     * unselected; pressing it otherwise sets lineHeight to 2. The three line-height methods all
     * pass 3 as third argument to the listener.
     */
    public void toggleLineHeight2()
    {
    	if (bookInfo.lineHeight == 2) {
    		bookInfo.lineHeight = 1;
    	} else {
    		bookInfo.lineHeight = 2;
    	}
    	updateLineHeightSelection();
        changed = true;
        updateLineHeightSelection();
        listener.onLinkSelected(1, true, 3, bookInfo);
    }
    
    /**
     * Same toggle as toggleLineHeight2 for value 3: 3 becomes 1, anything else becomes 3.
     */
    public void toggleLineHeight3() {
    	if (bookInfo.lineHeight == 3) {
    		bookInfo.lineHeight = 1;
    	} else {
    		bookInfo.lineHeight = 3;
    	}
    	updateLineHeightSelection();
        changed = true;
        updateLineHeightSelection();
        listener.onLinkSelected(1, true, 3, bookInfo);
    }
    
    /**
     * Same toggle for value 4: 4 becomes 1, anything else becomes 4.
     */
    public void toggleLineHeight4() {
    	if (bookInfo.lineHeight == 4) {
    		bookInfo.lineHeight = 1;
    	} else {
    		bookInfo.lineHeight = 4;
    	}
    	updateLineHeightSelection();
        changed = true;
        updateLineHeightSelection();
        listener.onLinkSelected(1, true, 3, bookInfo);
    }
    
    /**
     * Opens the font list only if it is GONE, and an INVISIBLE list stays as it is; selecting the
     * font that is already set closes it again.
     */
    public void showFontTypeList()
    {
    	if (fontListContainer.getVisibility() == View.GONE) {
    		fontListContainer.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Follows the line-height toggle pattern: pressing justify while textAlign is 2 sets it to 1,
     * selecting neither button. Both align methods pass 4 as third argument to the listener.
     */
    public void toggleJustify()
    {
    	if (bookInfo.textAlign == 2) {
    		bookInfo.textAlign = 1;
    	} else {
    		bookInfo.textAlign = 2;
    	}
    	updateTextAlignSelection();
        changed = true;
        updateTextAlignSelection();
        listener.onLinkSelected(1, true, 4, bookInfo);
    }
    
    /**
     * Pressing left align while textAlign is 3 returns it to 1; otherwise it becomes 3 and justify
     * is unselected.
     */
    public void toggleLeftAlign()
    {
    	if (bookInfo.textAlign == 3) {
    		bookInfo.textAlign = 1;
    	} else {
    		bookInfo.textAlign = 3;
    	}
    	updateTextAlignSelection();
        changed = true;
        updateTextAlignSelection();
        listener.onLinkSelected(1, true, 4, bookInfo);
    }
    
    /**
     * Nothing happens when AppPrefs already holds 2. When bookInfo.screenOrientation is 2 or the
     * current setting is 4, the change is flagged and sent to the listener with 2 as first
     * argument; in every other case the preference is saved and the buttons redrawn, but changed
     * stays as it is and the listener is not called.
     */
    public void setOnePageMode() {
    	if (AppPrefs.getPageConfig(context) == 2) {
    		return;
    	} else {
    		if (bookInfo.screenOrientation == 2 || AppPrefs.getPageConfig(context) == 4) {
            	changed = true;
            	AppPrefs.setPageConfig(context, 2);
            	updatePageModeSelection();
    			listener.onLinkSelected(2, true, 5, bookInfo);
    		} else {
            	AppPrefs.setPageConfig(context, 2);
            	updatePageModeSelection();
    		}
    	}
    }
    
    /**
     * Only applied when bookInfo.screenOrientation is 2; otherwise a short toast is shown and
     * AppPrefs stays as it was.
     */
    public void setTwoPageMode() {
    	if (AppPrefs.getPageConfig(context) == 3) {
    		return;
    	} else {
    		if (bookInfo.screenOrientation == 2) {
            	changed = true;
            	AppPrefs.setPageConfig(context, 3);
            	updatePageModeSelection();
    			listener.onLinkSelected(3, true, 5, bookInfo);
    		} else {
    			DialogUtil.showShortToast(context, R.string.double_page_mode_not_applied_in_portrait_device_mode);
    		}
    	}
    }

    /**
     * The pageDirection check comes first, so a book with pageDirection 3 gets the toast even when
     * scroll mode is already set. Each page-mode change passes its new value (2, 3 or 4) as first
     * argument and 5 as third.
     */
    public void setScrollMode() {
    	if (bookInfo.pageDirection == 3) {
    		DialogUtil.showShortToast(context, R.string.do_not_support_scroll_feature_for_vertial_RTL_books);
    	} else if (AppPrefs.getPageConfig(context) == 4) {
    		return;
    	} else {
    		changed = true;
        	AppPrefs.setPageConfig(context, 4);
        	updatePageModeSelection();
    		listener.onLinkSelected(4, true, 5, bookInfo);
    	}
    }

    /**
     * Does nothing when 1 is already stored; the three background methods all pass 1, true and 6
     * to the listener.
     */
    public void setWhiteBackground() {
    	if (AppPrefs.getBookBackground(context) != 1) {
    		changed = true;
    		AppPrefs.setBookBackground(context, 1);
    		updateBackgroundSelection();
    		listener.onLinkSelected(1, true, 6, bookInfo);
    	}
    }

    /**
     * Does nothing when 2 is already stored, otherwise stores it and redraws the three buttons.
     */
    public void setBlackBackground() {
    	if (AppPrefs.getBookBackground(context) != 2) {
    		changed = true;
    		AppPrefs.setBookBackground(context, 2);
    		updateBackgroundSelection();
    		listener.onLinkSelected(1, true, 6, bookInfo);
    	}
    }

    /**
     * Does nothing when 3 is already stored, otherwise stores it and redraws the three buttons.
     */
    public void setSepiaBackground() {
    	if (AppPrefs.getBookBackground(context) != 3) {
    		changed = true;
    		AppPrefs.setBookBackground(context, 3);
    		updateBackgroundSelection();
    		listener.onLinkSelected(1, true, 6, bookInfo);
    	}
    }

    // action 1 selects the font, action 2 starts downloading it
    final void onKoFontAction(int fontId, int action) {
    	if (action == 1) {
    		// Choosing the font already set only closes the list. The first ids of the other lists
    		// are not equal to 200100, so a reader whose fontType is 100100 who taps the first ko
    		// row gets fontType 200100 and a change, even though that row was already marked.
    		if (bookInfo.fontType == fontId) {
    			fontListContainer.setVisibility(View.GONE);
    			return;
    		}
    		// A font whose download button or progress view is visible cannot be selected yet;
    		// 200100 has no download controls and always passes this check.
    		if (fontId == 200101 && (koDownloadButton1.getVisibility() == View.VISIBLE || koDownloadProgress2.getVisibility() == View.VISIBLE)
    				|| fontId == 200102 && (koDownloadButton2.getVisibility() == View.VISIBLE || koDownloadProgress3.getVisibility() == View.VISIBLE)
    				|| fontId == 200103 && (koDownloadButton3.getVisibility() == View.VISIBLE || koDownloadProgress4.getVisibility() == View.VISIBLE)
    				|| fontId == 200104 && (koDownloadButton4.getVisibility() == View.VISIBLE || koDownloadProgress1.getVisibility() == View.VISIBLE)) {
    			return;
    		}
        	// The label and selection mark are redrawn from the new fontType, while the list stays
        	// open.
        	changed = true;
        	bookInfo.fontType = fontId;
        	updateFontTypeLabel();
        	updateFontSelection();
        	listener.onLinkSelected(1, true, 1, bookInfo);
    	} else if (action == 2) {
    		// Any positive value from getCurrentPage blocks a new download. With 0 or less, the
    		// row's button is swapped for its progress view and the id goes to onPageChanged; an
    		// id outside 200101 to 200104 changes no view but is still passed on.
    		if (listener.getCurrentPage() > 0) {
    			return;
    		}
    		if (fontId == 200101) {
    			koDownloadButton1.setVisibility(View.GONE);
    			koDownloadProgress2.setVisibility(View.VISIBLE);
    		} else if (fontId == 200102) {
    			koDownloadButton2.setVisibility(View.GONE);
    			koDownloadProgress3.setVisibility(View.VISIBLE);
    		} else if (fontId == 200103) {
    			koDownloadButton3.setVisibility(View.GONE);
    			koDownloadProgress4.setVisibility(View.VISIBLE);
    		} else if (fontId == 200104) {
    			koDownloadButton4.setVisibility(View.GONE);
    			koDownloadProgress1.setVisibility(View.VISIBLE);
    		}
    		listener.onPageChanged(fontId);
    	}
    }

    /**
     * Same rules as onKoFontAction for ids 300100 to 300103: action 1 selects, action 2 starts a
     * download, and any other action value does nothing.
     */
    final void onJaFontAction(int fontId, int action) {
    	if (action == 1) {
    		if (bookInfo.fontType == fontId) {
    			fontListContainer.setVisibility(View.GONE);
    			return;
    		}
    		// Here each button and progress suffix matches the id order, 1 to 300101 through 3 to
    		// 300103.
    		if (fontId == 300101 && (jaDownloadButton1.getVisibility() == View.VISIBLE || jaDownloadProgress1.getVisibility() == View.VISIBLE)
    				|| fontId == 300102 && (jaDownloadButton2.getVisibility() == View.VISIBLE || jaDownloadProgress2.getVisibility() == View.VISIBLE)
    				|| fontId == 300103 && (jaDownloadButton3.getVisibility() == View.VISIBLE || jaDownloadProgress3.getVisibility() == View.VISIBLE)) {
    			return;
    		}
        	changed = true;
        	bookInfo.fontType = fontId;
        	updateFontTypeLabel();
        	updateFontSelection();
        	listener.onLinkSelected(1, true, 1, bookInfo);
    	} else if (action == 2) {
    		if (listener.getCurrentPage() > 0) {
    			return;
    		}
    		if (fontId == 300101) {
    			jaDownloadButton1.setVisibility(View.GONE);
    			jaDownloadProgress1.setVisibility(View.VISIBLE);
    		} else if (fontId == 300102) {
    			jaDownloadButton2.setVisibility(View.GONE);
    			jaDownloadProgress2.setVisibility(View.VISIBLE);
    		} else if (fontId == 300103) {
    			jaDownloadButton3.setVisibility(View.GONE);
    			jaDownloadProgress3.setVisibility(View.VISIBLE);
    		}
    		listener.onPageChanged(fontId);
    	}
    }

    /**
     * Same rules as onKoFontAction for ids 100100 to 100106; the first font has no download
     * controls, so selecting it is never blocked.
     */
    final void onEnFontAction(int fontId, int action) {
    	if (action == 1) {
    		if (bookInfo.fontType == fontId) {
    			fontListContainer.setVisibility(View.GONE);
    			return;
    		}
    		if (fontId == 100101 && (enDownloadButton1.getVisibility() == View.VISIBLE || enDownloadProgress1.getVisibility() == View.VISIBLE)
    				|| fontId == 100102 && (enDownloadButton2.getVisibility() == View.VISIBLE || enDownloadProgress2.getVisibility() == View.VISIBLE)
    				|| fontId == 100103 && (enDownloadButton3.getVisibility() == View.VISIBLE || enDownloadProgress3.getVisibility() == View.VISIBLE)
    				|| fontId == 100104 && (enDownloadButton4.getVisibility() == View.VISIBLE || enDownloadProgress4.getVisibility() == View.VISIBLE)
    				|| fontId == 100105 && (enDownloadButton5.getVisibility() == View.VISIBLE || enDownloadProgress5.getVisibility() == View.VISIBLE)
    				|| fontId == 100106 && (enDownloadButton6.getVisibility() == View.VISIBLE || enDownloadProgress6.getVisibility() == View.VISIBLE)) {
    			return;
    		}
        	changed = true;
        	bookInfo.fontType = fontId;
        	updateFontTypeLabel();
        	updateFontSelection();
        	listener.onLinkSelected(1, true, 1, bookInfo);
    	} else if (action == 2) {
    		// As in the other languages, a positive getCurrentPage value stops the download from
    		// starting, and the views stay as they were.
    		if (listener.getCurrentPage() > 0) {
    			return;
    		}
    		if (fontId == 100101) {
    			enDownloadButton1.setVisibility(View.GONE);
    			enDownloadProgress1.setVisibility(View.VISIBLE);
    		} else if (fontId == 100102) {
    			enDownloadButton2.setVisibility(View.GONE);
    			enDownloadProgress2.setVisibility(View.VISIBLE);
    		} else if (fontId == 100103) {
    			enDownloadButton3.setVisibility(View.GONE);
    			enDownloadProgress3.setVisibility(View.VISIBLE);
    		} else if (fontId == 100104) {
    			enDownloadButton4.setVisibility(View.GONE);
    			enDownloadProgress4.setVisibility(View.VISIBLE);
    		} else if (fontId == 100105) {
    			enDownloadButton5.setVisibility(View.GONE);
    			enDownloadProgress5.setVisibility(View.VISIBLE);
    		} else if (fontId == 100106) {
    			enDownloadButton6.setVisibility(View.GONE);
    			enDownloadProgress6.setVisibility(View.VISIBLE);
    		}
    		listener.onPageChanged(fontId);
    	}
    }

	/**
	 * Every click is ignored while listener.isBookOpen() is false. Only the fixed controls bound
	 * in bindViews arrive here, because the font and download buttons have their own listeners.
	 */
	@Override
	public void onClick(View v)
    {
        if(listener.isBookOpen())
        {
            final int id = v.getId();
            if(id == R.id.font_size_minus)
            {
            	decreaseFontSize();
            }
            else if(id == R.id.font_size_plus)
            {
            	increaseFontSize();
            }
            else if(id == R.id.line_height_2)
            {
            	toggleLineHeight2();
            }
            else if(id == R.id.line_height_3)
            {
            	toggleLineHeight3();
            }
            else if(id == R.id.line_height_4)
            {
            	toggleLineHeight4();
            }
            else if(id == R.id.font_type_selected)
            {
            	showFontTypeList();
            }
            else if(id == R.id.text_align_justify)
            {
            	toggleJustify();
            }
            else if(id == R.id.text_align_left)
            {
            	toggleLeftAlign();
            }
            else if(id == R.id.config_one_page)
            {
            	setOnePageMode();
            }
            else if(id == R.id.config_two_page)
            {
            	setTwoPageMode();
            }
            else if(id == R.id.config_scroll_page)
            {
            	setScrollMode();
            }
            else if(id == R.id.book_background_white)
            {
            	setWhiteBackground();
            }
            else if(id == R.id.book_background_black)
            {
            	setBlackBackground();
            }
            else if(id == R.id.book_background_sepia)
            {
            	setSepiaBackground();
            }
        }
    }

    /**
     * Reports whether any setting changed since the last show; without a listener the result is
     * dropped.
     */
    @Override
    public void onDismiss()
    {
        if(listener != null)
            listener.onFullscreenChanged(changed);
    }

	/**
	 * Reads the state of the inherited popupWindow that show() displays.
	 */
	public boolean isPopupShowing()
	{
		return this.popupWindow.isShowing();
	}
}
