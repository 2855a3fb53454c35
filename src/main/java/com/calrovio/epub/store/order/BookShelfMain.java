/*
 * Activity behind the book shelf screen. It shows either the purchased list or the local list of
 * books, as a plain list or as a thumbnail grid, and it also hosts a drawer menu, search, sorting,
 * an edit mode for multi-select delete, per-book downloads and a link to an authoring tool through
 * EpubDRM. Both list views read the one shared bookList. User actions write a choice into AppPrefs
 * (room kind, list kind or sort), update the matching buttons, then post message 100 to handler.
 * reloadBooks recomputes the layout metrics, refills bookList from bookRepository, puts a header
 * item at the front and notifies the adapters. Authoring commands leave as
 * "refresh_authoring_book" broadcasts, and onCreate must run initViews before initState because
 * initState reads the views it finds.
 */
package com.calrovio.epub.store.order;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.store.StoreParams;
import com.calrovio.epub.drm.EpubDRM;
import com.calrovio.epub.opds.view.OpdsCatalogList;
import com.calrovio.epub.reader.adapter.BookBuyAdapter;
import com.calrovio.epub.reader.adapter.HomeMenuAdapter;
import com.calrovio.epub.reader.adapter.ShelfGridAdapter;
import com.calrovio.epub.reader.app.CalrovioReaderApplication;
import com.calrovio.epub.reader.config.PathConfig;
import com.calrovio.epub.reader.custom.ItemSelectionListener;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.database.EncryptionDao;
import com.calrovio.epub.reader.entity.BookEntry;
import com.calrovio.epub.reader.entity.BookFile;
import com.calrovio.epub.reader.entity.LayoutMetrics;
import com.calrovio.epub.reader.entity.BookItem;
import com.calrovio.epub.reader.entity.IconInfo;
import com.calrovio.epub.reader.entity.PageSettings;
import com.calrovio.epub.reader.entity.ReaderSettings;
import com.calrovio.epub.reader.entity.DownloadStatus;
import com.calrovio.epub.reader.entity.TextStyleInfo;
import com.calrovio.epub.reader.epub.AboutPopup;
import com.calrovio.epub.reader.epub.BookCollectionList;
import com.calrovio.epub.reader.epub.ImportBookList;
import com.calrovio.epub.reader.epub.Settings;
import com.calrovio.epub.reader.main.ReaderBaseActivity;
import com.calrovio.epub.reader.util.DeviceUtil;
import com.calrovio.epub.reader.util.DialogUtil;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.store.download.BookDownloader;
import com.calrovio.epub.store.download.DownloadRequest;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Single listener for button clicks, list item clicks and long clicks, and the per-item callbacks
 * that the adapters raise through ItemSelectionListener, so every user action is routed through
 * this class.
 */
public class BookShelfMain extends ReaderBaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ItemSelectionListener {

    // Ui 관련 변수
    DrawerLayout drawerLayout;
    /**
     * Created in initViews as a BookDrawerToggle; applyEditMode turns its drawer indicator off
     * while edit mode is on and back on afterwards.
     */
    private ActionBarDrawerToggle drawerToggle;

    private FrameLayout contentFrame;
    private ActionBar actionBar;
    private LinearLayout actionBarView;
    private LinearLayout actionBarMainLayout;
    /**
     * Action bar title text; it is only displayed in edit mode, because applyEditMode turns title
     * display on there and off otherwise.
     */
    private String title;
    Button buyListButton;
    Button localListButton;
    LinearLayout actionBarMidMargin;
    private ImageView editButton;
    private ImageView storeButton;
    LinearLayout actionBarRightMargin;
    private LinearLayout editLayout;
    private ImageView selectAllButton;
    private ImageView unselectAllButton;
    private ImageView deleteButton;
    /**
     * Shows selectedCount as text; updateSelectionBadge hides it whenever the count is zero.
     */
    private TextView deleteBadge;
    // Home Menu 관련
    ListView homeMenuList;
    /**
     * Backed by homeMenuItems; the menu contents are rebuilt by dismissLoadingOrRefresh right
     * before the drawer is opened from the menu key.
     */
    HomeMenuAdapter homeMenuAdapter;

    private LinearLayout bottomBar;
    private Button thumbButton;
    Button recentButton;
    Button titleButton;
    Button authorButton;

    // Search 관련
    private ImageView searchButton;
    private LinearLayout searchLayout;
    RelativeLayout searchBox;
    private EditText searchEdit;
    private ImageButton searchClearButton;

    /**
     * Plain list presentation; updateThumbButton shows it when the list kind preference is 1.
     */
    ListView listView;
    /**
     * Thumbnail presentation, also a ListView: gridAdapter groups bookList into rows, so any
     * change to bookList must be followed by gridAdapter.buildRows before notifying it.
     */
    ListView gridView;
    /**
     * Both adapters wrap the same bookList instance, so selection flags set on a BookItem show up
     * in either view after a notify.
     */
    BookBuyAdapter listAdapter;
    ShelfGridAdapter gridAdapter;


    /**
     * Created lazily by initEpubDrm; every authoring method checks it for null first, so authoring
     * calls do nothing until a connection has been started.
     */
    EpubDRM mEpubDrm = null;

    /**
     * Lets onResume run the loading sequence only once, unless a continue-book id is stored, which
     * forces it to run again.
     */
    private boolean resumed = false;
    /**
     * True for 2000 ms after the first back press; a second press inside that window exits.
     */
    boolean doubleClicked = false;

    /**
     * Raw list of IconInfo menu entries; its order is the drawer order, and onHomeMenuClick reads
     * menuId from the entry at the clicked index.
     */
    private ArrayList homeMenuItems = new ArrayList();

    // measure 를 위한 기준 view
    private ImageView guideCellHeight = null;
    private ImageView guideCover = null;
    private ImageView guideGridCellHeight = null;
    private ImageView guideShadow = null;
    private ImageView guideThumbCover = null;
    private ImageView guideBottomSpace = null;

    // 내부관련 변수
    ArrayList<BookItem> bookList = new ArrayList<BookItem>();
    /**
     * Receives message 100 from the list mode, sort, refresh and activity-result paths, and
     * message 1000 from copyAssetBooks.
     */
    final Handler handler = new ShelfMessageHandler(this);
    /**
     * Set by startImportThread, cleared by finishWork and by the double back press exit.
     */
    boolean importing = false;
    /**
     * Holds only the most recently started download; prepareReload flags it as cancelled.
     */
    BookDownloader downloader = null;
    /**
     * 0 while a download started by startDownload is live; prepareReload sets it to 1.
     */
    int downloadCancelFlag = 0;
    /**
     * Set to 1 by prepareReload and back to 0 by openDownloadedBook before its import thread
     * starts.
     */
    int reloadFlag = 0;
    /**
     * Count of items with selectable == 1 in the local list, computed in reloadBooks;
     * updateSelectionBadge compares selectedCount against it to pick select-all or unselect-all.
     */
    private int selectableCount = 0;
    /**
     * Kept in step with the selected flags by selectAll, unselectAll and toggleSelect;
     * confirmDelete only proceeds when it is above zero.
     */
    int selectedCount = 0;

    /**
     * Reset to 0 each time confirmDelete runs.
     */
    int willDeleteCount = 0;
    /**
     * While deleting is true or deleted is true, confirmDelete shows no dialog; onBackPressed
     * starts WaitDeleteThread when deleting is true and deleted is still false.
     */
    boolean deleting = false;
    boolean deleted = false;

    /**
     * Drives applyEditMode and decides whether taps open a book or toggle its selection.
     */
    private boolean editMode = false;
    /**
     * Raw list; openDownloadedBook clears it and stores exactly one BookFile for the
     * just-downloaded file.
     */
    ArrayList deleteList = new ArrayList();

    /**
     * Registered on the drawer's view tree in onCreate and again in onConfigurationChanged.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawListener = new ToolbarLayoutPreDrawListener(this);

    // MessageHandler for Downloader messages.
    Handler downloadHandler = new MainMessageHandler(this);

    /**
     * Registered for the "authoring_tool" action in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver authoringReceiver = new AuthoringToolReceiver(this);

    // DRM Handler
    private final Handler mDrmHandler = new CommandHandler(this);

    /**
     * Uses searchEdit's window token, so the keyboard is hidden whether or not the field currently
     * has focus.
     */
    final void hideSearchKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
    }

    /**
     * Only acts when the purchased list is not already selected, so repeated taps post no extra
     * reload messages. It leaves edit mode first because updateListModeButtons hides the edit
     * button for room kind 1.
     */
    private void showBuyList() {
        if (drawerLayout.isDrawerOpen(homeMenuList)) drawerLayout.closeDrawer(homeMenuList);
        if (!buyListButton.isSelected()) {
            if (editMode) exitEditMode();
            AppPrefs.setBookRoomKind(context, 1);
            updateListModeButtons();
            handler.sendEmptyMessage(100);
        }
    }

    /**
     * Switches to room kind 2, the local list, which updateListModeButtons shows with the edit
     * button visible.
     */
    private void showLocalList() {
        if (drawerLayout.isDrawerOpen(homeMenuList)) drawerLayout.closeDrawer(homeMenuList);
        if (!localListButton.isSelected()) {
            AppPrefs.setBookRoomKind(context, 2);
            updateListModeButtons();
            handler.sendEmptyMessage(100);
        }
    }

    /**
     * Closes the drawer before starting the store screen, so it is not still open on return.
     */
    private void openStore() {
        if (drawerLayout.isDrawerOpen(homeMenuList)) drawerLayout.closeDrawer(homeMenuList);
        Intent intent = new Intent(context, StoreWebview.class);
        startActivity(intent);
        overridePendingTransition(R.anim.grow_from_bottom, R.anim.hold);
    }

    /**
     * A selected thumbButton means the list kind preference is 1 (plain list), so a tap flips it
     * to 2 (grid), or the reverse. The preference is written first because updateThumbButton and
     * refreshLists both read it.
     */
    private void toggleListThumb() {
        if (thumbButton.isSelected()) {
            AppPrefs.setBookListKind(context, 2);
        } else {
            AppPrefs.setBookListKind(context, 1);
        }
        updateThumbButton();
        refreshLists(1);
    }

    /**
     * Clears the text before toggling, so a hidden search field never keeps filtering; reloadBooks
     * only reads the text while searchLayout is visible.
     */
    private void toggleSearch() {
        searchEdit.setText("");
        if (searchLayout.getVisibility() == View.VISIBLE) {
            searchLayout.setVisibility(View.GONE);
        } else {
            searchLayout.setVisibility(View.VISIBLE);
            searchEdit.requestFocus();
        }
    }

    private void clearSearch() {
        searchEdit.setText("");
    }

    /**
     * Sort values 1, 2 and 3 match the recent, title and author buttons in updateSortButtons.
     */
    private void sortByRecent() {
        AppPrefs.setBookSortGubun(context, 1);
        updateSortButtons();
        handler.sendEmptyMessage(100);
    }

    private void sortByTitle() {
        AppPrefs.setBookSortGubun(context, 2);
        updateSortButtons();
        handler.sendEmptyMessage(100);
    }

    private void sortByAuthor() {
        AppPrefs.setBookSortGubun(context, 3);
        updateSortButtons();
        handler.sendEmptyMessage(100);
    }

    /**
     * A decrypted login id equal to "calrovio user" goes straight to requestOrder. Otherwise the
     * shelf switches to the purchased list, empties itself to just a header, and sends message
     * 131212 with scrollPosition 1 to the inherited messageHandler.
     */
    private void refreshShelf() {
        if (DrmUtil.decrypt(AppPrefs.getLoginId(context)).equals("calrovio user")) {
            requestOrder();
        } else {
            AppPrefs.setBookRoomKind(context, 1);
            updateListModeButtons();
            resetList();
            refreshLists(1);

            Message msg = messageHandler.obtainMessage(131212);
            ReaderSettings readerSettings = new ReaderSettings();
            readerSettings.scrollPosition = 1;
            msg.obj = readerSettings;
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * Request code 300 is matched in onActivityResult, which reads the imported count and switches
     * to the local list when it is above zero.
     */
    private void importBooks() {
        Intent intent = new Intent(context, ImportBookList.class);
        startActivityForResult(intent, 300);
        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    }

    /**
     * Request code 400; an OK result posts a delayed message 100.
     */
    private void openBookCollection() {
        Intent intent = new Intent(context, BookCollectionList.class);
        startActivityForResult(intent, 400);
        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    }

    /**
     * Request code 500; an OK result posts a delayed message 100.
     */
    private void openOpdsCatalog() {
        Intent intent = new Intent(context, OpdsCatalogList.class);
        startActivityForResult(intent, 500);
        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    }

    private void openSettings() {
        Intent intent = new Intent(context, Settings.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    }

    private void openAbout() {
        Intent intent = new Intent(context, AboutPopup.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    }

    /**
     * Opens the mail URI from resources with ACTION_VIEW and fills in subject and a body that
     * carries the device model, Android release and app version name.
     */
    private void sendContactMail() {
        String mailToUri = this.getString(R.string.book_list_mail_uri);
        Uri uri = Uri.parse(mailToUri);

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        String subject = this.getString(R.string.book_list_mail_subject);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);

        // input device information to intent bundle.
        String text = this.getString(R.string.book_list_mail_text) + "\n\n"
                + this.getString(R.string.book_list_mail_device) + " : " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + "\n" + this.getString(R.string.book_list_mail_app_gubun) + " "
                + ReaderUtil.formatStringResource(context, R.string.book_list_mail_version_name, DeviceUtil.getVersionName(context))
                + "\n\n" + this.getString(R.string.book_list_mail_problem) + "\n";

        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
    }

    private void openAuthoring() {
        // Mode 2 is passed to the shared authoring dialog together with handler.
        OrderDialogs.showAuthoringDialog(context, handler, 2);
    }

    /**
     * Does nothing unless computeLayoutChecked returns 0; on failure that call has already
     * finished the activity.
     */
    final void reloadBooks() {
        if (computeLayoutChecked() <= 0) {
            // Cancels any live download and deletes the download cache before the list is
            // refilled.
            prepareReload();

            String searchText = "";
            if (searchLayout.getVisibility() == View.VISIBLE) {
                searchText = searchEdit.getText().toString().trim();
            }

            // The purchased list gets a header only when the query returns no rows. The local list
            // always gets one at index 0, and because createHeaderItem sets selectable to 0 it is
            // left out of selectableCount; three selectable local books give a list of 4 and a
            // selectableCount of 3.
            if (buyListButton.isSelected()) {
                bookRepository.selectBuyBooks(bookList, searchText);
                if (bookList.size() <= 0) {
                    BookItem item = createHeaderItem();
                    bookList.add(0, item);
                }
            } else if (localListButton.isSelected()) {
                // Clears any selection first, so selected flags and selectedCount can't outlive
                // the reload.
                if (editMode) unselectAll();
                bookRepository.loadBooks("", false, bookList, searchText);
                BookItem item = createHeaderItem();
                bookList.add(0, item);

                selectableCount = 0;
                for (int i = 0; i < bookList.size(); i++) {
                    BookItem bookItem = bookList.get(i);
                    if (bookItem.selectable == 1) { // 선택 가능.
                        selectableCount++;
                    }
                }
            }

            // Grid rows are rebuilt from the refreshed bookList before either adapter is notified.
            gridAdapter.buildRows();
            // Both branches above leave at least one item, so an empty list here only happens when
            // neither list button is selected.
            if (bookList.size() == 0) {
                resetList();
            }
            refreshLists(1);
            dismissDialogs();
        }
    }

    /**
     * Shared cancel step, run before every reload, on back press, on download stop and in
     * resetList. It empties the download cache directory, sets the cancel flag, and clears the
     * adapter flags that block taps while a download runs.
     */
    final void prepareReload() {
        reloadFlag = 1;
        String dirPath = FileUtil.getExternalStoragePath() + "/" + PathConfig.downloadCachePath;
        FileUtil.deleteRecursively(dirPath);

        downloadCancelFlag = 1;
        listAdapter.downloading = false;
        gridAdapter.editable = false;
        if (downloader != null) downloader.cancelled = true;
    }

    /**
     * Closes the drawer, then turns on selection mode in both adapters so either view draws
     * selection state.
     */
    private void enterEditMode() {
        if (drawerLayout.isDrawerOpen(homeMenuList)) drawerLayout.closeDrawer(homeMenuList);

        editMode = true;
        applyEditMode();

        listAdapter.selectionMode = true;
        listAdapter.selectHidden = true;
        listAdapter.notifyDataSetChanged();

        gridAdapter.selectMode = true;
        gridAdapter.selectionLocked = true;
        gridAdapter.notifyDataSetChanged();
    }

    /**
     * applyEditMode runs first to restore the normal action bar, then unselectAll clears flags and
     * refreshes the badge before the adapters leave selection mode.
     */
    final void exitEditMode() {
        editMode = false;
        applyEditMode();
        unselectAll();

        listAdapter.selectionMode = false;
        listAdapter.selectHidden = false;
        listAdapter.notifyDataSetChanged();

        gridAdapter.selectMode = false;
        gridAdapter.selectionLocked = false;
        gridAdapter.notifyDataSetChanged();
    }

    /**
     * Marks every selectable item and unmarks the rest, counting the marked ones.
     */
    private void selectAll() {
        int count = 0;
        BookItem item;
        for (int i = 0; i < bookList.size(); i++) {
            item = bookList.get(i);
            if (item.selectable == 1) {
                item.selected = 1;
                count++;
            } else {
                item.selected = 0;
            }
        }

        // If the only marked item is a header at index 0, selectedCount stays 0, so a header alone
        // never enables delete.
        if (count == 1 && bookList.get(0).selected == 1 && bookList.get(0).headerYn.equals("Y")) {
            selectedCount = 0;  // 헤더 항목만 선택된 경우 0으로.
        } else {
            selectedCount = count;
        }

        updateSelectionBadge();

        // Only the adapter for the current list kind is refreshed; the grid needs buildRows first.
        if (AppPrefs.getBookListKind(context) == 1) {
            listAdapter.notifyDataSetChanged();
        } else {
            gridAdapter.buildRows();
            gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The loop is skipped when nothing is selected, but the adapters are still notified, because
     * exitEditMode relies on this call to redraw views after selection mode changes.
     */
    private void unselectAll() {
        if (selectedCount > 0) {
            BookItem item;
            for (int i = 0; i < bookList.size(); i++) {
                item = bookList.get(i);
                if (item.selected == 1) {
                    item.selected = 0;
                }
            }
            selectedCount = 0;
            updateSelectionBadge();
        }

        if (AppPrefs.getBookListKind(context) == 1) {
            listAdapter.notifyDataSetChanged();
        } else {
            gridAdapter.buildRows();
            gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows a yes/no dialog only when something is selected and no delete is running or finished;
     * yes hands off to StartDeleteClickListener.
     */
    private void confirmDelete() {
        willDeleteCount = 0;
        if (!deleting && !deleted && selectedCount > 0) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.book_list_delete_book_title))
                    .setMessage(getString(R.string.book_list_delete_book_msg))
                    .setPositiveButton(getString(R.string.alert_yes), new StartDeleteClickListener(this))
                    .setNegativeButton(getString(R.string.alert_no), null).create().show();
        }
    }

    /**
     * Daemon thread, so it never keeps the process alive; finishWork clears importing when it is
     * done.
     */
    final void startImportThread() {
        importing = true;
        ImportBooksThread thread = new ImportBooksThread(this);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Called by the import and delete-wait threads when their work is done.
     */
    final void finishWork() {
        importing = false;
        dismissDialogs();
    }

    /**
     * Code 10 marks a not-yet-downloaded item as downloading and starts it. Code 20 cancels it
     * through prepareReload and resets its three flags to "N". Code 30 toggles selection.
     * Downloaded items ignore 10 and 20.
     */
    private void onDownloadAction(int position, int reasonCode) {
        if (reasonCode == 10) {
            if (!bookList.get(position).downloadedYn.equals("Y")) {
                bookList.get(position).downloadingYn = "Y";
                bookList.get(position).progressYn = "Y";

                gridAdapter.setItemState(position, "N", "Y", "Y");
                startDownload(position);
            }
        } else if (reasonCode == 20) {
            if (!bookList.get(position).downloadedYn.equals("Y")) {
                prepareReload();
                bookList.get(position).downloadedYn = "N";
                bookList.get(position).downloadingYn = "N";
                bookList.get(position).progressYn = "N";

                gridAdapter.setItemState(position, "N", "N", "N");
                refreshLists(1);
                DialogUtil.showShortToast(context, R.string.open_in_download_canceled);
            }
        } else if (reasonCode == 30) {
            toggleSelect(position);
        }
    }

    /**
     * Packs the tap details into a PageSettings and sends message 131111 to messageHandler;
     * onBookBought later casts its params to PageSettings and uses listType to send the result
     * back to onDownloadAction or onThumbAction.
     */
    private void sendPageSettingsMessage(int position, int gubun, int reasonCode, BookItem item, int column)
    {
        String bookId = "";
        // listType 1 takes the id from bookList at position, while 2 uses the passed item, because
        // grid taps report a row and column instead of a list index.
        if (gubun == 1) {
            bookId = bookList.get(position).bookId;
        } else if (gubun == 2) {
            bookId = item.bookId;
        }

        PageSettings pageSettings = new PageSettings();
        pageSettings.position = position;
        pageSettings.listType = gubun;
        pageSettings.reasonCode = reasonCode;
        pageSettings.bookItem = item;
        pageSettings.column = column;
        pageSettings.loginToken = bookId;

        Message msg = messageHandler.obtainMessage(131111);
        msg.obj = pageSettings;
        messageHandler.sendMessage(msg);
    }

    /**
     * Grid counterpart of onDownloadAction: row and column are turned into a bookList index with
     * gridAdapter.toIndex.
     */
    private void onThumbAction(int row, int reasonCode, BookItem item, int column) {
        BookItem bookItem;
        if (reasonCode == 100) { // download
            if (!item.downloadedYn.equals("Y")) {
                int position = gridAdapter.toIndex(row, column);
                bookList.get(position).downloadingYn = "Y";
                bookList.get(position).progressYn = "Y";

                // Start updates the cell by row and column, while stop below updates by list
                // index; both change the same item.
                gridAdapter.setCellState(row, column, "N", "Y", "Y");
                startDownload(position);
            }
        } else if (reasonCode == 200) { // stop
            if (!item.downloadedYn.equals("Y")) {
                prepareReload();

                int position = gridAdapter.toIndex(row, column);
                bookList.get(position).downloadedYn = "N";
                bookList.get(position).downloadingYn = "N";
                bookList.get(position).progressYn = "N";

                gridAdapter.setItemState(position, "N", "N", "N");
                refreshLists(1);
                DialogUtil.showShortToast(context, R.string.open_in_download_canceled);
            }
        } else if (reasonCode == 300) { // click
            // gridAdapter.editable is true while a download runs, so taps and long taps on cells
            // are ignored until prepareReload clears it.
            if (!gridAdapter.editable) {
                if (editMode) {
                    int position = gridAdapter.toIndex(row, column);
                    toggleSelect(position);
                } else {
                    if (item.downloadedYn.equals("Y")) {
                        openBookById(item.bookId);
                    } else if (item.headerYn.equals("Y") && AppPrefs.getBookRoomKind(context) == 2) {
                        openBookCollection();
                    }
                }
            }
        } else if (reasonCode == 400) { // long-click
            if (!gridAdapter.editable) {
                bookItem = item;
                // Only downloaded items toggle edit mode on long tap; rows are rebuilt afterwards
                // so the grid redraws with the new mode.
                if (bookItem.downloadedYn.equals("Y")) {
                    if (editMode) {
                        exitEditMode();
                    } else {
                        enterEditMode();
                    }
                    gridAdapter.buildRows();
                    gridAdapter.notifyDataSetChanged();
                }
            }
        } else if (reasonCode == 500) {
            int position = gridAdapter.toIndex(row, column);
            toggleSelect(position);
        }
    }

    /**
     * Dispatches on view id; ids not listed fall through silently.
     */
    private void onActionClick(View v) {
        int clickedId = v.getId();
        if (clickedId == R.id.buy_list_btn) {
            showBuyList();
        } else if (clickedId == R.id.local_list_btn) {
            showLocalList();
        } else if (clickedId == R.id.action_edit_btn) {
            enterEditMode();
        } else if (clickedId == R.id.action_store_btn) {
            openStore();
        } else if (clickedId == R.id.action_select_all_btn) {
            selectAll();
        } else if (clickedId == R.id.action_unselect_all_btn) {
            unselectAll();
        } else if (clickedId == R.id.action_delete_btn) {
            confirmDelete();
        } else if (clickedId == R.id.list_thumb_btn) {
            toggleListThumb();
        } else if (clickedId == R.id.book_search_layout) {
            hideSearchKeyboard();
        } else if (clickedId == R.id.search_btn) {
            toggleSearch();
        } else if (clickedId == R.id.book_search_clear_btn) {
            clearSearch();
        } else if (clickedId == R.id.sort_recent_btn) {
            sortByRecent();
        } else if (clickedId == R.id.sort_title_btn) {
            sortByTitle();
        } else if (clickedId == R.id.sort_author_btn) {
            sortByAuthor();
        }
    }

    /**
     * Lock status 1 connects at once and refreshes the local list. Status 2 first asks for
     * confirmation through BookDialogConfirmListener. Any other value does nothing.
     */
    void openBookEntry(TextStyleInfo textStyleInfo)
    {
        int status = AppPrefs.getEpubAuthoringServerLockStatus(context);
        if (status == 1) {
            if (mEpubDrm != null) {
                mEpubDrm.startSocketConnection(textStyleInfo.colorHex, textStyleInfo.filePath);
                refreshAfterAuthoring();
            }
        } else if (status == 2) {
            // 변경할 것인지 물어봄.
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getString(R.string.epub_authoring_title));
            alert.setPositiveButton(R.string.alert_yes, new BookDialogConfirmListener(this, textStyleInfo));
            alert.setNegativeButton(R.string.alert_no, null);
            alert.setMessage(getString(R.string.epub_authoring_device_status_connect_msg));
            alert.show();
        }
    }

    /**
     * Builds a BookFile for the downloaded file in the cache path, makes it the only deleteList
     * entry, and imports it on a daemon BookImportThread.
     */
    void openDownloadedBook(DownloadStatus downloadStatus)
    {
        String bookPath = PathConfig.downloadCachePath;

        String bookId = downloadStatus.fileName;
        String filePath = FileUtil.buildPath("/" + bookPath, bookId);

        BookFile bookFile = new BookFile();
        bookFile.filePath = filePath;
        bookFile.fileName = downloadStatus.fileName;
        bookFile.displayName = downloadStatus.title;
        bookFile.bookId = bookId;

        deleteList.clear();
        deleteList.add(bookFile);

        reloadFlag = 0;

        BookImportThread thread = new BookImportThread(this, downloadStatus);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Copies until read returns -1 using a 5 KB buffer, so a 12 KB asset takes writes of 5, 5 and
     * 2 KB. Neither stream is closed here; the caller does that.
     */
    private void copyStream(InputStream is, OutputStream os) throws IOException
    {
        byte[] obuf = new byte[5 * 1024];
        while (true) {
            int read = is.read(obuf);
            if (read == -1) {
                break;
            }
            os.write(obuf, 0, read);
        }
    }

    /**
     * Does nothing until initEpubDrm has created mEpubDrm.
     */
    void requestAuthoring(String serverIp, String deviceName, String confirmKey)
    {
        if (mEpubDrm != null) {
            mEpubDrm.sendPositionCode(serverIp, deviceName, confirmKey);
        }
    }

    /**
     * Forces the local list and posts message 100.
     */
    final void resetAndRefresh() {
        AppPrefs.setBookRoomKind(context, 2);
        updateListModeButtons();
        handler.sendEmptyMessage(100);
    }

    /**
     * Returns 0 without copying when the "books" asset folder is empty or the books setting is
     * already above zero.
     */
    final int copyAssetBooks() {
        AssetManager assetManager = getAssets();
        String assets[] = null;
        try {
            assets = assetManager.list("books");
        } catch (IOException e) {
        }

        if (assets.length == 0 || AppPrefs.getBooksSetting(context) > 0) {
            return 0;
        }

        String bookPath = PathConfig.rootPath + "/epub_src2";
        FileUtil.makeDirectory(context, bookPath);

        // Message 1000 with arg1 0 is sent before any file is copied.
        Message msg = handler.obtainMessage(1000);
        msg.arg1 = 0;
        handler.sendMessage(msg);

        bookPath = FileUtil.getExternalStoragePath() + PathConfig.rootPath + "/epub_src2";
        // Files already on external storage are skipped, and a failure on one file is swallowed so
        // the rest still copy. The return value is the number of asset names, not the number
        // copied: 4 assets with 1 already present copy 3 and return 4.
        for (int i = 0; i < assets.length; i++) {
            InputStream is = null;
            OutputStream os = null;
            try {
                is = assetManager.open("books/" + assets[i]);
                if (!FileUtil.fileExists(bookPath + "/" + assets[i])) {
                    os = new FileOutputStream(bookPath + "/" + assets[i]);
                    copyStream(is, os);
                    os.flush();
                }
            } catch (Exception e) {
            } finally {
                ReaderUtil.closeQuietly(is);
                ReaderUtil.closeQuietly(os);
            }
        }

        return assets.length;
    }

    /**
     * Sends the current device alias and both authoring paths under external storage to the
     * existing DRM link; does nothing before initEpubDrm.
     */
    final void startAuthoring()
    {
        if (mEpubDrm != null) {
            String deviceName = AppPrefs.getDeviceAliasName(context);

            String packagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + PathConfig.authoringPackagePath;
            String mainPath = Environment.getExternalStorageDirectory().getAbsolutePath() + PathConfig.authoringTempPath;

            mEpubDrm.updateDevice(deviceName, packagePath, mainPath);
        }
    }

    /**
     * Switches to the local list only when it is not already selected, then posts message 100
     * either way.
     */
    final void refreshAfterAuthoring()
    {
        if (!localListButton.isSelected()) {
            AppPrefs.setBookRoomKind(context, 2);
            updateListModeButtons();
        }
        handler.sendEmptyMessage(100);
    }

    /**
     * Creates the DRM object once and reuses it on later calls, makes sure both authoring
     * directories exist, then connects with the stored server address and alias, reporting to
     * mDrmHandler.
     */
    private void initEpubDrm()
    {
        String externalDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        String applicationDir = context.getApplicationInfo().sourceDir;

        if (mEpubDrm == null) {
            mEpubDrm = new EpubDRM(context);
        }

        String serverIp = AppPrefs.getEpubAuthoringIp(context);
        String deviceName = AppPrefs.getDeviceAliasName(context);

        String packagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + PathConfig.authoringPackagePath;
        String mainPath = Environment.getExternalStorageDirectory().getAbsolutePath() + PathConfig.authoringTempPath;
        FileUtil.makeDirectory(context, PathConfig.authoringPackagePath);
        FileUtil.makeDirectory(context, PathConfig.authoringTempPath);

        mEpubDrm.connect(serverIp, deviceName, packagePath, mainPath, mDrmHandler);

        refreshAfterAuthoring();
    }

    /**
     * Broadcasts command 10 on the "refresh_authoring_book" action.
     */
    final void sendRefreshBroadcast()
    {
        Intent intent = new Intent();
        intent.setAction("refresh_authoring_book");
        intent.putExtra("refresh_authoring_command", 10);
        sendBroadcast(intent);
    }

    /**
     * With 1, only the adapter for the current list kind is notified and scrolled to the top; any
     * other value, such as the 2 from resetUser, refreshes and scrolls both.
     */
    void refreshLists(int postion)
    {
        if (postion == 1) {
            if (AppPrefs.getBookListKind(context) == 1) {
                listAdapter.notifyDataSetChanged();
                listView.setSelectionFromTop(0,0);
            } else {
                gridAdapter.notifyDataSetChanged();
                gridView.setSelectionFromTop(0,0);
            }
        } else {
            listAdapter.notifyDataSetChanged();
            gridAdapter.notifyDataSetChanged();
            listView.setSelectionFromTop(0,0);
            gridView.setSelectionFromTop(0,0);
        }
    }

    /**
     * The book id is fontName with every '/' removed. bold == 1 only stores the changed id with
     * quotes stripped. When underline is 1 and size is not 200, the call ends in
     * sendAuthoringCommand(size).
     */
    void openBookFile(TextStyleInfo textStyleInfo)
    {
        boolean prevExist = false;
        String bookId = textStyleInfo.fontName.replace("/", "");

        if (textStyleInfo.bold == 1) {
            AppPrefs.setEpubAuthoringBookIdChanged(context, bookId.replace("'", ""));
        } else {
            if (textStyleInfo.underline != 1 || textStyleInfo.size == 200) {
                String prevId = AppPrefs.getEpubAuthoringBookId(context);
                // Scans up to 10 running tasks for a top activity that is one of the reader
                // screens, to learn whether a book viewer is currently open.
                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> runningTaskInfoList = am.getRunningTasks(10);
                // 뷰어 화면이 열려 있는지 확인
                for (int i = 0; i < runningTaskInfoList.size(); i++) {
                    String topActivityName = runningTaskInfoList.get(i).topActivity.getClassName();
                    if (topActivityName.equals("com.calrovio.epub.reader.epub.ReflowBookOnePage")) {
                        prevExist = true;
                        break;
                    } else if (topActivityName.equals("com.calrovio.epub.reader.epub.ReflowBookTwoPage")) {
                        prevExist = true;
                        break;
                    } else if (topActivityName.equals("com.calrovio.epub.reader.epub.FixedLayoutBook")) {
                        prevExist = true;
                        break;
                    } else if (topActivityName.equals("com.calrovio.epub.reader.epub.TocList")) {
                        prevExist = true;
                        break;
                    } else if (topActivityName.equals("com.calrovio.epub.reader.epub.TextSearchList")) {
                        prevExist = true;
                        break;
                    } else if (topActivityName.equals("com.calrovio.epub.reader.epub.WebviewPopup")) {
                        prevExist = true;
                        break;
                    } else if (topActivityName.equals("com.calrovio.epub.reader.epub.ImagePopup")) {
                        prevExist = true;
                        break;
                    } else if (topActivityName.equals("com.calrovio.epub.reader.epub.FixedTocList")) {
                        prevExist = true;
                        break;
                    }
                }

                // 화면 종료 명령
                if (textStyleInfo.size == 200) {
                    if (prevExist) {
                        sendRefreshCommand(prevId);
                    }
                    new Handler().postDelayed(new DelayedRefreshRunnable(this, prevId), 1000L);
                } else if (!prevExist) {
                    importBookFile(bookId);
                } else if (prevExist && bookId.equals(prevId)) {
                    sendRefreshCommand(bookId);
                    new Handler().postDelayed(new ShowPathRunnable(this, bookId), 1000L);
                } else if (prevExist && !bookId.equals(prevId)) {
                    sendRefreshCommand(bookId);
                    new Handler().postDelayed(new ShowPathRunnableB(this, bookId), 1000L);
                } else if (prevExist) {
                    sendDeleteCommand(bookId);
                }
                return;
            }
            sendAuthoringCommand(textStyleInfo.size);
        }
    }

    /**
     * Forwards the page number and capture data to the DRM link; does nothing before initEpubDrm.
     */
    final void sendAuthoringMessage(String pageNo, String capureBitmap)
    {
        if (mEpubDrm != null) {
            mEpubDrm.setScreenShot(pageNo, capureBitmap);
        }
    }

    /**
     * Ignored while a download runs. In edit mode a tap toggles selection; otherwise a downloaded
     * book opens, and the header on the local list opens the collection screen.
     */
    private void openItem(int position) {
        if (!listAdapter.downloading) {
            if (editMode) {
                toggleSelect(position);
            } else {
                BookItem bookItem;
                bookItem = bookList.get(position);
                if (bookItem.downloadedYn.equals("Y")) {
                    openBookById(bookList.get(position).bookId);
                } else if (bookItem.headerYn.equals("Y") && AppPrefs.getBookRoomKind(context) == 2) {
                    openBookCollection();
                }
            }
        }
    }

    /**
     * Quotes are stripped only for the database id; the directory and file name keep the raw
     * bookId.
     */
    void importBookFile(String bookId)
    {
        String parentPath = PathConfig.authoringPackagePath;

        String bfcp = bookId.replace("'", "");

        ArrayList bookInfoList = new ArrayList();
        BookEntry bookEntry = new BookEntry();
        bookEntry.epubDir = FileUtil.buildPath(parentPath, bookId);
        bookEntry.fileName = bookId;
        bookEntry.bookId = bfcp;
        bookInfoList.add(bookEntry);

        // A missing package directory only shows a toast; nothing is inserted or opened.
        if (!FileUtil.fileExists(bookEntry.epubDir)) {
            String message = bookId + " " + getString(R.string.epub_authoring_pkg_file_not_exist);
            DialogUtil.showLongToastText(context, message);
        } else {
            // The book is inserted and its encryption data loaded only when no row exists for the
            // id, so repeated imports of the same package don't add duplicates.
            if (bookRepository.getBookCount(bfcp) <= 0) {
                bookRepository.deleteBook(bfcp, false);
                ArrayList queryCon = new ArrayList();
                bookRepository.insertBooks(bookInfoList, "N", "Y", "N", context, queryCon);
                new EncryptionDao(context).loadEncryptionsForBooks(bookInfoList, queryCon);
            }

            // The local list is selected, and reloaded, before the stored id is updated and the
            // book opened through the application's data manager.
            if (localListButton.isSelected()) {
                reloadBooks();
            } else {
                AppPrefs.setBookRoomKind(context, 2);
                updateListModeButtons();
                reloadBooks();
            }
            AppPrefs.setEpubAuthoringBookId(context, bfcp);

            CalrovioReaderApplication.getInstance().getDataManager().openBook((Activity) context, bfcp);
        }
    }

    /**
     * Builds a type "300" request from the decrypted login id and the decrypted book id, and
     * starts a BookDownloader that reports to downloadHandler and writes into the download cache
     * path.
     */
    private void startDownload(int position)
    {
        String packageId = "";
        if (packageId.isEmpty()) {
            // The package id is the file-name part of the decrypted bookPath, normalized to NFC so
            // that composed and decomposed Unicode names match.
            packageId = ReaderUtil.normalizeNfc(ReaderUtil.splitParentAndName(DrmUtil.decrypt(((BookItem) bookList.get(position)).bookPath))[1]);
        } else {
            packageId = ((BookItem) bookList.get(position)).bookId;
        }

        String userId = DrmUtil.decrypt(AppPrefs.getLoginId(context));
        String bookId = DrmUtil.decrypt(((BookItem) bookList.get(position)).bookId);

        DownloadRequest downloadRequest = new DownloadRequest();
        downloadRequest.requestType = "300";
        downloadRequest.osType = "android";
        downloadRequest.language = DeviceUtil.getSupportedLanguage(context);
        downloadRequest.userId = userId;
        downloadRequest.deviceUuid = DeviceUtil.getDeviceUuid(context);
        downloadRequest.bookId = bookId;

        downloader = new BookDownloader(context, packageId, PathConfig.storeUrl("http://www.ebookstore.example/service/index.asp"), downloadHandler, downloadRequest);
        downloader.downloadDir = PathConfig.downloadCachePath;
        downloader.bookName = ((BookItem) bookList.get(position)).bookId;
        // The list position goes into the downloader's status field.
        downloader.status = position;
        downloadCancelFlag = 0;
        // These flags block list taps, long taps and grid cell taps until prepareReload clears
        // them.
        listAdapter.downloading = true;
        gridAdapter.editable = true;

        downloader.start();
    }

    /**
     * Deselecting always works; selecting only works on items with selectable == 1, so taps on the
     * header or other unselectable rows leave selectedCount unchanged.
     */
    void toggleSelect(int position)
    {
        BookItem bookItem = bookList.get(position);
        if (bookItem.selected == 1) {
            bookItem.selected = 0;
            selectedCount--;
        } else if (bookItem.selectable == 1) {
            bookItem.selected = 1;
            selectedCount++;
        }

        updateSelectionBadge();

        if (AppPrefs.getBookListKind(context) == 1) {
            listAdapter.notifyDataSetChanged();
        } else {
            gridAdapter.buildRows();
            gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Broadcasts command 10 on the "refresh_authoring_book" action.
     */
    private void sendRefreshCommand(String bookId)
    {
        Intent intent = new Intent();
        intent.setAction("refresh_authoring_book");
        intent.putExtra("refresh_authoring_command", 10);
        sendBroadcast(intent);
    }

    /**
     * Mode 1 starts the DRM connection; mode 2 stops its socket.
     */
    void handleAuthoringAction(int dialogMode) {
        if (dialogMode == 1) {
            initEpubDrm();
        } else if (dialogMode == 2) {
            stopAuthoring(0);
        }
    }

    /**
     * Broadcasts command 11 on the "refresh_authoring_book" action.
     */
    private void sendDeleteCommand(String bookId)
    {
        Intent intent = new Intent();
        intent.setAction("refresh_authoring_book");
        intent.putExtra("refresh_authoring_command", 11);
        sendBroadcast(intent);
    }

    /**
     * Rebuilds all ten drawer entries from scratch each time. The first entry is login when the
     * decrypted id is empty or equals "calrovio user", and logout otherwise.
     */
    final void dismissLoadingOrRefresh() {
        homeMenuItems.clear();

        IconInfo loginItem = new IconInfo();
        String loginId = DrmUtil.decrypt(AppPrefs.getLoginId(context));
        if (loginId.isEmpty() || loginId.equals("calrovio user")) {
            loginItem.menuId = R.string.home_menu_login;
            loginItem.title = getString(R.string.home_menu_login);
        } else {
            loginItem.menuId = R.string.home_menu_logout;
            loginItem.title = getString(R.string.home_menu_logout);
        }

        homeMenuItems.add(loginItem);

        IconInfo item = new IconInfo();
        item.menuId = R.string.home_menu_refresh;
        item.title = getString(R.string.home_menu_refresh);
        item.icon = getResources().getDrawable(R.drawable.icon_home_menu_item_refresh_selector);
        homeMenuItems.add(item);

        item = new IconInfo();
        item.menuId = R.string.home_menu_import_book;
        item.title = getString(R.string.home_menu_import_book);
        item.icon = getResources().getDrawable(R.drawable.icon_home_menu_item_import_selector);
        homeMenuItems.add(item);

        item = new IconInfo();
        item.menuId = R.string.home_menu_book_collection;
        // With 3 files in the collection the title reads as the collection label followed by "
        // (3)"; with none it is the plain label.
        int fileCount = bookRepository.getCollectionCount();
        if (fileCount > 0) {
            item.title = getString(R.string.home_menu_book_collection) + " (" + fileCount + ")";
        } else {
            item.title = getString(R.string.home_menu_book_collection);
        }
        item.icon = getResources().getDrawable(R.drawable.icon_home_menu_item_collection_selector);
        homeMenuItems.add(item);

        item = new IconInfo();
        item.menuId = R.string.home_menu_opds_catalog;
        item.title = getString(R.string.home_menu_opds_catalog);
        homeMenuItems.add(item);

        // menuType 2 marks the lower group, and showDivider puts the divider above its first
        // entry, settings.
        item = new IconInfo();
        item.menuId = R.string.home_menu_app_settings;
        item.menuType = 2;
        item.title = getString(R.string.home_menu_app_settings);
        item.icon = getResources().getDrawable(R.drawable.icon_home_side_menu_item_settings_selector);
        item.showDivider = true;
        homeMenuItems.add(item);

        item = new IconInfo();
        item.menuId = R.string.home_menu_how_to_use;
        item.menuType = 2;
        item.title = getString(R.string.home_menu_how_to_use);
        homeMenuItems.add(item);

        item = new IconInfo();
        item.menuId = R.string.home_menu_send_contacts_mail;
        item.menuType = 2;
        item.title = getString(R.string.home_menu_send_contacts_mail);
        homeMenuItems.add(item);

        item = new IconInfo();
        item.menuId = R.string.home_menu_device_unregister;
        item.menuType = 2;
        item.title = getString(R.string.home_menu_device_unregister);
        homeMenuItems.add(item);

        item = new IconInfo();
        item.menuId = R.string.home_menu_epub_authoring;
        item.menuType = 2;
        item.title = getString(R.string.home_menu_epub_authoring);
        homeMenuItems.add(item);
    }

    /**
     * dialogMode is ignored; only the socket is stopped, and only when a DRM object exists.
     */
    private void stopAuthoring(int dialogMode)
    {
        if (mEpubDrm != null) {
            mEpubDrm.stopSocket();
        }
    }

    /**
     * Broadcasts command 12, with the book id as the value extra.
     */
    void sendRefreshWithValue(String bookId)
    {
        Intent intent = new Intent();
        intent.setAction("refresh_authoring_book");
        intent.putExtra("refresh_authoring_command", 12);
        intent.putExtra("refresh_authoring_value", bookId);
        sendBroadcast(intent);
    }

    /**
     * Must run before initState and before any reload, because every view field used elsewhere is
     * assigned here.
     */
    private void initViews() {
        drawerLayout = (DrawerLayout) findViewById(R.id.book_shelf_main);
        drawerLayout.setScrimColor(Color.argb(76, 0, 0, 0)); // Android 의 실제 DrawerLayout 과 동일한 오버레이 칼라 적용.

        contentFrame = (FrameLayout) findViewById(R.id.content_frame);

        actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        title = getResources().getString(R.string.book_list_edit_book_shelf_title);
        actionBar.setTitle(title);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setLogo(getResources().getDrawable(R.drawable.logo_blank));

        // The inflated action bar layout is attached with setCustomView before its buttons are
        // looked up with findViewById.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBarView = (LinearLayout) getLayoutInflater().inflate(R.layout.action_bar_book_shelf_main, null);
        ActionBar.LayoutParams abl = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        actionBar.setCustomView(actionBarView, abl);

        actionBarMainLayout = (LinearLayout) findViewById(R.id.book_shelf_action_bar_main_layout);

        buyListButton = (Button) findViewById(R.id.buy_list_btn);
        buyListButton.setOnClickListener(this);
        localListButton = (Button) findViewById(R.id.local_list_btn);
        localListButton.setOnClickListener(this);

        actionBarMidMargin = (LinearLayout) findViewById(R.id.action_bar_mid_margin);

        editButton = (ImageView) findViewById(R.id.action_edit_btn);
        editButton.setOnClickListener(this);
        storeButton = (ImageView) findViewById(R.id.action_store_btn);
        storeButton.setOnClickListener(this);

        actionBarRightMargin = (LinearLayout) findViewById(R.id.action_bar_right_margin);

        editLayout = (LinearLayout) findViewById(R.id.book_shelf_action_bar_edit_layout);

        selectAllButton = (ImageView) findViewById(R.id.action_select_all_btn);
        selectAllButton.setOnClickListener(this);
        unselectAllButton = (ImageView) findViewById(R.id.action_unselect_all_btn);
        unselectAllButton.setOnClickListener(this);
        deleteButton = (ImageView) findViewById(R.id.action_delete_btn);
        deleteButton.setOnClickListener(this);
        deleteBadge = (TextView) findViewById(R.id.action_delete_btn_badge);

        // The toggle is created before applyEditMode runs, because applyEditMode calls
        // setDrawerIndicatorEnabled on it.
        drawerToggle = new BookDrawerToggle(this, this, drawerLayout, R.drawable.icon_home_menu, 0, 0);
        drawerLayout.setDrawerListener(drawerToggle);

        homeMenuList = (ListView) findViewById(R.id.home_menu_listview);
        homeMenuAdapter = new HomeMenuAdapter(this, homeMenuItems);
        homeMenuList.setAdapter(homeMenuAdapter);
        homeMenuList.setOnItemClickListener(this);
        applyEditMode();


        bottomBar = (LinearLayout) findViewById(R.id.bottom_bar_layout);
        thumbButton = (Button) findViewById(R.id.list_thumb_btn);
        thumbButton.setOnClickListener(this);
        recentButton = (Button) findViewById(R.id.sort_recent_btn);
        recentButton.setOnClickListener(this);
        titleButton = (Button) findViewById(R.id.sort_title_btn);
        titleButton.setOnClickListener(this);
        authorButton = (Button) findViewById(R.id.sort_author_btn);
        authorButton.setOnClickListener(this);
        searchButton = (ImageView) findViewById(R.id.search_btn);
        searchButton.setOnClickListener(this);

        searchLayout = (LinearLayout) findViewById(R.id.book_search_layout);
        // Search starts hidden, so the first reload ignores the search text.
        searchLayout.setVisibility(View.GONE);
        searchLayout.setOnClickListener(this);
        searchBox = (RelativeLayout) findViewById(R.id.book_search_box_layout);
        searchEdit = (EditText) findViewById(R.id.book_search_text);
        searchEdit.setOnEditorActionListener(new SearchEditorActionListener(this));
        searchEdit.addTextChangedListener(new SearchTextWatcher(this));
        searchClearButton = (ImageButton) findViewById(R.id.book_search_clear_btn);
        searchClearButton.setOnClickListener(this);

        // 레이아웃 계산용 기준 view
        guideCellHeight = (ImageView) findViewById(R.id.guide_list_cell_height);
        guideCover = (ImageView) findViewById(R.id.guide_list_book_cover);

        guideGridCellHeight = (ImageView) findViewById(R.id.guide_thumb_cell_height);
        guideShadow = (ImageView) findViewById(R.id.guide_thumb_book_shadow);
        guideThumbCover = (ImageView) findViewById(R.id.guide_thumb_book_cover);
        guideBottomSpace = (ImageView) findViewById(R.id.guide_thumb_book_bottom_space);

        // Both lists get this activity as item click and long click listener and share bookList
        // through their adapters.
        listView = (ListView) findViewById(R.id.book_shelf_listview);
        listAdapter = new BookBuyAdapter(context, bookList);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setDividerHeight(0);

        gridView = (ListView) findViewById(R.id.book_shelf_thumbnailview);
        gridAdapter = new ShelfGridAdapter(context, bookList);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        gridView.setDividerHeight(0);
    }

    /**
     * When a changed id is stored and differs from the current id, a refresh is broadcast and
     * ShowPathRunnableC runs after 1 s. The given command is broadcast afterwards in every case.
     */
    private void sendAuthoringCommand(int command)
    {
        String prevId = AppPrefs.getEpubAuthoringBookId(context);
        String bookIdChanged = AppPrefs.getEpubAuthoringBookIdChanged(context);
        if (!bookIdChanged.equals("") && !prevId.equals(bookIdChanged)) {
            sendRefreshCommand(bookIdChanged);
            new Handler().postDelayed(new ShowPathRunnableC(this, bookIdChanged), 1000L);
        }

        Intent intent = new Intent();
        intent.setAction("refresh_authoring_book");
        intent.putExtra("refresh_authoring_command", command);
        sendBroadcast(intent);
    }

    /**
     * Every creation starts on the local list, whatever room kind was saved before.
     */
    private void initState() {
        AppPrefs.setBookRoomKind(context, 2);
        updateListModeButtons();
        updateThumbButton();
        updateSortButtons();
    }

    /**
     * Edit mode locks the drawer closed, hides the main action bar layout and both list buttons,
     * shows the title, and shows the select and delete controls. Leaving it reverses each of
     * these.
     */
    private void applyEditMode() {
        if (editMode) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            drawerToggle.setDrawerIndicatorEnabled(false);
            actionBarMainLayout.setVisibility(View.INVISIBLE);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setLogo(getResources().getDrawable(R.color.transparent));
            buyListButton.setVisibility(View.GONE);
            localListButton.setVisibility(View.GONE);
            updateSelectionBadge();
            editLayout.setVisibility(View.VISIBLE);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            drawerToggle.setDrawerIndicatorEnabled(true);

            editLayout.setVisibility(View.INVISIBLE);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setLogo(getResources().getDrawable(R.drawable.logo_blank));
            buyListButton.setVisibility(View.VISIBLE);
            localListButton.setVisibility(View.VISIBLE);

            actionBarMainLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With 3 selectable and 3 selected, unselect-all is shown instead of select-all; with 0
     * selected, select-all shows and the badge is hidden even though its text is "0".
     */
    final void updateSelectionBadge() {
        if (selectedCount > 0 && selectedCount == selectableCount) {
            selectAllButton.setVisibility(View.INVISIBLE);
            unselectAllButton.setVisibility(View.VISIBLE);
        } else {
            selectAllButton.setVisibility(View.VISIBLE);
            unselectAllButton.setVisibility(View.INVISIBLE);
        }

        deleteBadge.setText(selectedCount + "");
        if (selectedCount > 0) {
            deleteBadge.setVisibility(View.VISIBLE);
        } else {
            deleteBadge.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Room kind 1 selects the purchased button and hides the edit button; any other value selects
     * the local button and shows it.
     */
    private void updateListModeButtons() {
        if (AppPrefs.getBookRoomKind(context) == 1) {
            buyListButton.setSelected(true);
            localListButton.setSelected(false);
            editButton.setVisibility(View.INVISIBLE);
        } else {
            buyListButton.setSelected(false);
            localListButton.setSelected(true);
            editButton.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Broadcasts command 13, with the status string as the value extra.
     */
    final void sendSyncCommand(String status)
    {
        Intent intent = new Intent();
        intent.setAction("refresh_authoring_book");
        intent.putExtra("refresh_authoring_command", 13);
        intent.putExtra("refresh_authoring_value", status);
        sendBroadcast(intent);
    }

    /**
     * Drops the header's cover bitmap reference so the header cell redraws for the new
     * presentation.
     */
    private void updateThumbButton() {
        if (bookList.size() > 0) {
            BookItem item = bookList.get(0);
            if (item.headerYn.equals("Y")) {
                item.coverBitmap = null;
            }
        }

        // The visibility swap is posted 20 ms later instead of done at once.
        if (AppPrefs.getBookListKind(context) == 1) {
            thumbButton.setSelected(true);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    listView.setVisibility(View.VISIBLE);
                    gridView.setVisibility(View.INVISIBLE);
                }
            }, 20);
        } else {
            thumbButton.setSelected(false);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    listView.setVisibility(View.INVISIBLE);
                    gridView.setVisibility(View.VISIBLE);
                }
            }, 20);
        }
    }

    /**
     * Broadcasts command 14, with the book id as the value extra.
     */
    final void sendRenameCommand(String bookId)
    {
        Intent intent = new Intent();
        intent.setAction("refresh_authoring_book");
        intent.putExtra("refresh_authoring_command", 14);
        intent.putExtra("refresh_authoring_value", bookId);
        sendBroadcast(intent);
    }

    /**
     * Values other than 1, 2 or 3 leave all three buttons as they were.
     */
    private void updateSortButtons() {
        int gubun = AppPrefs.getBookSortGubun(context);
        if (gubun == 1) {
            recentButton.setSelected(true);
            titleButton.setSelected(false);
            authorButton.setSelected(false);
        } else if (gubun == 2) {
            recentButton.setSelected(false);
            titleButton.setSelected(true);
            authorButton.setSelected(false);
        } else if (gubun == 3) {
            recentButton.setSelected(false);
            titleButton.setSelected(false);
            authorButton.setSelected(true);
        }
    }

    /**
     * Broadcasts command 15, with the book id as the value extra.
     */
    final void sendMoveCommand(String bookId)
    {
        Intent intent = new Intent();
        intent.setAction("refresh_authoring_book");
        intent.putExtra("refresh_authoring_command", 15);
        intent.putExtra("refresh_authoring_value", bookId);
        sendBroadcast(intent);
    }

    //비율에 따라 layout 계산(리스트 : 썸네일)
    //리턴값 - 1:에러 발생, 0:에러 없음
    private int computeLayout() {
        try {
            LayoutMetrics bookInfo = new LayoutMetrics();

            boolean result = true;
            Point displaySize = DeviceUtil.getScreenSize(context);
            bookInfo.screenWidth = displaySize.x;

            //위젯 이용한 화면 계산 정보
            bookInfo.listCoverWidth = guideCover.getWidth();
            bookInfo.listCoverHeight = guideCover.getHeight();

            bookInfo.thumbShadowWidth = guideShadow.getWidth();
            bookInfo.thumbShadowHeight = guideShadow.getHeight();
            bookInfo.thumbCoverHeight = guideThumbCover.getHeight();
            bookInfo.thumbCoverWidth = guideThumbCover.getWidth();
            bookInfo.thumbBottomSpaceHeight = guideBottomSpace.getHeight();

            int availableWidth = bookInfo.screenWidth;
            int cellWidth = bookInfo.thumbShadowWidth;
            int maxColumn = 1;
            int totalWidth = 0;
            // With a zero screen or cell width the loop is skipped, leaving one column and a total
            // width of 0.
            if (availableWidth == 0 || cellWidth == 0) {
                result = false;
            }

            // Adds columns until they reach the screen width, then steps back one, with a cap of
            // 6. A 1080 px screen with 200 px cells reaches 1200 at six, so it settles on 5
            // columns totalling 1000. A 2000 px screen stops at 6 columns.
            while (result) {
                totalWidth = cellWidth * maxColumn;
                if (totalWidth >= availableWidth) {
                    if (maxColumn > 1) {
                        maxColumn--;
                        totalWidth = cellWidth * maxColumn;
                    }
                    break;
                } else if (maxColumn == 6) {
                    break;
                }
                maxColumn++;
            }

            // Spare width is split into columns + 1 equal gaps, and the remainder goes to the
            // outer margins. In the 1080/5 example, 80 px gives gaps of 13, a remainder of 2, and
            // left and right margins of 14.
            int margin = (availableWidth - totalWidth) / (maxColumn + 1);
            int remainder = availableWidth - totalWidth - (margin * (maxColumn + 1));
            int leftMargin = margin;
            int rightMargin = margin;
            if (remainder > 0) {
                int half = remainder / 2;
                leftMargin += half;
                rightMargin += (remainder % 2) + half;
            }

            bookInfo.columnCount = maxColumn;
            bookInfo.coverSpacing = margin;
            bookInfo.leftMargin = leftMargin;
            bookInfo.rightMargin = rightMargin;

            int listHeight = guideCellHeight.getHeight();
            int gridHeight = guideGridCellHeight.getHeight();

            // Row counts round up so a partly visible row is counted: 1000 px usable with 150 px
            // rows gives 6 rows plus a remainder, so 7.
            int useableHeight = displaySize.y - actionBar.getHeight() - bottomBar.getHeight();
            int maxRow = (useableHeight / listHeight);
            if ((useableHeight % listHeight) > 0) {
                maxRow++;
            }
            int gridRow = (useableHeight / gridHeight);
            if ((useableHeight % gridHeight) > 0) {
                gridRow++;
            }

            bookInfo.listRowCount = maxRow;
            bookInfo.thumbRowCount = gridRow;

            // 계산된 레이아웃 정보를 어댑터에 전달
            listAdapter.setBookInfo(bookInfo);
            gridAdapter.setLayout(bookInfo);

            return 0;
        } catch (Exception e) {
        }
        return 1;
    }

    /**
     * Only the string "1" keeps the screen on; any other value, including empty, turns it off.
     */
    final void setKeepScreenOn(String flag)
    {
        if(flag.equals("1")) {
            drawerLayout.setKeepScreenOn(true);
        }
        else {
            drawerLayout.setKeepScreenOn(false);
        }
    }

    /**
     * A nonzero result sends the user to the main screen with the splash and finishes this
     * activity, so callers must stop when it returns above zero.
     */
    final int computeLayoutChecked() {
        int result = computeLayout();
        if (result > 0) {
            launchMainWithSplash();
            finish();
        }
        return result;
    }

    /**
     * The header is never selectable. On the purchased list it is itemType 0 with no title;
     * otherwise it is itemType 2, titled as the collection, with the current collection count.
     */
    private BookItem createHeaderItem() {
        BookItem item = new BookItem();
        item.selectable = 0;
        item.headerYn = "Y";

        if (AppPrefs.getBookRoomKind(context) == 1) {
            item.itemType = 0;
        } else {
            item.itemType = 2;
            item.title = getString(R.string.book_collection_list_title);
            item.bookCount = bookRepository.getCollectionCount();
        }

        return item;
    }

    /**
     * Recycles each cover bitmap before clearing, then cancels downloads and leaves a lone header
     * with grid rows rebuilt. Any exception along the way is swallowed, so the list may be left
     * partly reset.
     */
    final void resetList() {
        try {
            for (int i = 0; i < bookList.size(); i++) {
                if (bookList.get(i).coverBitmap != null) {
                    bookList.get(i).coverBitmap.recycle();
                    bookList.get(i).coverBitmap = null;
                }
            }
            bookList.clear();
            prepareReload();
            BookItem item = createHeaderItem();
            bookList.add(item);
            gridAdapter.buildRows();
        } catch (Exception e) {
        }
    }

    /**
     * Dispatches on the entry's menuId, not its index, so reordering dismissLoadingOrRefresh does
     * not change which action each entry runs.
     */
    public void onHomeMenuClick(int index) {
        int menuId = ((IconInfo) homeMenuItems.get(index)).menuId;
        switch (menuId) {
            case R.string.home_menu_book_collection:
                openBookCollection();
                break;
            case R.string.home_menu_opds_catalog:
                openOpdsCatalog();
                break;
            case R.string.home_menu_import_book:
                importBooks();
                break;
            case R.string.home_menu_send_contacts_mail:
                sendContactMail();
                break;
            case R.string.home_menu_app_settings:
                openSettings();
                break;
            case R.string.home_menu_epub_authoring:
                openAuthoring();
                break;
            case R.string.home_menu_login:
                requestOrder();
                break;
            case R.string.home_menu_logout:
                confirmLogout();
                break;
            case R.string.home_menu_refresh:
                refreshShelf();
                break;
            case R.string.home_menu_how_to_use:
                openAbout();
                break;
            case R.string.home_menu_device_unregister:
                unregisterDevice();
                break;
            default:
                break;
        }
    }

    /**
     * The first argument carries the list position (viewMode 1) or grid row (viewMode 2). Reason
     * 10 in the list and 100 in the grid go through sendPageSettingsMessage first; every other
     * code goes straight to the matching action method.
     */
    @Override
    public void onItemSelected(View view, int dialogMode, int viewMode, int reasonCode, BookItem bookItem, int column) {
        if (viewMode == 1) {
            if (reasonCode == 10) {
                sendPageSettingsMessage(dialogMode, viewMode, reasonCode, bookItem, column);
            } else {
                onDownloadAction(dialogMode, reasonCode);
            }
        } else if (viewMode == 2) {
            if (reasonCode == 100) {
                sendPageSettingsMessage(dialogMode, viewMode, reasonCode, bookItem, column);
            }else {
                onThumbAction(dialogMode, reasonCode, bookItem, column);
            }
        }
    }

    @Override
    protected void onBookReady(ReaderSettings readerSettings)
    {
        // The parent runs first, then the shelf switches to the local list and posts message 100.
        super.onBookReady(readerSettings);

        AppPrefs.setBookRoomKind(context, 2);
        updateListModeButtons();
        handler.sendEmptyMessage(100);
    }

    @Override
    public void onBookBuyList(String errorFlag, String resultCode, StoreParams params)
    {
        // A non-empty login token switches to the local list without posting a message; an empty
        // one posts message 100. The parent handler runs afterwards either way.
        if (!params.loginToken.equals("")) {
            AppPrefs.setBookRoomKind(context, 2);
            updateListModeButtons();
        } else {
            handler.sendEmptyMessage(100);
        }

        super.onBookBuyList(errorFlag, resultCode, params);
    }

    @Override
    public void onBookBought(String errorFlag, String resultCode, StoreParams params) {
        PageSettings pageSettings = (PageSettings)params;
        int gubun = pageSettings.listType;
        // errorFlag "N" shows the result text, then runs the cancel path (20 for list, 200 for
        // grid). Any other flag replays the original reason code, which starts the download for
        // codes 10 and 100.
        if (errorFlag.equals("N")) {
            DialogUtil.showInfoDialogText(context, resultCode);
            if (gubun == 1) {
                onDownloadAction(pageSettings.position, 20);
            } else if (gubun == 2) {
                onThumbAction(pageSettings.position, 200, pageSettings.bookItem, pageSettings.column);
            }
        } else {
            if (gubun == 1) {
                onDownloadAction(pageSettings.position, pageSettings.reasonCode);
            } else if (gubun == 2) {
                onThumbAction(pageSettings.position, pageSettings.reasonCode, pageSettings.bookItem, pageSettings.column);
            }
        }

        super.onBookBought(errorFlag, resultCode, params);
    }

    @Override
    public void onLogin(String errorFlag, String resultCode, StoreParams params) {
        // Only a "Y" errorFlag changes the room kind: an empty token gives the purchased list, a
        // non-empty one the local list.
        if (errorFlag.equals("Y")) {
            if (params.loginToken.equals("")) {
                AppPrefs.setBookRoomKind(context, 1);
            } else {
                AppPrefs.setBookRoomKind(context, 2);
            }

            updateListModeButtons();
        }

        super.onLogin(errorFlag, resultCode, params);
    }

    @Override
    protected void onRefresh()
    {
        // Message 100 is posted 500 ms late instead of at once.
        Message msg = handler.obtainMessage(100);
        handler.sendMessageDelayed(msg, 500);
    }

    @Override
    protected void onOrderComplete(String errorFlag, String resultCode, StoreParams params)
    {
        // The parent handles the order result before message 100 is posted.
        super.onOrderComplete(errorFlag, resultCode, params);
        handler.sendEmptyMessage(100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 300:
                if (resultCode == RESULT_OK) {
                    // data is only read for request 300 with RESULT_OK.
                    int importedCount = data.getIntExtra("intent_imported_book_count", 0);
                    if (importedCount > 0) {
                        if (localListButton.isSelected()) {
                            handler.sendEmptyMessageDelayed(100, 500);
                        } else {
                            AppPrefs.setBookRoomKind(context, 2);
                            updateListModeButtons();
                            handler.sendEmptyMessageDelayed(100, 500);
                        }
                    }
                }
                break;
            case 400:
                if (resultCode == RESULT_OK) {
                    handler.sendEmptyMessageDelayed(100, 500);
                }
                break;
            case 500:
                if (resultCode == RESULT_OK) {
                    handler.sendEmptyMessageDelayed(100, 500);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer first, then leaves edit mode. Only after both does it cancel
        // downloads and either wait for a running delete or handle the exit.
        if (drawerLayout.isDrawerOpen(homeMenuList)) {
            drawerLayout.closeDrawer(homeMenuList);
        } else if (editMode) {
            exitEditMode();
        } else {
            prepareReload();
            if (deleting) {
                if (!deleted) {
                    WaitDeleteThread thread = new WaitDeleteThread(this);
                    thread.setDaemon(true);
                    thread.start();
                }
            } else {
                // A second press within the 2000 ms window clears importing and closes the app
                // through launchMainFinishAll; the first press only shows a toast and arms the
                // window.
                if (doubleClicked) {
                    importing = false;
                    launchMainFinishAll();
                } else {
                    doubleClicked = true;
                    DialogUtil.showShortToast(context, R.string.alert_double_click_to_exit);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doubleClicked = false;
                        }
                    }, 2000);
                }
            }
        }
    }


    /**
     * While a download runs, clicks on either footer are ignored and the list/thumb toggle still
     * works. Every other click asks whether to cancel through RetryOnClickListener.
     */
    @Override
    public void onClick(View v) {
        if (listAdapter.downloading) {
            if(v.getId() != R.id.listview_footer && v.getId() != R.id.shelf_footer ) {
                if (v.getId() == R.id.list_thumb_btn) {
                    onActionClick(v);
                } else {
                    AlertDialog.Builder alert_ex = new AlertDialog.Builder(this);
                    alert_ex.setTitle(R.string.alert_title_info);
                    alert_ex.setPositiveButton(R.string.alert_yes, new RetryOnClickListener(this));
                    alert_ex.setNegativeButton(R.string.alert_no, null);
                    alert_ex.setMessage(getString(R.string.open_in_download_cancel_info_msg));
                    alert_ex.show();
                }
            }
        } else {
            onActionClick(v);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle is told of the change, and preDrawListener is added again to the drawer's
        // view tree as onCreate does.
        drawerToggle.onConfigurationChanged(newConfig);

        drawerLayout.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views are found before initState reads them, and the receiver is registered before any
        // authoring broadcast can arrive.
        setContentView(R.layout.order_book_shelf_main);
        initViews();
        initState();
        registerReceiver(authoringReceiver, new IntentFilter("authoring_tool"));

        // OnPreDraw 리스너를 설정한다.
        drawerLayout.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    @Override
    protected void onDestroy() {
        // The socket is stopped before the receiver is removed and the parent is torn down.
        stopAuthoring(0);
        unregisterReceiver(authoringReceiver);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView parent, View v, final int position, long id) {
        // Only the plain list adapter and the drawer menu match here. The menu action runs 250 ms
        // after the drawer starts closing, which is why position is final for the runnable.
        if (parent.getAdapter() instanceof BookBuyAdapter) {
            openItem(position);
        } else if (parent.getAdapter() instanceof HomeMenuAdapter) {
            drawerLayout.closeDrawer((View)parent);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    onHomeMenuClick(position);
                }
            }, 250);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View v, int position, long id) {
        // Long clicks on menu entries are consumed and do nothing.
        if (parent.getAdapter() instanceof HomeMenuAdapter) {
            return true;
        } else {
            // During a download long clicks do nothing; otherwise a long click on a downloaded
            // item toggles edit mode. The event is always reported as consumed.
            if (!listAdapter.downloading) {
                BookItem bookItem;
                bookItem = bookList.get(position);
                if (bookItem.downloadedYn.equals("Y")) {
                    if (editMode) {
                        exitEditMode();
                    } else {
                        enterEditMode();
                    }
                }
            }
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key closes an open drawer. During a download it asks whether to cancel through
        // RefreshOnClickListener. Otherwise it rebuilds the menu and opens the drawer, but only
        // when the drawer is unlocked, so edit mode blocks it. The key is passed on to the parent
        // in every case.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (drawerLayout.isDrawerOpen(homeMenuList)) {
                drawerLayout.closeDrawer(homeMenuList);
            } else if (listAdapter.downloading) {
                AlertDialog.Builder alert_ex = new AlertDialog.Builder(this);
                alert_ex.setTitle(R.string.alert_title_info);
                alert_ex.setPositiveButton(R.string.alert_yes, new RefreshOnClickListener(this));
                alert_ex.setNegativeButton(R.string.alert_no, null);
                alert_ex.setMessage(getString(R.string.open_in_download_cancel_info_msg));
                alert_ex.show();
            } else {
                if (drawerLayout.getDrawerLockMode(homeMenuList) == DrawerLayout.LOCK_MODE_UNLOCKED) {
                    dismissLoadingOrRefresh();
                    homeMenuAdapter.notifyDataSetChanged();
                    drawerLayout.openDrawer(homeMenuList);
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // In edit mode the home button only leaves edit mode and reports false, so the
                // drawer does not open.
                if (editMode) {
                    exitEditMode();
                    return false;
                } else {
                    if (drawerToggle.onOptionsItemSelected(item)) {
                        return true;
                    }
                }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle's indicator with the drawer state after the activity has been restored.
        drawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A stored continue-book id resets resumed, so the loading sequence runs again on this
        // resume.
        if (!AppPrefs.getContinueBookId(context).equals("")) {
            resumed = false;
        }

        if (!resumed) {
            resumed = true;
            showLoading("");
            // Shows the loading indicator and runs CheckStorageRunnable 120 ms later.
            new Handler().postDelayed(new CheckStorageRunnable(this), 120);
        }
    }

    @Override
    protected void resetUser() {
        super.resetUser();

        // Empties the shelf to a header, refreshes and scrolls both views, then switches to the
        // local list and posts message 100.
        resetList();
        refreshLists(2);

        AppPrefs.setBookRoomKind(context, 2);
        updateListModeButtons();
        handler.sendEmptyMessage(100);
    }
}
