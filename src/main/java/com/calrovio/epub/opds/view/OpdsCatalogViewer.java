/*
 * Activity that browses an OPDS catalog as a stack of list fragments, one per Atom document, each
 * tagged with that document's URL. Loads start with dispatchCatalog, and results arrive in
 * onResult. onResult shows a new feed in a new fragment, refreshes the top fragment when the URL
 * repeats, clears the stack for a start-link load, or opens an entry in the detail activity.
 * currentNode, navigationHistory and the fragment back stack together describe what is on screen.
 * Layout metrics measured from hidden guide views are pushed into the top fragment's adapter. On
 * each resume, except once after returning from the detail screen, a delayed runnable remeasures
 * and reloads.
 */
package com.calrovio.epub.opds.view;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.catalog.CatalogParams;
import com.calrovio.epub.reader.adapter.EntryListAdapter;
import com.calrovio.epub.reader.adapter.PagingListener;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.entity.CatalogEntry;
import com.calrovio.epub.reader.entity.EntityOpdsCatalogEntryInfo;
import com.calrovio.epub.reader.entity.LayoutMetrics;
import com.calrovio.epub.reader.main.ReaderBaseActivity;
import com.calrovio.epub.reader.util.DeviceUtil;
import com.calrovio.mime.MediaType;
import com.calrovio.mime.RelationType;
import com.calrovio.atom.AtomDocument;
import com.calrovio.atom.EntryElement;
import com.calrovio.atom.FeedElement;
import com.calrovio.atom.LinkElement;
import com.calrovio.opds.AtomLinkRel;
import com.calrovio.opds.OpdsFeedType;
import com.calrovio.opds.UriUtils;

import java.util.ArrayList;

public class OpdsCatalogViewer extends ReaderBaseActivity implements
        View.OnClickListener, CatalogListener, PagingListener {

    /**
     * Root view whose tree observer gets the pre-draw listener in onCreate and again after each
     * configuration change.
     */
    RelativeLayout viewerLayout;

    private ActionBar actionBar;
    // action bar view
    private LinearLayout actionBarView;
    /**
     * Visible only when the current feed resolves a non-empty start link; a tap loads that link.
     */
    private ImageView goStartButton;

    /**
     * Set when the detail activity returns while something is shown, so the next onResume skips
     * its delayed reload once.
     */
    private boolean skipResume = false;

    // layout guides
    private ImageView listCellHeightView = null;
    private ImageView listBookCoverView = null;
    private ImageView thumbCellHeightView = null;
    private ImageView thumbShadowView = null;
    private ImageView thumbCoverView = null;
    private ImageView thumbBottomSpaceView = null;

    // navigation
    FragmentManager fragmentManager;

    // link info
    private String startLink = "";
    /**
     * Set by onResult just before it empties the back stack for a start-link result.
     */
    boolean returningToStart = false;

    /**
     * These links are resolved against the current feed's URL in updateStartLink; an empty string
     * means no link.
     */
    private String nextPageLink = "";
    private String previousPageLink = "";
    private String lastPageLink = "";
    private String firstPageLink = "";

    // catalog info
    CatalogEntry catalogInfo;

    // search
    private ImageView searchButton;
    private LinearLayout searchLayout;
    RelativeLayout searchBoxLayout;
    private EditText searchEditText;
    private ImageButton searchClearButton;

    // title
    private String actionBarTitle;

    // layout data
    private LayoutMetrics catalogData;

    // nodes
    AtomDocument pendingNode;
    /**
     * Document whose fragment is on top; its URL is the tag for every fragment lookup here. It
     * stays null until the first feed result.
     */
    AtomDocument currentNode;

    // navigation history
    ArrayList navigationHistory;

    // pre-draw listener that recomputes the layout metrics
    private ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewerPreDrawListener(this);

    /**
     * The fragment tagged with the node's URL must already exist. Its adapter gets the current
     * metrics first and then the new document.
     */
    private void refreshFragment(AtomDocument node) {
        Fragment listFragment = fragmentManager.findFragmentByTag(node.url);
        EntryListFragment elistFragment = (EntryListFragment) listFragment;
        EntryListAdapter adapter =
                (EntryListAdapter) elistFragment.getListAdapter();
        adapter.setListener(catalogData);
        adapter.setFeed(node, true);
    }

    /**
     * The previous top fragment is hidden rather than removed, so popping this transaction brings
     * it back intact. The new fragment uses the document URL both as its tag and as its back-stack
     * name. Because commit is asynchronous, the fragment attaches later.
     */
    private void showCatalogFragment(AtomDocument node, RelationType state) {
        EntryListFragment listFragment = new EntryListFragment();

        Fragment oldFragment = null;
        if (currentNode != null) {
            String oldTag = currentNode.url;

            Fragment oldListFragment = fragmentManager.findFragmentByTag(oldTag);

            oldFragment = oldListFragment;
        } else {
            oldFragment = null;
        }

        FragmentTransaction fragmentTransaction =
                fragmentManager.beginTransaction();

        if (oldFragment != null) {
            fragmentTransaction.hide(oldFragment);
        }

        String fragmentTag = node.url;

        fragmentTransaction.add(R.id.opds_catalog_view_container, listFragment, fragmentTag);
        fragmentTransaction.addToBackStack(fragmentTag);
        fragmentTransaction.commit();
    }


    /**
     * Shows node in a new fragment and records it in the history, as onResult does for a new feed.
     */
    final void navigateNode(AtomDocument node, RelationType state) {
        showCatalogFragment(node, state);
        navigationHistory.add(node);
    }

    /**
     * Does nothing until a feed is shown, or when no EntryListFragment is tagged with
     * currentNode's URL.
     */
    private void applyLayoutMetrics(LayoutMetrics data) {
        if (currentNode != null) {

            String tag = currentNode.url;

            Fragment listFragment = fragmentManager.findFragmentByTag(tag);

            if (listFragment != null && listFragment instanceof EntryListFragment) {
                EntryListAdapter adapter =
                        (EntryListAdapter) ((EntryListFragment) listFragment).getListAdapter();

                adapter.setListener(data);
            }
        }
    }

    /**
     * Request code 1111 is the one onActivityResult checks. The entry travels as an intent extra
     * under the key shown.
     */
    private void openEntryDetail(EntityOpdsCatalogEntryInfo info) {
        Intent intent = new Intent(this, OpdsCatalogDetailedEntryView.class);

        intent.putExtra("entity_opds_catalog_entry_info", info);
        startActivityForResult(intent, 1111);
        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    }


    // measures the guide views and computes the list and thumbnail grid metrics
    final void dismissLoadingOrRefresh() {
        Point screenSize = DeviceUtil.getScreenSize(context);
        LayoutMetrics newDatas = new LayoutMetrics();
        newDatas.screenWidth = screenSize.x;

        // The guide views must already be laid out; before the first layout their sizes read as
        // zero.
        newDatas.listCoverWidth = listBookCoverView.getWidth();
        newDatas.listCoverHeight = listBookCoverView.getHeight();

        newDatas.thumbShadowWidth = thumbShadowView.getWidth();
        newDatas.thumbShadowHeight = thumbShadowView.getHeight();

        newDatas.thumbCoverHeight = thumbCoverView.getHeight();
        newDatas.thumbCoverWidth = thumbCoverView.getWidth();
        newDatas.thumbBottomSpaceHeight = thumbBottomSpaceView.getHeight();

        int usedWidth = 0;
        int gapCount = 0;
        int columns = 1;
        int screenWidth = newDatas.screenWidth;
        int bookCoverWidth = newDatas.thumbShadowWidth;
        boolean flag = false;

        // A zero screen width or cover width skips the loop, leaving one column with usedWidth 0.
        if (screenWidth != 0 && bookCoverWidth != 0) {
            flag = true;
        }

        // fit as many thumbnail columns as the width allows, up to six
        while (flag) {
            // Example: with a 1080 px screen and 200 px covers, the count grows to 6 columns,
            // where 1200 reaches the width, so it drops back to 5 with usedWidth 1000. When six
            // columns still fit, the loop stops at six.
            usedWidth = bookCoverWidth * columns;
            if (usedWidth >= screenWidth) {
                if (columns > 1) {
                    columns--;
                    usedWidth = bookCoverWidth * columns;
                }
                flag = false;
            } else if (columns != 6) {
                columns++;
            } else {
                flag = false;
            }
        }

        gapCount = columns + 1;
        // The leftover width is split into columns + 1 equal gaps, and any remainder is added to
        // the outer margins, with the end margin taking the odd pixel. In the example, 80 px over
        // 6 gaps gives spacing 13 with remainder 2, so both margins are 14, and 5*200 + 4*13 + 14
        // + 14 = 1080.
        int spacing = (screenWidth - usedWidth) / gapCount;
        int remainder = (screenWidth - usedWidth) - (spacing * gapCount);
        int endMargin;
        int startMargin;
        if (remainder > 0) {
            int half = remainder / 2;
            endMargin = (spacing + half) + remainder % 2;
            startMargin = spacing + half;
        } else {
            startMargin = spacing;
            endMargin = spacing;
        }
        newDatas.columnCount = columns;
        newDatas.coverSpacing = spacing;
        newDatas.leftMargin = startMargin;
        newDatas.rightMargin = endMargin;

        int screenHeight = screenSize.y;
        int listCellHeight = listCellHeightView.getHeight();
        int listMargin = thumbCellHeightView.getHeight();

        // Rows are the height below the action bar divided by the cell height, rounded up. For
        // example, 1920 - 168 = 1752, and 1752 over 150 is 11 remainder 102, so 12 rows. The
        // thumbnail row count is computed the same way from the thumbnail cell guide.
        int listRows = (screenHeight - actionBar.getHeight()) / listCellHeight;
        if ((screenHeight - actionBar.getHeight()) % listCellHeight > 0) {
            listRows++;
        }

        int thumbRows = (screenHeight - actionBar.getHeight()) / listMargin;
        if ((screenHeight - actionBar.getHeight()) % listMargin > 0) {
            thumbRows++;
        }

        newDatas.listRowCount = listRows;
        newDatas.thumbRowCount = thumbRows;
        // The new metrics replace catalogData, which refreshFragment and currentCatalog hand to
        // adapters later, and they go straight to the visible fragment.
        catalogData = newDatas;
        applyLayoutMetrics(newDatas);
    }

    /**
     * With no node, the catalog's name follows the prefix. A node that is neither a feed nor an
     * entry leaves the previous title unchanged.
     */
    final void updateTitle() {
        String formatedTitle =
                getResources().getString(R.string.home_menu_buy_list);
        if (currentNode == null) {
            actionBarTitle = formatedTitle + " : " + catalogInfo.catalogName;
        } else if (currentNode.element instanceof FeedElement) {
            actionBarTitle =
                    formatedTitle + " : " +
                            ((FeedElement) currentNode.element).getTitle().getContent();
        } else if (currentNode.element instanceof EntryElement) {
            actionBarTitle =
                    formatedTitle + " : " +
                            ((EntryElement) currentNode.element).getTitle().getContent();
        }
        actionBar.setTitle(actionBarTitle);
    }

    /**
     * Each link is resolved against the feed's own URL, and an empty result stands for an absent
     * link. A missing node or a non-feed node clears every link. The search button is hidden in
     * both branches.
     */
    final void updateStartLink() {
        if (currentNode != null && currentNode.element instanceof FeedElement) {
            FeedElement feed = (FeedElement) currentNode.element;
            String baseUrl = currentNode.url;

            LinkElement linkToStart = feed.getStartLink();

            String startUrl =
                    UriUtils.resolveUrlOrEmpty(baseUrl, linkToStart);

            if (startUrl.isEmpty()) {
                goStartButton.setVisibility(View.INVISIBLE);
            } else {
                goStartButton.setVisibility(View.VISIBLE);
            }

            startLink = startUrl;

            nextPageLink =
                    UriUtils.resolveUrlOrEmpty(baseUrl, feed.getFirstLink());

            previousPageLink =
                    UriUtils.resolveUrlOrEmpty(baseUrl, feed.getPreviousLink());

            lastPageLink =
                    UriUtils.resolveUrlOrEmpty(baseUrl, feed.getNextLink());

            firstPageLink =
                    UriUtils.resolveUrlOrEmpty(baseUrl, feed.getLastLink());

            searchButton.setVisibility(View.INVISIBLE);
        } else {
            startLink = "";
            goStartButton.setVisibility(View.INVISIBLE);
            nextPageLink = "";
            previousPageLink = "";
            lastPageLink = "";
            firstPageLink = "";
            searchButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Must run before the delayed load, which falls back to catalogInfo.catalogUrl while no feed is
     * shown.
     */
    private void loadCatalogInfo() {
        String catalogId = AppPrefs.getCatalogId(context);
        catalogInfo = bookRepository.getCatalog(catalogId);
        // History starts empty here. onErrorDismissed and onActivityResult read its size, so this
        // must run in onCreate before either can be called.
        navigationHistory = new ArrayList();
    }

    final void closeViewer() {
        // Returns RESULT_OK with an empty intent. The slide-out animation is set right after
        // finish so that it applies to this exit.
        Intent result = new Intent();
        setResult(Activity.RESULT_OK, result);
        finish();
        overridePendingTransition(0, R.anim.slide_out_right);
    }

    private void toggleSearchBox() {
        // Clearing the text first means the box always opens and closes empty.
        searchEditText.setText("");
        if (searchLayout.getVisibility() == View.VISIBLE) {
            searchLayout.setVisibility(View.GONE);
        } else {
            searchLayout.setVisibility(View.VISIBLE);
            searchEditText.requestFocus();
        }
    }

    final void hideKeyboard() {
        // "input_method" is the name of the platform's input method service.
        InputMethodManager inputManager =
                (InputMethodManager) getSystemService("input_method");
        inputManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }

    private void initViews() {
        viewerLayout =
                (RelativeLayout) findViewById(R.id.opds_catalog_viewer_layout);

        // action bar
        actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        // The logo is a transparent drawable, so nothing visible appears in its place.
        actionBar.setLogo(new ColorDrawable(getResources().getColor(R.color.transparent)));

        // add custom action bar
        actionBar.setDisplayShowCustomEnabled(true);
        LayoutInflater inflater = getLayoutInflater();
        actionBarView =
                (LinearLayout) inflater.inflate(R.layout.action_bar_opds_catalog_viewer,
                        null);
        ActionBar.LayoutParams layoutParams =
                new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                        ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        actionBar.setCustomView(actionBarView, layoutParams);

        goStartButton =
                (ImageView) findViewById(R.id.action_go_start_btn);
        goStartButton.setOnClickListener(this);

        // The guide views are only read for their measured sizes in dismissLoadingOrRefresh.
        listCellHeightView =
                (ImageView) findViewById(R.id.guide_list_cell_height);
        listBookCoverView =
                (ImageView) findViewById(R.id.guide_list_book_cover);

        thumbCellHeightView =
                (ImageView) findViewById(R.id.guide_thumb_cell_height);
        thumbShadowView =
                (ImageView) findViewById(R.id.guide_thumb_book_shadow);
        thumbCoverView =
                (ImageView) findViewById(R.id.guide_thumb_book_cover);
        thumbBottomSpaceView =
                (ImageView) findViewById(R.id.guide_thumb_book_bottom_space);

        fragmentManager = getFragmentManager();

        // Changes to the back stack, including the synchronous pops in onResult, onBackPressed and
        // the home action, are reported to ViewerBackStackListener.
        fragmentManager.addOnBackStackChangedListener(
                new ViewerBackStackListener(this));

        searchButton = (ImageView) findViewById(R.id.search_btn);
        searchButton.setOnClickListener(this);

        searchLayout =
                (LinearLayout) findViewById(R.id.catalog_search_layout);
        // Search starts hidden. Because the layout has its own click listener, it absorbs taps;
        // see onClick.
        searchLayout.setVisibility(View.GONE);
        searchLayout.setOnClickListener(this);

        searchBoxLayout =
                (RelativeLayout) findViewById(R.id.catalog_search_box_layout);

        searchEditText =
                (EditText) findViewById(R.id.catalog_search_text);

        searchEditText.setOnEditorActionListener(
                new ViewerEditorActionListener(this));
        searchEditText.addTextChangedListener(new SearchTextWatcher(this));

        searchClearButton =
                (ImageButton) findViewById(R.id.catalog_search_clear_btn);
        searchClearButton.setOnClickListener(this);
    }

    @Override
    public void onPageRequested(int pageIndex) {
        EntryListFragment fragment = null;
        if (currentNode != null) {
            String fragmentName = currentNode.url;
            Fragment listFragment =
                    fragmentManager.findFragmentByTag(fragmentName);

            fragment = (EntryListFragment) listFragment;
        }
        ListView listView = fragment.getListView();
        // pageIndex is used directly as the list position to select in the top fragment.
        listView.setSelection(pageIndex);
    }

    @Override
    public void onResult(AtomDocument node, CatalogParams rawData) {
        // A document with no element only closes the dialogs.
        if (node.element != null) {
            if (node.element instanceof FeedElement) {
                // A start-link result is not shown here. It is parked in pendingNode with
                // returningToStart set before the whole back stack is popped, because
                // popBackStackImmediate performs the pop, and notifies back-stack listeners, right
                // away.
                if (rawData.loadState == AtomLinkRel.START) {
                    pendingNode = node;
                    returningToStart = true;
                    fragmentManager.popBackStackImmediate(null,
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    dismissDialogs();
                    return;
                }

                // When the URL matches the top document, its fragment is refreshed in place and
                // the last history entry is swapped, so history does not grow.
                if (currentNode != null && currentNode.url.equals(node.url)) {
                    refreshFragment(node);
                    int lastItem = navigationHistory.size() - 1;
                    navigationHistory.remove(lastItem);
                    navigationHistory.add(node);
                } else {
                    showCatalogFragment(node, rawData.loadState);
                    navigationHistory.add(node);
                }
                // currentNode changes only after the fragment work, because showCatalogFragment
                // uses the old value to find the fragment to hide.
                currentNode = node;
                updateTitle();
                updateStartLink();
            } else if (node.element instanceof EntryElement) {
                // An entry document opens the detail screen and leaves currentNode and the history
                // untouched.
                openEntryDetail(new EntityOpdsCatalogEntryInfo(node.url, (EntryElement) node.element));
            }
            dismissDialogs();
        } else {
            dismissDialogs();
        }
    }

    @Override
    public void openEntry(EntityOpdsCatalogEntryInfo info) {
        MediaType type = info.kind;

        String url = info.extra;

        CatalogParams params = new CatalogParams();
        // An entry with an empty extra opens straight in the detail screen. Otherwise the extra is
        // loaded as a URL, with the entry attached to the load parameters.
        if (url.isEmpty()) {
            openEntryDetail(info);
        } else {
            if (type == OpdsFeedType.ENTRY) {
                params.url = info.extra;
                params.entryInfo = info;
                dispatchCatalog(params);
            } else {
                params.url = info.extra;
                params.entryInfo = info;
                dispatchCatalog(params);
            }
        }
    }

    @Override
    public AtomDocument currentCatalog() {
        // EntryListFragment calls this once its activity exists. The top fragment's adapter first
        // receives the latest metrics, then the fragment gets currentNode.
        applyLayoutMetrics(catalogData);
        return currentNode;
    }

    @Override
    protected void onErrorDismissed() {
        // A dismissed error leaves the viewer only when nothing has ever been shown. With an empty
        // back stack, onBackPressed then closes the viewer.
        if (navigationHistory.size() == 0 && currentNode == null) {
            onBackPressed();
        }
    }

    @Override
    protected void
    onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1111) {
            // If the detail screen was the first thing opened, returning from it closes the
            // viewer. Otherwise the next onResume must not reload.
            if (currentNode == null && navigationHistory.size() == 0) {
                closeViewer();
            } else {
                skipResume = true;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // popBackStackImmediate returns false when there is nothing left to pop, and only then
        // does the viewer close.
        boolean popped = fragmentManager.popBackStackImmediate();
        if (!popped) {
            closeViewer();
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.catalog_search_layout) {
            // Taps on the search panel itself do nothing, so they are consumed there instead of
            // reaching views behind it.
            return;
        } else if (viewId == R.id.search_btn) {
            toggleSearchBox();
        } else if (viewId == R.id.catalog_search_clear_btn) {
            searchEditText.setText("");
        } else if (viewId == R.id.action_go_start_btn) {
            // Loads the resolved start link with the START state, which onResult handles by
            // clearing the stack instead of pushing a fragment.
            CatalogParams params = new CatalogParams();
            params.url = startLink;
            params.loadState = AtomLinkRel.START;
            dispatchCatalog(params);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Remeasuring waits for the next pre-draw, when the views have their new sizes.
        ViewTreeObserver vto = viewerLayout.getViewTreeObserver();
        vto.addOnPreDrawListener(preDrawListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.epub_opds_catalog_viewer);
        // The views and fragment manager are set up before the catalog record is loaded. The
        // pre-draw listener is added last, so the first draw can measure the guides.
        initViews();
        loadCatalogInfo();
        ViewTreeObserver vto = viewerLayout.getViewTreeObserver();
        vto.addOnPreDrawListener(preDrawListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Home pops every fragment at once; if there is nothing to pop, the viewer closes.
                boolean popped =
                        fragmentManager.popBackStackImmediate(null,
                                FragmentManager.POP_BACK_STACK_INCLUSIVE);
                if (!popped) {
                    closeViewer();
                }
                break;
            }
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag suppresses exactly one reload and is reset here.
        if (skipResume) {
            skipResume = false;
        } else {
            Handler handler = new Handler();
            // The 120 ms delay lets this resume finish before the runnable measures and dispatches
            // the load.
            handler.postDelayed(new DelayedLoadRunnable(this), 120);
        }
    }
}
