/*
 * An Android screen that shows a book's table of contents, bookmarks, pen highlights, memos,
 * images and tables in tabs, and hands the chosen location back to the reader screen through
 * setResult. onCreate reads the book settings and caller from the intent, binds the views and
 * adapters, registers a broadcast receiver, and then reopens the tab stored in AppPrefs. Tab
 * buttons post numbered messages to uiHandler. The load methods fill each shared item list once,
 * guarded by its loaded flag, and deletions or configuration changes clear that flag so the list
 * reloads. notifyReaderTocOpened and notifyReaderTocClosed bracket the screen's life with calls
 * into the calling reader's static instance, and every exit goes through finishWithResult so that
 * the close call happens.
 */
package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.adapter.BookMarkAdapter;
import com.calrovio.epub.reader.adapter.ImageListAdapter;
import com.calrovio.epub.reader.adapter.MemoListAdapter;
import com.calrovio.epub.reader.adapter.PenListAdapter;
import com.calrovio.epub.reader.adapter.TableListAdapter;
import com.calrovio.epub.reader.adapter.TocAdapter;
import com.calrovio.epub.reader.config.Flags;
import com.calrovio.epub.reader.custom.PageDrawListener;
import com.calrovio.epub.reader.database.AltBookMarkStore;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.database.BookStore;
import com.calrovio.epub.reader.database.BookmarkDao;
import com.calrovio.epub.reader.database.BookmarkStore;
import com.calrovio.epub.reader.database.PenDataStoreImpl;
import com.calrovio.epub.reader.database.PenDatabase;
import com.calrovio.epub.reader.database.TagStore;
import com.calrovio.epub.reader.database.TocPageLocator;
import com.calrovio.epub.reader.entity.AnnotationEntity;
import com.calrovio.epub.reader.entity.ContentItem;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.entity.TocItem;
import com.calrovio.epub.reader.main.ReaderBaseActivity;
import com.calrovio.epub.reader.util.DeviceUtil;
import com.calrovio.epub.reader.util.DialogUtil;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Besides tab and row clicks, it receives PageDrawListener.onPagePositioned callbacks, which set
 * the checked state of rows in the current tab while delete mode is on.
 */
public class TocList extends ReaderBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, PageDrawListener {

    private LinearLayout contentsLayout = null;
    private Button tocButton = null;
    private Button bookMarkButton = null;
    private Button penButton = null;
    private Button memoButton = null;
    private Button imgButton = null;
    private Button tableButton = null;
    private Button deleteButton = null;
    private ImageView closeButton = null;
    /**
     * Stays -1 until findTocIndex returns a value. The old value is passed back into findTocIndex
     * on each reload.
     */
    int currentTocIndex = -1;
    /**
     * Set to false after the first scroll and never reset. A reload after a configuration change
     * therefore keeps the list's scroll position instead of jumping again.
     */
    private boolean initialScrollPending = true;

    private LinearLayout leftCoverImgPage;
    private LinearLayout rightCoverImgPage;
    private LinearLayout leftPageGubunLine;
    private LinearLayout rightPageGubunLine;

    private ImageView coverImgLeft = null;
    private ImageView coverImgRight = null;
    private TextView creatorLeft = null;
    private TextView creatorRight = null;
    private TextView bookTitle = null;

    private ListView tocListView;
    private ListView bookMarkListView;
    private ListView penListView;
    private ListView memoListView;
    private GridView imgGridView;
    private ListView tableListView;

    TocAdapter tocAdapter;
    BookMarkAdapter bookMarkAdapter;
    PenListAdapter penAdapter;
    MemoListAdapter memoAdapter;
    ImageListAdapter imgAdapter;
    TableListAdapter tableAdapter;

    /**
     * The load methods clear and refill these lists in place and then call notifyDataSetChanged.
     * No new list is ever assigned to these fields.
     */
    ArrayList tocItems = new ArrayList();
    ArrayList bookMarkItems = new ArrayList();
    ArrayList penItems = new ArrayList();
    ArrayList memoItems = new ArrayList();
    ArrayList imgItems = new ArrayList();
    ArrayList tableItems = new ArrayList();

    /**
     * Read from the intent in dismissLoadingOrRefresh, and its orientation and pageSpread fields
     * are overwritten in onConfigurationChanged. bindViews reads epubFormat from it, so it must be
     * set before the views are bound.
     */
    EntityBookInfo bookInfo;
    /**
     * Defaults to 0 when the intent has no page number, and it is passed straight to findTocIndex.
     */
    int pageNumber;
    /**
     * Decides which reader screen's static instance is notified when the list opens and closes. It
     * is dereferenced with equals in several places, so the intent must supply it.
     */
    private String caller;
    /**
     * Compared against each TOC entry's src to mark the current chapter. length() is called on it,
     * so it must not be null.
     */
    private String currentPageUrl;

    /**
     * initContent creates all of these. bookMarkLoader and penLoader come from the switch there,
     * and imgLoader is created only when Flags.showHints is on.
     */
    TocPageLocator tocLoader = null;
    BookStore bookMarkLoader = null;
    BookmarkStore penLoader = null;
    TagStore imgLoader = null;

    /**
     * Each flag is true once its list has been filled. Clearing it makes the next load call query
     * the store again.
     */
    boolean tocLoaded = false;
    boolean bookMarksLoaded = false;
    boolean penItemsLoaded = false;
    boolean memoItemsLoaded = false;
    boolean imgItemsLoaded = false;
    boolean tableItemsLoaded = false;

    /**
     * Counts every row deleted on any tab, bookmarks, images and tables included. Every result
     * intent reports it as intent_deleted_pen_all_count, except the popup path in
     * onActivityResult, which sends 0.
     */
    private int deletedPenCount = 0;
    /**
     * True only after a caller instance was found and told the list opened. The open and close
     * calls copy it into tocAdapter.selectionEnabled.
     */
    private boolean syncedWithReader = false;
    /**
     * Messages 1 to 6 are the TOC, bookmark, pen, memo, image and table tabs, in that order.
     * showX, selectInitialTab and deleteChecked all use these numbers.
     */
    private final Handler uiHandler = new TocMessageHandler(this);

    /**
     * Registered in initContent for five actions and unregistered in onDestroy.
     */
    BroadcastReceiver pageReceiver = new TocListBroadcastReceiver(this);

    /**
     * Used as the pageSpread value 1 in onConfigurationChanged.
     */
    private final int firstConstant = 1;
    private final int secondConstant = 2;

    /**
     * Unlike finishWithResult(RESULT_CANCELED), this returns RESULT_CANCELED with no data intent,
     * so the caller receives no deleted count. It still tells the reader the list closed before
     * finishing.
     */
    final void finishCancelled() {
        notifyReaderTocClosed();
        setResult(RESULT_CANCELED);
        finish();
    }

    final void loadTocItems() {
        // The tab is shown on every call, even when the list is already loaded, so switching back
        // to it shows the cached rows.
        showTab(1);
        if (!tocLoaded) {
            tocItems.clear();

            // findTocIndex fills tocItems and returns the current entry's index. The previous
            // index and "99" are passed through unchanged.
            this.currentTocIndex = tocLoader.findTocIndex(tocItems, bookInfo, pageNumber, currentTocIndex, "99");

            // Headers are inserted after the index was computed, so currentTocIndex may point
            // before its entry's shifted position.
            addSectionHeaders();

            tocLoaded = true;

            if (tocItems.size() != 0) {
                markCurrentTocItem();
                tocAdapter.notifyDataSetChanged();

                if (initialScrollPending) {
                    initialScrollPending = false;
                    // The scroll target is counted from the end of the list. For example, 20 rows
                    // give tocLen 19, and with currentTocIndex 5 this gives 19 - 5 - 2 = 12, so
                    // row 12 is placed at the top. No scroll happens while the index is negative.
                    int tocLen = tocItems.size() - 1;
                    int first = tocLen - currentTocIndex - 2;
                    if (currentTocIndex >= 0) {
                        tocListView.setSelectionFromTop(first, 0);
                    }
                }
            }
        }
    }

    /**
     * Only the first entry whose src equals currentPageUrl is marked. An empty URL marks nothing,
     * and flags that are already set are not cleared.
     */
    final void markCurrentTocItem() {
        if (currentPageUrl.length() > 0) {
            int tocLen = tocItems.size();
            for (int i = 0; i < tocLen; i++) {
                TocItem tocItem = (TocItem) tocItems.get(i);
                if (currentPageUrl.equals(tocItem.src)) {
                    tocItem.selected = true;
                    break;
                }
            }
        }
    }

    // 목차 섹션 구분 추가
    final void addSectionHeaders() {
        int tocLen = tocItems.size();
        int tocIndex = -1;
        int landmarkIndex = -1;
        int pageListIndex = -1;
        int illustIndex = -1;
        boolean tocExist = false;
        boolean landmarkExist = false;
        boolean pageListExist = false;
        boolean illustExist = false;

        // section 구분하에 둘 index 위치 찾기 & 각 section 존재 여부 확인하기
        for (int i = 0; i < tocLen; i++) {
            TocItem tocItem = (TocItem) tocItems.get(i);
            String toctype = tocItem.tocType;

            // An empty tocType and "1" both count as ordinary TOC entries. Only the first index of
            // each type is recorded, and later rows of a type already found match no branch.
            if (!tocExist && (toctype.equals("") || toctype.equals("1"))) {
                tocIndex = i;
                tocExist = true;
            } else if (!landmarkExist && toctype.equals("2")) {
                landmarkIndex = i;
                landmarkExist = true;
            } else if (!pageListExist && toctype.equals("3")) {
                pageListIndex = i;
                pageListExist = true;
            } else if (!illustExist && toctype.equals("4")) {
                illustIndex = i;
                illustExist = true;
            }
        }

        int secCount = 0;
        if (tocExist) {
            secCount += 1;
        }
        if (landmarkExist) {
            secCount += 1;
        }
        if (pageListExist) {
            secCount += 1;
        }
        if (illustExist) {
            secCount += 1;
        }

        // The second branch is taken whenever any landmark, page list or illustration section
        // exists. For example, a book with only landmarks has secCount 1 but still gets a "[
        // Landmark ]" header and indentation. Only plain TOC rows, or none at all, skip the
        // headers.
        if (secCount <= 1 && landmarkExist != true && pageListExist != true && illustExist != true) {    // section 한 개면 구분 안함
            tocAdapter.indentEnabled = false;
        } else {    // 두 개 이상 section
            // Each inserted header moves every later row down by one, so the offset grows with
            // each insert. With TOC at 0 and landmarks at 10, the headers go in at 0 and at 10 + 1
            // = 11. These offsets assume the sections' first rows appear in TOC, landmark, page
            // list, illustration order.
            int lastConstant = 0;
            if (tocExist == true) {
                TocItem sectionItem = new TocItem();
                // Header rows use type "88" and completeYn "Y".
                sectionItem.tocType = "88";
                sectionItem.title = "[ TOC ]";
                sectionItem.completeYn = "Y";

                tocItems.add(tocIndex + lastConstant, sectionItem);
                lastConstant += 1;
            }
            if (landmarkExist == true) {
                TocItem sectionItem = new TocItem();
                sectionItem.tocType = "88";
                sectionItem.title = "[ Landmark ]";
                sectionItem.completeYn = "Y";

                tocItems.add(landmarkIndex + lastConstant, sectionItem);
                lastConstant += 1;
            }
            if (pageListExist == true) {
                TocItem sectionItem = new TocItem();
                sectionItem.tocType = "88";
                sectionItem.title = "[ Page List ]";
                sectionItem.completeYn = "Y";

                tocItems.add(pageListIndex + lastConstant, sectionItem);
                lastConstant += 1;
            }
            if (illustExist == true) {
                TocItem sectionItem = new TocItem();
                sectionItem.tocType = "88";
                sectionItem.title = "[ List Of Illustrations ]";
                sectionItem.completeYn = "Y";

                tocItems.add(illustIndex + lastConstant, sectionItem);
                lastConstant += 1;
            }

            // Tells the adapter to indent rows under the inserted headers.
            tocAdapter.indentEnabled = true;
        }
    }

    /**
     * Tab 3 holds bookmarks; the number is also what showTab stores in AppPrefs. The list is
     * filled by addBookToList and queried only while bookMarksLoaded is false.
     */
    final void loadBookMarks() {
        showTab(3);
        if (!bookMarksLoaded) {
            bookMarkItems.clear();

            bookMarkLoader.addBookToList(bookMarkItems, bookInfo);

            bookMarksLoaded = true;

            if (bookMarkItems.size() != 0) {
                bookMarkAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Tab 4 holds pen items. penLoader.insertBookmarks is the call that fills penItems here, and
     * the list is read back right after it.
     */
    final void loadPens() {
        showTab(4);
        if (!penItemsLoaded) {
            penItems.clear();

            penLoader.insertBookmarks(penItems, bookInfo);

            penItemsLoaded = true;

            if (penItems.size() != 0) {
                penAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Tab 5 holds memos. penLoader.deleteBookmarks is the call that fills memoItems here, and the
     * list size is checked right after it.
     */
    final void loadMemos() {
        showTab(5);
        if (!memoItemsLoaded) {
            memoItems.clear();

            penLoader.deleteBookmarks(memoItems, bookInfo);

            memoItemsLoaded = true;

            if (memoItems.size() != 0) {
                memoAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Images and tables share imgLoader, which tells them apart by its third argument: 1 here and
     * 2 in loadTables. imgLoader exists only when Flags.showHints is on.
     */
    final void loadImages() {
        showTab(6);
        if (!imgItemsLoaded) {
            imgItems.clear();

            imgLoader.loadTags(imgItems, bookInfo, 1);
            imgItemsLoaded = true;
            if (imgItems.size() != 0) {
                imgAdapter.notifyDataSetChanged();
            }
        }
    }

    final void loadTables() {
        showTab(7);
        if (!tableItemsLoaded) {
            tableItems.clear();

            imgLoader.loadTags(tableItems, bookInfo, 2);

            tableItemsLoaded = true;
            if (tableItems.size() != 0) {
                tableAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * These only post a message. The tab's list is loaded later, when uiHandler handles it, not
     * inside the click.
     */
    private void showToc() {
        uiHandler.sendEmptyMessage(1);
    }

    private void showBookMarks() {
        uiHandler.sendEmptyMessage(2);
    }

    private void showPens() {
        uiHandler.sendEmptyMessage(3);
    }

    private void showMemos() {
        uiHandler.sendEmptyMessage(4);
    }

    private void showImages() {
        uiHandler.sendEmptyMessage(5);
    }

    private void showTables() {
        uiHandler.sendEmptyMessage(6);
    }

    /**
     * Goes through the cancel path, which still reports RESULT_OK with intent_toc_list_click
     * false.
     */
    private void closeList() {
        finishWithResult(RESULT_CANCELED);
    }

    /**
     * The first press enters check mode, setting checkMode 1 and clearing all checks on the
     * current tab. The second press leaves it and deletes whatever rows are checked.
     */
    private void toggleDeleteMode() {
        if (deleteButton.isSelected() == false) {
            deleteButton.setSelected(true);
            setCheckedState(1);
        } else {
            deleteButton.setSelected(false);
            deleteChecked();
        }
    }

    /**
     * Acts only on the tab whose button is selected, and deletes checked rows one at a time. For
     * example, three bookmarks with two checked lead to two saveBookList calls, each with a
     * one-item list. delCount and deletedPenCount each rise by 2, bookMarksLoaded is cleared and
     * message 2 reloads the tab. If nothing was checked, check mode is simply turned off.
     */
    private void deleteChecked() {
        if (bookMarkButton.isSelected()) {
            int delCount = 0;
            for (int i = 0; i < bookMarkItems.size(); i++) {
                if (((AnnotationEntity) bookMarkItems.get(i)).checked == 1) {
                    deletedPenCount++;
                    delCount++;
                    ArrayList<AnnotationEntity> delItem = new ArrayList<>();
                    delItem.add((AnnotationEntity) bookMarkItems.get(i));
                    bookMarkLoader.saveBookList(delItem);
                }
            }
            if (delCount == 0) {
                setCheckedState(0);
            } else {
                bookMarksLoaded = false;
                uiHandler.sendEmptyMessage(2);
            }
        } else if (penButton.isSelected()) {
            int delCount = 0;
            for (int i = 0; i < penItems.size(); i++) {
                if (((AnnotationEntity) penItems.get(i)).checked == 1) {
                    deletedPenCount++;
                    delCount++;
                    penLoader.updateBookmark(((AnnotationEntity) penItems.get(i)));
                }
            }
            if (delCount == 0) {
                setCheckedState(0);
            } else {
                penItemsLoaded = false;
                uiHandler.sendEmptyMessage(3);
            }
        } else if (memoButton.isSelected()) {
            int delCount = 0;
            for (int i = 0; i < memoItems.size(); i++) {
                if (((AnnotationEntity) memoItems.get(i)).checked == 1) {
                    deletedPenCount++;
                    delCount++;
                    penLoader.updateBookmark((AnnotationEntity) memoItems.get(i));
                }
            }
            if (delCount == 0) {
                setCheckedState(0);
            } else {
                memoItemsLoaded = false;
                uiHandler.sendEmptyMessage(4);
            }
        } else if (imgButton.isSelected()) {
            int delCount = 0;
            for (int i = 0; i < imgItems.size(); i++) {
                if (((ContentItem) imgItems.get(i)).checked == 1) {
                    deletedPenCount++;
                    delCount++;
                    imgLoader.markDeleted((ContentItem) imgItems.get(i));
                }
            }
            if (delCount == 0) {
                setCheckedState(0);
            } else {
                imgItemsLoaded = false;
                uiHandler.sendEmptyMessage(5);
            }
        } else if (tableButton.isSelected()) {
            int delCount = 0;
            for (int i = 0; i < tableItems.size(); i++) {
                if (((ContentItem) tableItems.get(i)).checked == 1) {
                    deletedPenCount++;
                    delCount++;
                    imgLoader.markDeleted((ContentItem) tableItems.get(i));
                }
            }
            if (delCount == 0) {
                setCheckedState(0);
            } else {
                tableItemsLoaded = false;
                uiHandler.sendEmptyMessage(6);
            }
        }
    }

    /**
     * Rows with an empty src do nothing, and the list stays open.
     */
    private void openTocItem(int pos) {
        TocItem tocItem = (TocItem) tocItems.get(pos);

        if (tocItem.src.length() != 0) {
            Intent intent = new Intent();
            intent.putExtra("intent_toc_list_click", true);
            intent.putExtra("intent_now_spine_index", tocItem.spineIndex);
            intent.putExtra("intent_now_fragment_id", tocItem.fragmentId);

            // A spineIndex of -1 means the target is sent by src instead. The file must exist on
            // disk first; otherwise a toast is shown and the list stays open.
            if (tocItem.spineIndex == -1) {
                if (!isFileAvailable(tocItem.src)) {
                    return;
                }

                intent.putExtra("intent_src", tocItem.src);
            }

            // The absolute page is the spine's start page plus the page within the spine, for
            // example 40 + 3 = 43. Any completeYn other than "Y" sends page 0.
            if (tocItem.completeYn.equals("Y")) {
                int startPage = tocItem.distancePage;
                int pageNumber = tocItem.page + startPage;
                intent.putExtra("intent_now_page", pageNumber);
            } else {
                intent.putExtra("intent_now_page", 0);
            }
            // finishWithResult(RESULT_OK) below keeps this result intent, because only the
            // RESULT_CANCELED branch replaces it.
            intent.putExtra("intent_deleted_pen_all_count", deletedPenCount);

            setResult(RESULT_OK, intent);
            finishWithResult(RESULT_OK);
        }
    }

    private void loadCoverImage(ImageView view) {
        String bookName;
        // An epubFormat of 1000 picks the PDF placeholder name, and every other format uses the
        // EPUB one. The name is passed to both loaders.
        if (bookInfo.epubFormat == 1000) {
            bookName = "img/blank_book_PDF.png";
        } else {
            bookName = "img/blank_book_EPUB.png";
        }

        // The real cover is decoded at width 768 only when both coverContent and coverImg are set.
        // Otherwise the placeholder asset is drawn at width 200.
        if (bookInfo.coverContent.equals("") == false && bookInfo.coverImg.equals("") == false) {
            int coverWidth = 768;
            Bitmap coverImage = ReaderUtil.loadCoverImage(context, coverWidth, bookName, bookInfo.opfDir, bookInfo.coverImg, bookInfo.epubFileName, bookInfo.drmId, bookInfo.drmVersion, "default").bitmap;
            view.setImageBitmap(coverImage);
        } else {
            int coverWidth = 200;
            Bitmap coverImage = ReaderUtil.decodeAssetBitmap(context, bookName, coverWidth);
            view.setImageBitmap(coverImage);
        }
    }

    /**
     * Unlike pens and memos, the bookmark's page is sent as stored, without adding distancePage.
     * The fragment id is always empty.
     */
    private void openBookMark(int pos) {
        AnnotationEntity bookMarkItem = (AnnotationEntity) bookMarkItems.get(pos);

        Intent intent = new Intent();
        intent.putExtra("intent_toc_list_click", true);
        intent.putExtra("intent_now_spine_index", bookMarkItem.spineIndex);
        intent.putExtra("intent_now_book_mark_date", bookMarkItem.bookmarkDate);
        intent.putExtra("intent_now_fragment_id", "");

        if (bookMarkItem.completeYn.equals("Y")) {
            intent.putExtra("intent_now_page", bookMarkItem.page);
        } else {
            intent.putExtra("intent_now_page", 0);
        }
        intent.putExtra("intent_deleted_pen_all_count", deletedPenCount);

        setResult(RESULT_OK, intent);
        finishWithResult(RESULT_OK);
    }

    /**
     * A completed pen item's page is page + distancePage, in the same way as a TOC entry. penDate
     * is sent under intent_now_pen_date.
     */
    private void openPen(int pos) {
        AnnotationEntity annItem = (AnnotationEntity) penItems.get(pos);

        Intent intent = new Intent();
        intent.putExtra("intent_toc_list_click", true);
        intent.putExtra("intent_now_spine_index", annItem.spineIndex);
        intent.putExtra("intent_now_pen_date", annItem.penDate);

        if (annItem.completeYn.equals("Y")) {
            int startPage = annItem.distancePage;
            int pageNumber = annItem.page + startPage;
            intent.putExtra("intent_now_page", pageNumber);
        } else {
            intent.putExtra("intent_now_page", 0);
        }

        intent.putExtra("intent_deleted_pen_all_count", deletedPenCount);
        setResult(RESULT_OK, intent);
        finishWithResult(RESULT_OK);
    }

    /**
     * Resolves src against the directory that contains the OPF file, then drops everything from
     * the first '#'. For example, a resolved "x/ch1.xhtml#s2" is checked as "x/ch1.xhtml". A
     * missing file shows a toast and returns false.
     */
    private boolean isFileAvailable(String srcPage) {
        String contentPath = bookInfo.opfDir + "/" + bookInfo.opfName;
        File opfFile = new File(contentPath);
        String contentReferenced = ReaderUtil.resolveRelativePath(srcPage, opfFile.getParent() + "/");
        int hashIndex = contentReferenced.indexOf('#');
        String imagePath = hashIndex != -1 ? contentReferenced.substring(0, hashIndex) : contentReferenced;

        boolean fileExists = FileUtil.fileExists(imagePath);
        if (fileExists == false) {
            DialogUtil.showShortToastText(context, context.getString(R.string.file_not_found));
        }

        return fileExists;
    }

    /**
     * Builds the same result as openPen, from the memo list instead of the pen list.
     */
    private void openMemo(int pos) {
        AnnotationEntity annItem = (AnnotationEntity) memoItems.get(pos);

        Intent intent = new Intent();
        intent.putExtra("intent_toc_list_click", true);
        intent.putExtra("intent_now_spine_index", annItem.spineIndex);
        intent.putExtra("intent_now_pen_date", annItem.penDate);

        if (annItem.completeYn.equals("Y")) {
            int startPage = annItem.distancePage;
            int pageNumber = annItem.page + startPage;
            intent.putExtra("intent_now_page", pageNumber);
        } else {
            intent.putExtra("intent_now_page", 0);
        }

        intent.putExtra("intent_deleted_pen_all_count", deletedPenCount);
        setResult(RESULT_OK, intent);
        finishWithResult(RESULT_OK);
    }

    /**
     * Every image's src is sent along with the tapped position, so the popup gets the whole list.
     * Request code 1 is matched in onActivityResult.
     */
    private void openImagePopup(int pos) {
        ArrayList<String> imagePaths = new ArrayList<String>();

        for (int i = 0; i < imgItems.size(); i++) {
            String imagePath = ((ContentItem) imgItems.get(i)).imgSrc;
            imagePaths.add(imagePath);
        }
        String imagePath = bookInfo.opfDir + ((ContentItem) imgItems.get(pos)).imgSrc;

        Uri imageUri = Uri.fromFile(new File(imagePath));
        String data = imageUri.toString();

        Intent intent = new Intent(context, ImagePopup.class);
        intent.putExtra("intent_epub_format", bookInfo.epubFormat);
        intent.putExtra("intent_epub_file_name", bookInfo.epubFileName);
        intent.putExtra("intent_drm_id", bookInfo.drmId);
        intent.putExtra("intent_drm_version", bookInfo.drmVersion);
        intent.putExtra("intent_opf_dir", bookInfo.opfDir);
        intent.putExtra("intent_image_file_src", "");
        intent.putStringArrayListExtra("intent_image_list", imagePaths);
        intent.putExtra("intent_image_position", pos);

        startActivityForResult(intent, 1);
        overridePendingTransition(0, 0);
    }

    /**
     * The three lists are index-aligned with tableItems, and the single-value extras are sent
     * empty. Request code 2 is matched in onActivityResult.
     */
    private void openTablePopup(int pos) {
        ArrayList<String> originPaths = new ArrayList<String>();
        ArrayList<String> heads = new ArrayList<String>();
        ArrayList<String> tables = new ArrayList<String>();

        for (int i = 0; i < tableItems.size(); i++) {
            String originPath = ((ContentItem) tableItems.get(i)).tableUrl;
            originPaths.add(originPath);

            String head = ((ContentItem) tableItems.get(i)).htmlHead;
            heads.add(head);

            String table = ((ContentItem) tableItems.get(i)).tableHtml;
            tables.add(table);
        }

        Intent intent = new Intent(context, WebviewPopup.class);
        intent.putExtra("intent_now_settings", bookInfo);
        intent.putExtra("intent_opf_dir", bookInfo.opfDir);

        intent.putExtra("intent_origin_path", "");
        intent.putExtra("intent_head", "");
        intent.putExtra("intent_table", "");

        intent.putStringArrayListExtra("intent_origin_path_list", originPaths);
        intent.putStringArrayListExtra("intent_head_list", heads);
        intent.putStringArrayListExtra("intent_table_list", tables);
        intent.putExtra("intent_table_position", pos);
        startActivityForResult(intent, 2);
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The "zh" language code reuses the Korean layout. Any code other than ko, ja or zh gets
        // the default layout.
        String langCode = DeviceUtil.getLanguageCode(context);
        if (langCode.equals("ko")) {
            setContentView(R.layout.epub_toc_list_ko);
        } else if (langCode.equals("ja")) {
            setContentView(R.layout.epub_toc_list_ja);
        } else if (langCode.equals("zh")) {
            setContentView(R.layout.epub_toc_list_ko);
        } else {
            setContentView(R.layout.epub_toc_list);
        }

        // The order matters. The intent extras must be read before bindViews, which uses
        // bookInfo.epubFormat. Views must be bound before initContent sets their text.
        // notifyReaderTocOpened comes last because it writes to tocAdapter.
        dismissLoadingOrRefresh();
        bindViews();
        initContent();
        notifyReaderTocOpened();
    }

    @Override
    protected void onDestroy() {
        DeviceUtil.recycleImage(coverImgLeft);
        DeviceUtil.recycleImage(coverImgRight);
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. Any exception here is ignored.
        try {
            unregisterReceiver(pageReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean unused = false;
        // Volume keys return true without reaching super, which stops the default key handling.
        // The menu key closes the list and still falls through to super.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                unused = true;
                break;
            case KeyEvent.KEYCODE_MENU:
                closeList();
                break;
        }

        if (!unused) {
            unused = super.onKeyDown(keyCode, event);
        }
        return unused;
    }

    /**
     * super is not called; finishWithResult ends the activity after telling the reader.
     */
    @Override
    public void onBackPressed() {
        finishWithResult(RESULT_CANCELED);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A RESULT_OK from a popup must carry a valid intent_position. The position indexes
        // imgItems or tableItems directly, and -1 would fail. The page is page + distancePage
        // whatever completeYn holds, and the deleted count is sent as 0.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    int intent_position = data.getIntExtra("intent_position", -1);
                    ContentItem imageFileItem = (ContentItem) imgItems.get(intent_position);
                    Intent intent = new Intent();
                    intent.putExtra("intent_toc_list_click", true);
                    intent.putExtra("intent_now_spine_index", imageFileItem.spineIndex);
                    intent.putExtra("intent_now_fragment_id", "");
                    intent.putExtra("intent_now_page", imageFileItem.page + imageFileItem.distancePage);
                    intent.putExtra("intent_deleted_pen_all_count", 0);

                    setResult(RESULT_OK, intent);
                    finishWithResult(RESULT_OK);
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    int intent_position = data.getIntExtra("intent_position", -1);
                    ContentItem imageFileItem = (ContentItem) tableItems.get(intent_position);
                    Intent intent = new Intent();
                    intent.putExtra("intent_toc_list_click", true);
                    intent.putExtra("intent_now_spine_index", imageFileItem.spineIndex);
                    intent.putExtra("intent_now_fragment_id", "");
                    intent.putExtra("intent_now_page", imageFileItem.page + imageFileItem.distancePage);
                    intent.putExtra("intent_deleted_pen_all_count", 0);

                    setResult(RESULT_OK, intent);
                    finishWithResult(RESULT_OK);
                }
                break;
        }
    }

    /**
     * The parameter is a result code. For RESULT_CANCELED the caller still receives RESULT_OK with
     * intent_toc_list_click false and the deleted count. For RESULT_OK the intent set earlier by
     * the caller of this method is kept.
     */
    private void finishWithResult(int cancelled) {
        notifyReaderTocClosed();
        if (cancelled == RESULT_CANCELED) {
            Intent intent = new Intent();
            intent.putExtra("intent_toc_list_click", false);
            intent.putExtra("intent_deleted_pen_all_count", deletedPenCount);

            setResult(RESULT_OK, intent);
        }
        finish();
    }

    @Override
    public void onClick(View view) {
        // selectTab runs first, so the button states and check mode are updated before the tab's
        // message is posted. The delete and close ids match no branch in selectTab.
        selectTab(view.getId());

        int viewId = view.getId();
        if (viewId == R.id.toc_btn) {
            showToc();
        } else if (viewId == R.id.book_mark_btn) {
            showBookMarks();
        } else if (viewId == R.id.pen_btn) {
            showPens();
        } else if (viewId == R.id.memo_btn) {
            showMemos();
        } else if (viewId == R.id.img_btn) {
            showImages();
        } else if (viewId == R.id.table_btn) {
            showTables();
        } else if (viewId == R.id.delete_btn) {
            toggleDeleteMode();
        } else if (viewId == R.id.close_btn) {
            closeList();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // While synced, the reader is first told the list closed. TOC rows whose completeYn is
        // "MathML" are reset to "N", and the adapter is refreshed only if one changed.
        if (syncedWithReader) {
            notifyReaderTocClosed();
            boolean MathML = false;
            int count = tocAdapter.getCount();
            for (int i = 0; i < count; i++) {
                TocItem tocItem = (TocItem) tocAdapter.getItem(i);
                if (tocItem.completeYn.equals("MathML")) {
                    tocItem.completeYn = "N";
                    MathML = true;
                }
            }

            if (MathML) {
                tocAdapter.notifyDataSetChanged();
            }
        }

        // Clearing the flags makes selectInitialTab below reload the lists for the new
        // configuration. Image and table flags are cleared only when those tabs exist.
        tocLoaded = false;
        bookMarksLoaded = false;
        penItemsLoaded = false;
        memoItemsLoaded = false;

        if (Flags.showHints) {
            imgItemsLoaded = false;
            tableItemsLoaded = false;
        }

        // current orientation
        if (DeviceUtil.getOrientation(context) == Configuration.ORIENTATION_PORTRAIT) {
            // Page config 2 gives pageSpread 1 and config 4 gives pageSpread 3. In portrait, any
            // other config leaves bookInfo unchanged. In landscape it gets ORIENTATION_LANDSCAPE (2)
            // as pageSpread.
            if (AppPrefs.getPageConfig(context) == 2) {
                bookInfo.screenOrientation = Configuration.ORIENTATION_PORTRAIT;
                bookInfo.pageSpread = firstConstant;
            } else if (AppPrefs.getPageConfig(context) == 4) {
                bookInfo.screenOrientation = Configuration.ORIENTATION_PORTRAIT;
                bookInfo.pageSpread = 3;
            }
        } else {
            if (AppPrefs.getPageConfig(context) == 2) {
                bookInfo.screenOrientation = Configuration.ORIENTATION_LANDSCAPE;
                bookInfo.pageSpread = firstConstant;
            } else if (AppPrefs.getPageConfig(context) == 4) {
                bookInfo.screenOrientation = Configuration.ORIENTATION_LANDSCAPE;
                bookInfo.pageSpread = 3;
            } else {
                bookInfo.screenOrientation = Configuration.ORIENTATION_LANDSCAPE;
                bookInfo.pageSpread = Configuration.ORIENTATION_LANDSCAPE;
            }
        }

        // Reopens the stored tab, which triggers a reload because its flag was just cleared.
        selectInitialTab();
        updateCoverLayout();

        // Stays -1 when the caller has no live instance. It then never equals the current
        // orientation, so progress is hidden and the reader is not told the list reopened.
        int receiveOri = -1;
        if (caller.equals("ReflowBookOnePage") && ReflowBookOnePage.instance != null) {
            receiveOri = ReflowBookOnePage.instance.bookInfo.screenOrientation;
        } else if (caller.equals("ReflowBookTwoPage") && ReflowBookTwoPage.currentInstance != null) {
            receiveOri = ReflowBookTwoPage.currentInstance.bookInfo.screenOrientation;
        } else if (caller.equals("ReflowBookScrollPage") && ReflowBookScrollPage.instance != null) {
            receiveOri = ReflowBookScrollPage.instance.bookInfo.screenOrientation;
        }

        // 현재 orientation 과 받은 orientation 값이 같을 때
        if (DeviceUtil.getOrientation(context) == receiveOri) {
            tocAdapter.setShowProgress(true);
            notifyReaderTocOpened();
        } else {
            tocAdapter.setShowProgress(false);
        }
    }

    // Shows the cover page beside the list only in landscape on large screens.
    private void updateCoverLayout() {
        // Page config must also be 3, and the screen diagonal at least 7 inches. An epubFormat of
        // 2 or 3 shows the right cover, and any other format shows the left one.
        if (AppPrefs.getPageConfig(context) == 3 && DeviceUtil.getOrientation(context) == Configuration.ORIENTATION_LANDSCAPE) {
            if (DeviceUtil.getScreenDiagonalInches(context) >= 7) {
                if (bookInfo.epubFormat == 3) {
                    showRightCover();
                } else if (bookInfo.epubFormat == 2) {
                    showRightCover();
                } else {
                    showLeftCover();
                }
            } else {
                hideCovers();
            }
        } else {
            hideCovers();
        }
    }

    private void hideCovers() {
        leftCoverImgPage.setVisibility(View.GONE);
        rightCoverImgPage.setVisibility(View.GONE);
        leftPageGubunLine.setVisibility(View.GONE);
        rightPageGubunLine.setVisibility(View.GONE);
    }

    /**
     * The cover is decoded only while the ImageView has no drawable, so later configuration
     * changes reuse the bitmap already shown.
     */
    private void showLeftCover() {
        leftCoverImgPage.setVisibility(View.VISIBLE);
        rightCoverImgPage.setVisibility(View.GONE);
        leftPageGubunLine.setVisibility(View.VISIBLE);
        rightPageGubunLine.setVisibility(View.GONE);

        if (coverImgLeft.getDrawable() == null) {
            loadCoverImage(coverImgLeft);
        }
    }

    private void showRightCover() {
        leftCoverImgPage.setVisibility(View.GONE);
        rightCoverImgPage.setVisibility(View.VISIBLE);
        leftPageGubunLine.setVisibility(View.GONE);
        rightPageGubunLine.setVisibility(View.VISIBLE);

        if (coverImgRight.getDrawable() == null) {
            loadCoverImage(coverImgRight);
        }
    }

    private void bindViews() {
        // Volume keys are consumed in onKeyDown, and the music stream is set as this screen's
        // volume stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        contentsLayout = (LinearLayout) findViewById(R.id.contents_layout);

        int backgroundSetting = AppPrefs.getBookBackground(context);
        int backgroundId = DeviceUtil.getBackgroundColor(backgroundSetting);
        contentsLayout.setBackgroundResource(backgroundId);

        leftCoverImgPage = (LinearLayout) findViewById(R.id.left_cover_img_page);
        rightCoverImgPage = (LinearLayout) findViewById(R.id.right_cover_img_page);

        leftPageGubunLine = (LinearLayout) findViewById(R.id.left_page_gubun_line);
        rightPageGubunLine = (LinearLayout) findViewById(R.id.right_page_gubun_line);

        coverImgLeft = (ImageView) findViewById(R.id.cover_img_left);
        coverImgRight = (ImageView) findViewById(R.id.cover_img_right);

        creatorLeft = (TextView) findViewById(R.id.creator_left);
        creatorRight = (TextView) findViewById(R.id.creator_right);

        bookTitle = (TextView) findViewById(R.id.book_title);
        // A background setting of 2 switches the title to the page_display_white color.
        if (backgroundSetting == 2) {
            bookTitle.setTextColor(context.getResources().getColor(R.color.page_display_white));
        }

        tocButton = (Button) findViewById(R.id.toc_btn);
        tocButton.setOnClickListener(this);

        bookMarkButton = (Button) findViewById(R.id.book_mark_btn);
        bookMarkButton.setOnClickListener(this);

        penButton = (Button) findViewById(R.id.pen_btn);
        penButton.setOnClickListener(this);

        memoButton = (Button) findViewById(R.id.memo_btn);
        memoButton.setOnClickListener(this);

        // The image and table buttons and views are bound only when Flags.showHints is on;
        // otherwise these fields stay null.
        if (Flags.showHints) {
            imgButton = (Button) findViewById(R.id.img_btn);
            imgButton.setOnClickListener(this);

            tableButton = (Button) findViewById(R.id.table_btn);
            tableButton.setOnClickListener(this);
        }

        deleteButton = (Button) findViewById(R.id.delete_btn);
        deleteButton.setOnClickListener(this);

        closeButton = (ImageView) findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);

        tocListView = (ListView) findViewById(R.id.toc_listview);
        this.tocAdapter = new TocAdapter(context, tocItems, bookInfo.epubFormat);
        tocListView.setAdapter(this.tocAdapter);
        tocListView.setOnItemClickListener(this);
        tocListView.setDividerHeight(0);

        bookMarkListView = (ListView) findViewById(R.id.book_mark_listview);
        this.bookMarkAdapter = new BookMarkAdapter(context, bookMarkItems);
        bookMarkListView.setAdapter(this.bookMarkAdapter);
        bookMarkListView.setOnItemClickListener(this);
        bookMarkListView.setDividerHeight(0);

        penListView = (ListView) findViewById(R.id.pen_listview);
        this.penAdapter = new PenListAdapter(context, penItems);
        penListView.setAdapter(this.penAdapter);
        penListView.setOnItemClickListener(this);
        penListView.setDividerHeight(0);

        memoListView = (ListView) findViewById(R.id.memo_listview);
        this.memoAdapter = new MemoListAdapter(context, memoItems);
        memoListView.setAdapter(this.memoAdapter);
        memoListView.setOnItemClickListener(this);
        memoListView.setDividerHeight(0);

        if (Flags.showHints) {
            imgGridView = (GridView) findViewById(R.id.img_listview);
            this.imgAdapter = new ImageListAdapter(context, imgItems);
            imgGridView.setAdapter(this.imgAdapter);
            imgGridView.setOnItemClickListener(this);
            imgAdapter.setBookInfo(bookInfo);
            // Screens 7 inches or larger get a two-column image grid; smaller ones get one column.
            double inch = DeviceUtil.getScreenDiagonalInches(context);
            if (inch >= 7) {
                imgGridView.setNumColumns(2);
            } else {
                imgGridView.setNumColumns(1);
            }

            tableListView = (ListView) findViewById(R.id.table_listview);
            this.tableAdapter = new TableListAdapter(context, tableItems);
            tableListView.setAdapter(this.tableAdapter);
            tableListView.setOnItemClickListener(this);
            tableListView.setDividerHeight(0);
        }

        // The stored orientation lock is applied last, straight from AppPrefs.
        int orientationLockSetting = AppPrefs.getScreenOrientationLock(context);
        setRequestedOrientation(orientationLockSetting);
    }

    /**
     * All six views are hidden and then one is shown. The number is saved as the last tab so
     * selectInitialTab can reopen it. A number outside 1 and 3 to 7 leaves everything hidden and
     * the preference unchanged.
     */
    private void showTab(int button) {
        tocListView.setVisibility(View.GONE);
        bookMarkListView.setVisibility(View.GONE);
        penListView.setVisibility(View.GONE);
        memoListView.setVisibility(View.GONE);
        imgGridView.setVisibility(View.GONE);
        tableListView.setVisibility(View.GONE);

        if (button == 1) {
            tocListView.setVisibility(View.VISIBLE);
            AppPrefs.setTocLastButtonClick(context, 1);
        } else if (button == 3) {
            bookMarkListView.setVisibility(View.VISIBLE);
            AppPrefs.setTocLastButtonClick(context, 3);
        } else if (button == 4) {
            penListView.setVisibility(View.VISIBLE);
            AppPrefs.setTocLastButtonClick(context, 4);
        } else if (button == 5) {
            memoListView.setVisibility(View.VISIBLE);
            AppPrefs.setTocLastButtonClick(context, 5);
        } else if (button == 6) {
            imgGridView.setVisibility(View.VISIBLE);
            AppPrefs.setTocLastButtonClick(context, 6);
        } else if (button == 7) {
            tableListView.setVisibility(View.VISIBLE);
            AppPrefs.setTocLastButtonClick(context, 7);
        }
    }

    /**
     * Applies to the currently selected tab only: every row gets checkMode set and its checked
     * flag cleared. The TOC tab has no check mode, so nothing changes there.
     */
    private void setCheckedState(int checkState) {
        if (tocButton.isSelected()) {
            ;
        } else if (bookMarkButton.isSelected()) {
            for (int i = 0; i < bookMarkItems.size(); i++) {
                ((AnnotationEntity) bookMarkItems.get(i)).checkMode = checkState;
                ((AnnotationEntity) bookMarkItems.get(i)).checked = 0;
            }
            bookMarkAdapter.notifyDataSetChanged();
        } else if (penButton.isSelected()) {
            for (int i = 0; i < penItems.size(); i++) {
                ((AnnotationEntity) penItems.get(i)).checkMode = checkState;
                ((AnnotationEntity) penItems.get(i)).checked = 0;
            }
            penAdapter.notifyDataSetChanged();
        } else if (memoButton.isSelected()) {
            for (int i = 0; i < memoItems.size(); i++) {
                ((AnnotationEntity) memoItems.get(i)).checkMode = checkState;
                ((AnnotationEntity) memoItems.get(i)).checked = 0;
            }
            memoAdapter.notifyDataSetChanged();
        } else if (imgButton.isSelected()) {
            for (int i = 0; i < imgItems.size(); i++) {
                ((ContentItem) imgItems.get(i)).checkMode = checkState;
                ((ContentItem) imgItems.get(i)).checked = 0;
            }
            imgAdapter.notifyDataSetChanged();
        } else if (tableButton.isSelected()) {
            for (int i = 0; i < tableItems.size(); i++) {
                ((ContentItem) tableItems.get(i)).checkMode = checkState;
                ((ContentItem) tableItems.get(i)).checked = 0;
            }
            tableAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The TOC tab shows the close button and hides delete. Every other tab hides close and shows
     * an unselected delete button. The new button is selected before setCheckedState(0), so it is
     * the new tab's rows that leave check mode.
     */
    private void selectTab(int id) {
        if (id == R.id.toc_btn) {
            tocButton.setSelected(true);
            bookMarkButton.setSelected(false);
            penButton.setSelected(false);
            memoButton.setSelected(false);
            imgButton.setSelected(false);
            tableButton.setSelected(false);
            deleteButton.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);
        } else if (id == R.id.book_mark_btn) {
            tocButton.setSelected(false);
            bookMarkButton.setSelected(true);
            penButton.setSelected(false);
            memoButton.setSelected(false);
            imgButton.setSelected(false);
            tableButton.setSelected(false);
            closeButton.setVisibility(View.GONE);
            deleteButton.setSelected(false);
            deleteButton.setVisibility(View.VISIBLE);
            setCheckedState(0);
        } else if (id == R.id.pen_btn) {
            tocButton.setSelected(false);
            bookMarkButton.setSelected(false);
            penButton.setSelected(true);
            memoButton.setSelected(false);
            imgButton.setSelected(false);
            tableButton.setSelected(false);
            closeButton.setVisibility(View.GONE);
            deleteButton.setSelected(false);
            deleteButton.setVisibility(View.VISIBLE);
            setCheckedState(0);
        } else if (id == R.id.memo_btn) {
            tocButton.setSelected(false);
            bookMarkButton.setSelected(false);
            penButton.setSelected(false);
            memoButton.setSelected(true);
            imgButton.setSelected(false);
            tableButton.setSelected(false);
            closeButton.setVisibility(View.GONE);
            deleteButton.setSelected(false);
            deleteButton.setVisibility(View.VISIBLE);
            setCheckedState(0);
        } else if (id == R.id.img_btn) {
            tocButton.setSelected(false);
            bookMarkButton.setSelected(false);
            penButton.setSelected(false);
            memoButton.setSelected(false);
            imgButton.setSelected(true);
            tableButton.setSelected(false);
            closeButton.setVisibility(View.GONE);
            deleteButton.setSelected(false);
            deleteButton.setVisibility(View.VISIBLE);
            setCheckedState(0);
        } else if (id == R.id.table_btn) {
            tocButton.setSelected(false);
            bookMarkButton.setSelected(false);
            penButton.setSelected(false);
            memoButton.setSelected(false);
            imgButton.setSelected(false);
            tableButton.setSelected(true);
            closeButton.setVisibility(View.GONE);
            deleteButton.setSelected(false);
            deleteButton.setVisibility(View.VISIBLE);
            setCheckedState(0);
        }
    }

    private void initContent() {
        // These five actions are what pageReceiver hears.
        IntentFilter filter = new IntentFilter();
        filter.addAction("page");
        filter.addAction("toc_finish");
        filter.addAction("spine_pagenation_completed");
        filter.addAction("pagenation_completed");
        filter.addAction("pagenation_mathml_changed");
        registerReceiver(pageReceiver, filter);

        creatorLeft.setText(bookInfo.creator);
        creatorRight.setText(bookInfo.creator);
        bookTitle.setText(bookInfo.title);
        updateCoverLayout();

        // The switch value is the constant 1, so the first case runs and creates a BookmarkDao and
        // a PenDatabase.
        switch (1) {
            case 1:
                bookMarkLoader = new BookmarkDao(context);
                penLoader = new PenDatabase(context);
                break;

            case 2:
                bookMarkLoader = new AltBookMarkStore(context);
                penLoader = new PenDataStoreImpl(context);
                break;
        }

        tocLoader = new TocPageLocator(context);
        if (Flags.showHints) {
            imgLoader = new TagStore(context);
        }

        // Runs last because it posts a load message that needs the loaders created above.
        selectInitialTab();
    }

    /**
     * Maps the stored tab number to a button and a handler message. For example, a stored 4
     * selects the pen button and posts message 3. Any other stored value selects nothing and loads
     * no list.
     */
    private void selectInitialTab() {
        int tocLastButtonClick = AppPrefs.getTocLastButtonClick(context);
        if (tocLastButtonClick == 1) {
            selectTab(R.id.toc_btn);
            uiHandler.sendEmptyMessage(1);
        } else if (tocLastButtonClick == 3) {
            selectTab(R.id.book_mark_btn);
            uiHandler.sendEmptyMessage(2);
        } else if (tocLastButtonClick == 4) {
            selectTab(R.id.pen_btn);
            uiHandler.sendEmptyMessage(3);
        } else if (tocLastButtonClick == 5) {
            selectTab(R.id.memo_btn);
            uiHandler.sendEmptyMessage(4);
        } else if (tocLastButtonClick == 6) {
            selectTab(R.id.img_btn);
            uiHandler.sendEmptyMessage(5);
        } else if (tocLastButtonClick == 7) {
            selectTab(R.id.table_btn);
            uiHandler.sendEmptyMessage(6);
        }
    }

    /**
     * Each reader screen is called with argument 2 on its static instance. syncedWithReader
     * becomes true only when that instance exists, and an unknown caller leaves the flag
     * unchanged.
     */
    private void notifyReaderTocOpened() {
        if (caller.equals("ReflowBookOnePage")) {
            if (ReflowBookOnePage.instance != null) {
                syncedWithReader = true;
                ReflowBookOnePage.instance.startPagination(2);
            }
        } else if (caller.equals("ReflowBookTwoPage")) {
            if (ReflowBookTwoPage.currentInstance != null) {
                syncedWithReader = true;
                ReflowBookTwoPage.currentInstance.changeDisplayedPage(2);
            }
        } else if (caller.equals("ReflowBookScrollPage")) {
            if (ReflowBookScrollPage.instance != null) {
                syncedWithReader = true;
                ReflowBookScrollPage.instance.startPagination(2);
            }
        }

        tocAdapter.selectionEnabled = syncedWithReader;
    }

    /**
     * Each reader screen has its own resume call. The flag is cleared only when the caller's
     * instance exists.
     */
    private void notifyReaderTocClosed() {
        if (caller.equals("ReflowBookOnePage")) {
            if (ReflowBookOnePage.instance != null) {
                syncedWithReader = false;
                ReflowBookOnePage.instance.openBookmarkIfExists();
            }
        } else if (caller.equals("ReflowBookTwoPage")) {
            if (ReflowBookTwoPage.currentInstance != null) {
                syncedWithReader = false;
                ReflowBookTwoPage.currentInstance.reopenSearch();
            }
        } else if (caller.equals("ReflowBookScrollPage")) {
            if (ReflowBookScrollPage.instance != null) {
                syncedWithReader = false;
                ReflowBookScrollPage.instance.resumeFromToc();
            }
        }

        tocAdapter.selectionEnabled = syncedWithReader;
    }

    private void dismissLoadingOrRefresh() {
        Intent intent = getIntent();
        // Missing extras leave the object and string fields null and pageNumber 0.
        bookInfo = (EntityBookInfo) intent.getParcelableExtra("intent_now_settings");
        pageNumber = intent.getIntExtra("intent_now_page_number", 0);
        caller = intent.getStringExtra("intent_caller");
        currentPageUrl = intent.getStringExtra("current_page_url");
    }

    @Override
    public void onPagePositioned(View view, int it, int status) {
        // The size check only guards an empty list, so it must be a valid row index. The adapter
        // is refreshed even when nothing changed.
        if (bookMarkButton.isSelected()) {
            if (bookMarkItems.size() > 0) {
                ((AnnotationEntity) bookMarkItems.get(it)).checked = status;
            }
            bookMarkAdapter.notifyDataSetChanged();
        } else if (penButton.isSelected()) {
            if (penItems.size() > 0) {
                ((AnnotationEntity) penItems.get(it)).checked = status;
            }
            penAdapter.notifyDataSetChanged();
        } else if (memoButton.isSelected()) {
            if (memoItems.size() > 0) {
                ((AnnotationEntity) memoItems.get(it)).checked = status;
            }
            memoAdapter.notifyDataSetChanged();
        } else if (imgButton.isSelected()) {
            if (imgItems.size() > 0) {
                ((ContentItem) imgItems.get(it)).checked = status;
            }
            imgAdapter.notifyDataSetChanged();
        } else if (tableButton.isSelected()) {
            if (tableItems.size() > 0) {
                ((ContentItem) tableItems.get(it)).checked = status;
            }
            tableAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int pos, long longPos) {
        // While delete mode is active, row taps do not open anything. Otherwise the adapter's
        // class picks which open method runs for the tapped position.
        if (deleteButton.getVisibility() == View.VISIBLE && deleteButton.isSelected()) {
            ;
        } else {
            if (adapterView.getAdapter() instanceof TocAdapter) {
                openTocItem(pos);
            } else if (adapterView.getAdapter() instanceof BookMarkAdapter) {
                openBookMark(pos);
            } else if (adapterView.getAdapter() instanceof PenListAdapter) {
                openPen(pos);
            } else if (adapterView.getAdapter() instanceof MemoListAdapter) {
                openMemo(pos);
            } else if (adapterView.getAdapter() instanceof ImageListAdapter) {
                openImagePopup(pos);
            } else if (adapterView.getAdapter() instanceof TableListAdapter) {
                openTablePopup(pos);
            }
        }
    }

}
