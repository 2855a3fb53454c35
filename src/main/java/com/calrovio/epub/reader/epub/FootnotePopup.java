/*
 * Shows a footnote in a popup window. The constructor inflates the layout, binds the views and
 * hides the content; showFor stores the anchor, marker coordinates and scale, then loads the
 * footnote into the web view. onPageEvent measures the content height, and computeOffset turns it
 * into a target height for showAtPosition. showAtPosition shows the window beside the marker and
 * posts a FootnotePositionTask, which resizes it, may move it, and reveals it. On dismissal the
 * listener learns whether the close button was used, along with the position and lastText.
 */
package com.calrovio.epub.reader.epub;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.entity.EntityViewOption;
import com.calrovio.epub.reader.highlight.PopupBase;
import com.calrovio.epub.reader.main.WebviewFootnoteMain;
import com.calrovio.epub.reader.parser.DelimitedText;
import com.calrovio.epub.reader.util.DeviceUtil;

/**
 * Popup window for showing footnotes.
 * 
 */
public class FootnotePopup extends PopupBase implements View.OnClickListener, PopupWindow.OnDismissListener {
	
	private LayoutInflater inflater;
	
	View popupView;

	private FootnoteDismissListener listener;
	
	/**
	 * Set only by the close button; moveToLink leaves it false, so the listener can tell a close
	 * from a link jump.
	 */
	private boolean dismissedByUser = false;
	private int position = -1;
	private Context context = null;
	private View anchor = null;
    private EntityViewOption formDelimiter = null;
    private float scale = 0;
    /**
     * Reported on dismiss; showFootnote empties it and moveToLink sets it to linkUrl.
     */
    public String lastText = "";

    // Views
    LinearLayout bodyLayout;
	private TextView titleView;
	private WebviewFootnoteMain webView;
	private ImageView closeButton;

	public FootnotePopup(Context context) {
        super(context);
        
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflateView(R.layout.epub_context_footnote_popup);
        bindViews();
        // Kept hidden until FootnotePositionTask has sized and placed the window, so an interim
        // size is never seen.
        popupView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Shows the footnote popup.
	 * @param item Footnote item.
	 */
	private void showFootnote(EntityViewOption item, int position, 
			EntityBookInfo bookInfo, String baseUri, String href, String lastText) {
		// Emptied so a later dismiss reports no link unless moveToLink sets one; the lastText
		// argument still goes to the web view.
		this.lastText = "";
		titleView.setText(item.title.trim());
		this.position = position;
		webView.loadFootnote(bookInfo, baseUri, href, lastText, this, context);
	}
	
	private void bindViews() {
		bodyLayout = (LinearLayout) popupView.findViewById(R.id.ll_contents);
		titleView = (TextView)popupView.findViewById(R.id.footnote_title);
		webView = (WebviewFootnoteMain)popupView.findViewById(R.id.footnote_webview);
		closeButton = (ImageView)popupView.findViewById(R.id.footnote_close);
		closeButton.setOnClickListener(this);
		// initial body
		int size = (int)(21 * DeviceUtil.getDensity(super.context));
		// Title size is 21 times display density, in pixels.
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		// Body width is 80% of the screen width; e.g. 1080 px gives 864.
		int defWidth = (int)(DeviceUtil.getScreenSize(super.context).x * 0.8F);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bodyLayout.getLayoutParams();
		params.width = defWidth;
		bodyLayout.setLayoutParams(params);
	}
	
	/**
	 * A file link tapped in the footnote: it becomes lastText, which the dismiss listener gets as
	 * the place to move to.
	 */
	public String linkUrl = "";

	public void moveToLink() {
		lastText = linkUrl;
		dismissPopup();
	}

	/**
	 * The footnote page has loaded (event 200): place the popup for its content height.
	 */
	public void onPageEvent(int event) {
		computeOffset(webView.getContentHeight());
	}

	private void closeFootnote() {
		dismissedByUser = true;
		dismissPopup();
	}

	public void inflateView(int view) {
        popupView = (ViewGroup) inflater.inflate(view, null);
        popupView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(popupView);
	}
	
	/**
	 * Shows the footnote popup after setting the content.
	 */
	public void showFor(View view, int position, EntityViewOption formDelimiter, float scale, 
			EntityBookInfo bookInfo, String baseUri, String href, String lastText, Context context) {
		this.anchor = view;
		this.position = position;
		this.formDelimiter = formDelimiter;
		this.scale = scale;
		this.context = context;
		showFootnote(formDelimiter, position, bookInfo, baseUri, href, lastText);
	}
	
	public void setListener(FootnoteDismissListener dismissListener) {
		// Registers this popup as its own dismiss listener so that onDismiss can forward to the
		// given listener.
		setOnDismissListener(this);
		this.listener = dismissListener;
	}
	
	public boolean isPopupShowing() {
		return popupWindow.isShowing();
	}

	/**
	 * Compute offset for placing the web-view content at a correct position
	 * within the popup.
	 * @param offset
	 */
	public void computeOffset(int offset) {
		int[] body_point = new int[2];
		bodyLayout.getLocationOnScreen(body_point);

		int[] web_point = new int[2];
		webView.getLocationOnScreen(web_point);

		// Screen distance from the body top to the web view top. It is multiplied by 1.6 and added
		// to content height times the web view zoom; e.g. 50, 400 and 1.5 give 80 + 600 = 680.
		int realOffset = web_point[1] - body_point[1];
		float scaleFactor = webView.getScale();
		showAtPosition((int)(realOffset * 1.6f + offset * scaleFactor));
	}
	
	public void showAtPosition(final int height) {
		configurePopup();

		final int[] location = new int[2];
		anchor.getLocationOnScreen(location); // screen coordinate
		Point screen = DeviceUtil.getScreenSize(super.context); // display size
		int screen_width = screen.x;
		int screen_height = screen.y;

		// The marker's first coordinate row holds four floats, used as left, right, top and
		// bottom. Each is converted from dp to px and multiplied by the scale in its px-to-dp
		// form.
		DelimitedText dText = new DelimitedText(formDelimiter.coords);
		float size_x = DeviceUtil.pxToDp(scale, super.context);
		float left = DeviceUtil.dpToPx(dText.getRow(0).getFloat(0), super.context) * size_x;
		float right = DeviceUtil.dpToPx(dText.getRow(0).getFloat(1), super.context) * size_x;
		float top = DeviceUtil.dpToPx(dText.getRow(0).getFloat(2), super.context) * size_x;
		float bottom = DeviceUtil.dpToPx(dText.getRow(0).getFloat(3), super.context) * size_x;
		
		int x = (int)left;
		int y = (int)right;
		int w = (int)top;
		int h = (int)bottom;
		
		// The two horizontal values are clamped to 0..screen width and the two vertical ones to
		// 0..screen height, then offset by the anchor's screen position.
		if (x < 0) {
			x = 0;
		}
		if (x > screen_width) {
			x = screen_width;
		}
		
		if (y < 0) {
			y = 0;
		}
		if (y > screen_width) {
			y = screen_width;
		}
		
		if (w < 0) {
			w = 0;
		}
		if (w > screen_height) {
			w = screen_height;
		}
		
		if (h < 0) {
			h = 0;
		}
		if (h > screen_height) {
			h = screen_height;
		}
		
		int left_x = x + location[0];
		int right_x = y + location[0];
		int top_y = location[1] + w;
		int bottom_y = location[1] + h;
		
		popupWindow.setAnimationStyle(R.style.Animations_PopDownMenu_Center);
		// First shown at the marker's right edge and top; the delayed task may then move it.
		popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, right_x, top_y);

		Handler handler = new Handler();
		Runnable resizeRunnable = new FootnotePositionTask(this, height, screen_height, screen_width, 
				right_x, left_x,
				top_y, bottom_y);
		// After 70 ms the task clamps the body height and, if the popup doesn't fit to the right,
		// moves it left of, below or above the marker.
		handler.postDelayed(resizeRunnable, 70);
	}
	
	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		if (viewId == R.id.footnote_close) {
			closeFootnote();
		}
	}
	
	@Override
	public void onDismiss() {
		// Without a listener the dismissal goes unreported.
		if (listener != null) {
			listener.onFootnoteDismissed(dismissedByUser, position, lastText);
		}
	}
}
