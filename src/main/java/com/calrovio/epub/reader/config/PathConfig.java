/*
 * Holds the app's storage paths, font and theme tables, timeout and store base as mutable statics.
 * Path fields are derived from appFolderName at class load and are rebuilt together by
 * setAppFolderName. The getters compose paths at call time from rootPath and the login and company
 * ids in AppPrefs. The font tables are arrays read at the same index.
 */
package com.calrovio.epub.reader.config;

import android.content.Context;

import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.util.FileUtil;

public class PathConfig {

    public static boolean useSdCard = false;

    public static String customRootPath = "";
    public static String appFolderName = "Sample Book Kit";

    /**
     * Derived from appFolderName once at class load; reassigning appFolderName alone leaves these
     * stale, so change it through setAppFolderName.
     */
    public static String rootPath = "/" + appFolderName;
    public static String authoringPackagePath = "/" + appFolderName + "/.authoring_pkg";
    public static String authoringTempPath = "/" + appFolderName + "/.authoring_temp/";

    public static String downloadCachePath = appFolderName + "/.cache/download";

    public static String koFontPath = rootPath + "/.fonts/ko";
    public static String jaFontPath = rootPath + "/.fonts/ja";
    public static String enFontPath = rootPath + "/.fonts/en";

    /**
     * Pairs with fontScaleSteps, 14 entries each: each scale is the size as a percentage of 16,
     * rounded half up, e.g. 14 gives 87.5 and then 88, and 38 gives 237.5 and then 238.
     */
    public static final int[] fontSizeSteps = {
            8, 12, 14, 16, 18, 20, 22, 24, 28, 32, 38, 44, 50, 60,
    };

    public static final int[] fontScaleSteps = {
            50, 75, 88, 100, 113, 125, 138, 150, 175, 200, 238, 275, 313, 375,
    };

    /**
     * The same 14 sizes and scales as fontSizeSteps and fontScaleSteps, kept as separate arrays.
     */
    public static final int[] fontSizeValues = {
            8, 12, 14, 16, 18, 20, 22, 24, 28, 32, 38, 44, 50, 60,
    };

    public static final int[] fontScaleValues = {
            50, 75, 88, 100, 113, 125, 138, 150, 175, 200, 238, 275, 313, 375,
    };

    /**
     * 14, the length of fontSizeSteps.
     */
    public static final int fontSizeCount = fontSizeSteps.length;

    /**
     * Static fields initialise in textual order, so the font URLs here and below see the font
     * paths declared above.
     */
    public static String enFontUrl = "file://" + FileUtil.buildPath(enFontPath, "");
    public static String temporaPath = "";
    public static String charisPath = "";

    public static String nanumMyeongjoPath = "";
    public static String ipaexmPath = "";

    public static String droidSerifPath = "";


    /**
     * themeIds, fontNames and fontFamilies each have 7 entries; fontNames and fontFamilies pair by
     * index, e.g. "Tempora LGC" with "Tempora".
     */
    public static final int[] themeIds = {
            100100, 100101, 100102, 100103, 100104, 100105, 100106
    };

    public static final String[] fontNames = {
            "Original", "Droid Sans", "Tempora LGC", "Charis SIL", "Droid Serif", "Cabin Regular", "Source Sans Pro"
    };

    public static final String[] fontFamilies = {
            "Default", "sans-serif", "Tempora", "CharisSIL", "DroidSerif", "Cabin", "SourceSansPro"
    };

    public static String koFontUrl = "file://" + FileUtil.buildPath(koFontPath, "");
    public static String nanumGothicPath = "";
    public static String ipaexgPath = "";

    /**
     * koFontIds, koFontNames and koFontTitles each have 5 entries; the ja tables below each have
     * 4.
     */
    public static final int[] koFontIds = {
        200100, 200101, 200102, 200103, 200104
    };

    public static final String[] koFontNames = {
            "원본 글꼴", "드로이드 산스", "koPub바탕", "나눔 바탕", "나눔 돋움",
    };

    public static final String[] koFontTitles = {
            "원본 글꼴", "고딕", "바탕", "나눔명조','바탕", "나눔고딕",
    };

    public static String jaFontUrl = "file://" + FileUtil.buildPath(jaFontPath, "");
    public static String cabinPath = "";
    public static String sourceSansProPath = "";

    public static final int[] jaFontIds = {
        300100, 300101, 300102, 300103
    };

    public static final String[] jaFontNames = {
            "デフォルト", "Droid Sans", "IPAex明朝", "IPAexゴシック"
    };

    public static final String[] jaFontTitles = {
            "デフォルト", "Gothic", "IPAexMincho", "IPAexGothic"
    };

    public static int timeoutMillis = 5000;

    /**
     * Base of the store server, e.g. "http://127.0.0.1:8081". Empty keeps the store's own
     * addresses.
     */
    public static String storeBase = "";

    /**
     * A store address moved onto storeBase when one is set: scheme and host are replaced, the path
     * is kept. E.g. "https://www.bookstore.example/" gives storeBase + "/".
     */
    public static String storeUrl(String url) {
        // The path starts at the first '/' after "//"; a url with no '/' after the host makes
        // indexOf return -1, and substring then throws StringIndexOutOfBoundsException.
        return storeBase.isEmpty() ? url : storeBase + url.substring(url.indexOf('/', url.indexOf("//") + 2));
    }

    public static String getOpdsImageCachePath() {
        return rootPath + "/.cache/opds_img";
    }

    /**
     * With useSdCard the company id segment is left out: for login "u1" the path is "/Sample Book
     * Kit/.epub_pkg/u1" instead of "/Sample Book Kit/.epub_pkg/<company>/u1".
     */
    public static String getEpubPackagePath(Context context) {
        String loginId = AppPrefs.getLoginId(context);

        if (useSdCard) return rootPath + "/.epub_pkg" + "/" + loginId;

        return rootPath + "/.epub_pkg" + "/" + AppPrefs.getCompanyId(context) + "/" + loginId;
    }

    /**
     * Rebuilds every path and URL derived from appFolderName; a value copied before this call
     * keeps the old folder, while the getters read rootPath fresh.
     */
    public static void setAppFolderName(String name) {
        appFolderName = name;
        rootPath = "/" + appFolderName;
        koFontPath = rootPath + "/.fonts/ko";
        jaFontPath = rootPath + "/.fonts/ja";
        enFontPath = rootPath + "/.fonts/en";

        koFontUrl = "file://" + FileUtil.buildPath(koFontPath, "");
        jaFontUrl = "file://" + FileUtil.buildPath(jaFontPath, "");
        enFontUrl = "file://" + FileUtil.buildPath(enFontPath, "");

        authoringPackagePath = "/" + appFolderName + "/.authoring_pkg";
        authoringTempPath = "/" + appFolderName + "/.authoring_temp/";

        downloadCachePath = appFolderName + "/.cache/download";
    }

    public static String getThumbnailCachePath(Context context) {
        return rootPath + "/.cache/thumbnail" + "/" + AppPrefs.getCompanyId(context);
    }

}
