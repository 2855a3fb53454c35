/*
 * Popup menu of seven highlight buttons, six colors and an underline, whose backgrounds are
 * painted at runtime as bitmaps. The constructor inflates the layout, reads the book theme from
 * preferences and loads a normal and a black-theme color for each button. showAt stores the
 * current selection, configures the popup, places it beside the given rectangle on screen and
 * repaints every button before showing it. A click records the chosen index, reports it through
 * the ColorSelectListener and repaints. A touch repaints the pressed button with the lighter
 * backdrop, and a dismissal is forwarded to the MenuDismissListener if one was set.
 */
package com.calrovio.epub.reader.highlight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.database.AppPrefs;

public class HighlightColorMenu extends PopupBase
	implements View.OnClickListener, View.OnTouchListener, PopupWindow.OnDismissListener {
	
	private LayoutInflater inflater;
	private View menuView;
	/**
	 * Measured width of the menu, taken on the first showAt and reused on every later call.
	 */
	private int menuWidth = 0;
	
	private Button yellowButton = null;
	private Button greenButton = null;
	private Button blueButton = null;
	private Button pinkButton = null;
	private Button orangeButton = null;
	private Button violetButton = null;
	private Button underlineButton = null;
	
	// 2 = black theme
	private int themeMode = 1;
	/**
	 * Index of the button drawn with a white ring: 0 to 5 for the colors, 100 for underline. Any
	 * other value rings no button.
	 */
	private int selectedColor = 0;
	
	/**
	 * Circle colors used when themeMode is anything but 2.
	 */
	private int yellowColor = 0;
	private int greenColor = 0;
	private int blueColor = 0;
	private int pinkColor = 0;
	private int orangeColor = 0;
	private int violetColor = 0;
	private int underlineColor = 0;
	private int underlineStrokeColor = 0;
	
	/**
	 * Circle colors used when themeMode is 2.
	 */
	private int yellowDarkColor = 0;
	private int greenDarkColor = 0;
	private int blueDarkColor = 0;
	private int pinkDarkColor = 0;
	private int orangeDarkColor = 0;
	private int violetDarkColor = 0;
	private int underlineDarkColor = 0;
	private int underlineStrokeDarkColor = 0;
	
	/**
	 * Button backdrop colors: dark for the normal state, light for the pressed state.
	 */
	private int darkBackgroundColor = 0xFF231F20;
	private int lightBackgroundColor = 0xFF919191;
	
	private ColorSelectListener colorListener;
	private MenuDismissListener dismissListener;
	
	public HighlightColorMenu(Context context) {
		super(context);
		this.inflater = (LayoutInflater) context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The inflater must be assigned before this call, because inflateLayout uses it.
		this.inflateLayout(R.layout.highlight_pen_menu_color_selector);

		// The theme is read once, so a later change in preferences is only seen by a newly built
		// menu.
		themeMode = AppPrefs.getBookBackground(this.context);

		yellowColor = this.context.getResources().getColor(R.color.highlight_color_yellow_for_color_selector_menu);
		greenColor = this.context.getResources().getColor(R.color.highlight_color_green_for_color_selector_menu);
		blueColor = this.context.getResources().getColor(R.color.highlight_color_blue_for_color_selector_menu);
		pinkColor = this.context.getResources().getColor(R.color.highlight_color_pink_for_color_selector_menu);
		orangeColor = this.context.getResources().getColor(R.color.highlight_color_orange_for_color_selector_menu);
		violetColor = this.context.getResources().getColor(R.color.highlight_color_violet_for_color_selector_menu);
		underlineColor = this.context.getResources().getColor(R.color.highlight_color_underline1_for_color_selector_menu);
		underlineStrokeColor = this.context.getResources().getColor(R.color.highlight_color_underline1);
		
		yellowDarkColor = this.context.getResources().getColor(R.color.highlight_color_yellow_black_theme_for_color_selector_menu);
		greenDarkColor = this.context.getResources().getColor(R.color.highlight_color_green_black_theme_for_color_selector_menu);
		blueDarkColor = this.context.getResources().getColor(R.color.highlight_color_blue_black_theme_for_color_selector_menu);
		pinkDarkColor = this.context.getResources().getColor(R.color.highlight_color_pink_black_theme_for_color_selector_menu);
		orangeDarkColor = this.context.getResources().getColor(R.color.highlight_color_orange_black_theme_for_color_selector_menu);
		violetDarkColor = this.context.getResources().getColor(R.color.highlight_color_violet_black_theme_for_color_selector_menu);
		underlineDarkColor = this.context.getResources().getColor(R.color.highlight_color_underline1_black_theme_for_color_selector_menu);
		underlineStrokeDarkColor = this.context.getResources().getColor(R.color.highlight_color_underline1_black_theme);

		darkBackgroundColor = 0xFF231F20;
		lightBackgroundColor = 0xFF919191;

	}
	
	/**
	 * Paints one button's background into a bitmap of the button's measured size: a backdrop, a
	 * white disc when the button is selected, the color circle and, for underline, a black "A"
	 * with a colored line under it. Mode 0 gives the dark backdrop and any other mode the light
	 * pressed one. The id must be one of the seven button ids, since targetButton is otherwise
	 * left null.
	 */
	private void drawButtonBackground(int id, int mode) {
		
		// mode 0 = normal background, otherwise pressed background
		
		int mainColor = 0;
		int strokeColor = 0;
		boolean isSelected = false;
		Button targetButton = null;
		if (id == R.id.pen_menu_highlight_color_yellow) {
			mainColor = (themeMode == 2) ? this.yellowDarkColor : this.yellowColor;
			strokeColor = 0;
			isSelected = (selectedColor == 0);
			targetButton = yellowButton;
		} else if (id == R.id.pen_menu_highlight_color_green) {
			mainColor = (themeMode == 2) ? this.greenDarkColor : this.greenColor;
			strokeColor = 0;
			isSelected = (selectedColor == 1);
			targetButton = greenButton;
		} else if (id == R.id.pen_menu_highlight_color_blue) {
			mainColor = (themeMode == 2) ? this.blueDarkColor : this.blueColor;
			strokeColor = 0;
			isSelected = (selectedColor == 2);
			targetButton = blueButton;
		} else if (id == R.id.pen_menu_highlight_color_pink) {
			mainColor = (themeMode == 2) ? this.pinkDarkColor : this.pinkColor;
			strokeColor = 0;
			isSelected = (selectedColor == 3);
			targetButton = pinkButton;
		} else if (id == R.id.pen_menu_highlight_color_orange) {
			mainColor = (themeMode == 2) ? this.orangeDarkColor : this.orangeColor;
			strokeColor = 0;
			isSelected = (selectedColor == 4);
			targetButton = orangeButton;
		} else if (id == R.id.pen_menu_highlight_color_violet) {
			mainColor = (themeMode == 2) ? this.violetDarkColor : this.violetColor;
			strokeColor = 0;
			isSelected = (selectedColor == 5);
			targetButton = violetButton;
		} else if (id == R.id.pen_menu_highlight_color_underline) {
			if (themeMode == 2) {
				mainColor = this.underlineDarkColor;
				strokeColor = this.underlineStrokeDarkColor; 
			} else {
				mainColor = this.underlineColor;
				strokeColor = this.underlineStrokeColor;
			}
			// Underline is marked with 100, not 6, so it stays apart from the color indexes 0 to
			// 5.
			isSelected = (selectedColor == 100);
			targetButton = underlineButton;
		}
		
		int backgroundColor = darkBackgroundColor;
		if (mode == 0) {
			backgroundColor = darkBackgroundColor;
		} else {
			backgroundColor = lightBackgroundColor;
		}
		
		// The button must already be measured. showAt measures the menu view before it repaints,
		// so the bitmap gets a non-zero size.
		int width = targetButton.getMeasuredWidth();
		int height = targetButton.getMeasuredHeight();
		
		Bitmap bgBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bgBitmap);
		
		Paint bgPaint = new Paint();
		bgPaint.setColor(backgroundColor);
		bgPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		
		if (id == R.id.pen_menu_highlight_color_yellow) {
			//left round
			RectF rect = new RectF(0,0,width*2,height);
			canvas.drawRoundRect(rect, 20, 20, bgPaint);
		} else if (id == R.id.pen_menu_highlight_color_underline) {
			// right round
			RectF rect = new RectF(-width,0,width,height);
			canvas.drawRoundRect(rect, 20, 20, bgPaint);
		} else {
			// Middle buttons get a plain square backdrop.
			canvas.drawColor(backgroundColor);
		}

		if (isSelected) {
			Paint circlePaint = new Paint();
			circlePaint.setColor(Color.WHITE);
			circlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			// The white disc is a little larger than the color circle drawn over it, so only a
			// ring of it shows. With width 60, the color radius is 20 and the disc radius is 20 +
			// 4 = 24, which leaves a 4 px white ring.
			canvas.drawCircle(width / 2, height / 2, width / 3 + width / 15, circlePaint);
		}
		
		Paint circlePaint = new Paint();
		circlePaint.setColor(mainColor);
		circlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(width / 2, height / 2, width / 3, circlePaint);

		if (id == R.id.pen_menu_highlight_color_underline) {
			
			Paint textPaint = new Paint();
			textPaint.setColor(Color.BLACK);
			textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			
			// The letter size scales with the button, for example 30 for a 60 px button.
			int fontSize = width / 2;
			
			textPaint.setTextSize(fontSize);
			textPaint.setTextAlign(Paint.Align.CENTER);
			
			// Ascent is negative, so (descent + ascent) / 2 is the offset from the baseline to the
			// glyph's middle. Subtracting it puts the letter's visual center at height / 2.
			float yPos = height / 2 - ((textPaint.descent() + textPaint.ascent()) / 2);
			
			canvas.drawText("A", width / 2, yPos, textPaint);
			
			Rect textSize = new Rect();
			textPaint.getTextBounds("A", 0, 1, textSize);

			textPaint.setColor(strokeColor);
			textPaint.setStrokeWidth(3);
			
			// The line starts where the glyph's measured width is centered in the button. The
			// subtraction and the division by 2 are done in integers, so width 60 and right 21
			// give a start of 19.
			float startX = (width - textSize.right) / 2;
			// The start and stop share the same y, so the line is horizontal, for example 60 - (60
			// + 0) / 3.5 ≈ 42.9 for height 60 and bounds bottom 0.
			float startY = (float) height - (height + textSize.bottom) / 3.5f;  
			
			float stopX = startX + textSize.right;
			float stopY = (float) height - (height + textSize.bottom) / 3.5f;  
			
			canvas.drawLine(startX, startY, stopX, stopY, textPaint);
		}
		
		// Each repaint allocates a fresh bitmap and replaces the button's whole background with
		// it.
		targetButton.setBackgroundDrawable(new BitmapDrawable(context.getResources(), bgBitmap));
	}
	
	/**
	 * The select methods store the index first, so the next repaint moves the ring to this button,
	 * and then report it. setColorListener must have been called before any click, because
	 * colorListener is used without a null check.
	 */
	private void selectYellow() {
		selectedColor = 0;
		this.colorListener.onColorSelected(0);
	}
	
	private void selectGreen() {
		selectedColor = 1;
		this.colorListener.onColorSelected(1);
	}
	
	private void selectBlue() {
		selectedColor = 2;
		this.colorListener.onColorSelected(2);
	}
	
	private void selectPink() {
		selectedColor = 3;
		this.colorListener.onColorSelected(3);
	}
	
	private void selectOrange() {
		selectedColor = 4;
		this.colorListener.onColorSelected(4);
	}

	private void selectViolet() {
		selectedColor = 5;
		this.colorListener.onColorSelected(5);
	}
	
	private void selectUnderline() {
		selectedColor = 100;
		this.colorListener.onColorSelected(100);
	}
	
	/**
	 * Repaints all seven buttons with the normal backdrop. The ring follows the current
	 * selectedColor.
	 */
	private void refreshButtons() {
		this.drawButtonBackground(R.id.pen_menu_highlight_color_yellow, 0);
		this.drawButtonBackground(R.id.pen_menu_highlight_color_green, 0);
		this.drawButtonBackground(R.id.pen_menu_highlight_color_blue, 0);
		this.drawButtonBackground(R.id.pen_menu_highlight_color_pink, 0);
		this.drawButtonBackground(R.id.pen_menu_highlight_color_orange, 0);
		this.drawButtonBackground(R.id.pen_menu_highlight_color_violet, 0);
		this.drawButtonBackground(R.id.pen_menu_highlight_color_underline, 0);
	}
	
	/**
	 * Rebinds all seven button fields from the new view, registers this menu as each button's
	 * click and touch listener, and makes the view the popup content.
	 */
	public void inflateLayout(int resourceId) {
		// The view is inflated without a parent, so its layout params are set explicitly here.
		this.menuView = (ViewGroup) inflater.inflate(resourceId, null);
		this.menuView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		
		yellowButton = (Button)menuView.findViewById(R.id.pen_menu_highlight_color_yellow);
		yellowButton.setOnClickListener(this);
		yellowButton.setOnTouchListener(this);

		greenButton = (Button)menuView.findViewById(R.id.pen_menu_highlight_color_green);
		greenButton.setOnClickListener(this);
		greenButton.setOnTouchListener(this);
		
		blueButton = (Button)menuView.findViewById(R.id.pen_menu_highlight_color_blue);
		blueButton.setOnClickListener(this);
		blueButton.setOnTouchListener(this);
		
		pinkButton = (Button)menuView.findViewById(R.id.pen_menu_highlight_color_pink);
		pinkButton.setOnClickListener(this);
		pinkButton.setOnTouchListener(this);
		
		orangeButton = (Button)menuView.findViewById(R.id.pen_menu_highlight_color_orange);
		orangeButton.setOnClickListener(this);
		orangeButton.setOnTouchListener(this);
		
		violetButton = (Button)menuView.findViewById(R.id.pen_menu_highlight_color_violet);
		violetButton.setOnClickListener(this);
		violetButton.setOnTouchListener(this);
		
		underlineButton = (Button)menuView.findViewById(R.id.pen_menu_highlight_color_underline);
		underlineButton.setOnClickListener(this);
		underlineButton.setOnTouchListener(this);
		
		// PopupBase keeps this view, and configurePopup then finds it when showAt runs.
		this.setContentView(this.menuView);
	}

	/**
	 * The rect is relative to the anchor. screenSize gives the limits used for placement, and
	 * arrowSize sets the gap between the rect and the menu.
	 */
	public void showAt(View anchor, Rect rect,
			Point screenSize, int arrowSize, boolean selection, int selectedIndex) {
		this.selectedColor = selectedIndex;
		// This throws if no content view is set. The constructor has already set one through
		// inflateLayout.
		this.configurePopup();

		int[] loc_int = new int[2];
		anchor.getLocationOnScreen(loc_int);

		// Converts the rect to screen coordinates. For an anchor at (0, 100) and a rect (10, 20,
		// 110, 60), location becomes (10, 120, 110, 160).
		Rect location = new Rect(
			rect.left + loc_int[0], rect.top + loc_int[1],
			rect.left + loc_int[0] + rect.width(), loc_int[1] + rect.top + rect.height());

		int rootWidth = location.width();

		this.menuView.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
		// The measure pass above also measures the buttons, which drawButtonBackground relies on
		// later in this method.
		int menuHeight = this.menuView.getMeasuredHeight();

		if (this.menuWidth == 0) {
			this.menuWidth = this.menuView.getMeasuredWidth();
		}

		int rootScreenWidth = screenSize.x;
		int rootScreenHeight = screenSize.y;
		
		// Represent the popup top and left position
		int y = 0;
		int x = 0;

		// When the menu would pass the right edge, its right edge is aligned with the rect's right
		// edge. For screen width 1080, menuWidth 600, left 700 and rootWidth 200, x = 700 - 400 =
		// 300. A negative result is clamped to 5.
		if (location.left + menuWidth > rootScreenWidth) {
			// Aligning menu with selection area's right corner (offset to left)
			x = location.left - (menuWidth - rootWidth);

			// Keep the menu inside the left edge of the screen
			if (x < 0) {
				x = 5;
			}

		} else {

			// Menu is smaller than root: align to root's middle
			if (rootWidth > menuWidth) {
				// For example, a rect centered at 540 with menuWidth 300 gives x = 390.
				x = location.centerX() - (menuWidth / 2);
			} else {
				// Menu is bigger than root
				// Align to root's left
				x = location.left;
			}
		}

		// determine vertical position
		// position above selected text
		boolean onTop = location.top > rootScreenHeight
			- location.bottom;
		// The menu goes above when there is more room above the rect than below it.
		if (onTop) {
			y = location.top - menuHeight - arrowSize / 2;
			// In case of popup on the top shows outside the
			// screen
			// Place under the selected text
			if (y <= 20) {
				y = location.top + arrowSize + menuHeight;
			}
		} else {
			// Align under the text
			y = location.bottom + arrowSize;

			// Align on top in case of popup height is over
			// bottom of the screen
			if (y > (rootScreenHeight - menuHeight - 10)) {
				y = location.bottom - menuHeight - arrowSize;
			}
		}
		
		// The buttons are repainted before showing, so the ring matches selectedIndex.
		this.refreshButtons();
		
		// NO_GRAVITY means x and y are used as plain window offsets.
		this.popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	public void setColorListener(ColorSelectListener listener) {
		this.colorListener = listener;
	}
	
	/**
	 * This menu registers itself as the popup's dismiss listener only here, so onDismiss never
	 * runs unless this method is called.
	 */
	public void setDismissListener(MenuDismissListener listener) {
		this.setOnDismissListener(this);
		this.dismissListener = listener;
	}
	
	public boolean isShowing() {
		return this.popupWindow.isShowing();
	}
	
	/**
	 * The selection is recorded and reported first, and then all buttons are repainted so the ring
	 * moves to the clicked button.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		if (id == R.id.pen_menu_highlight_color_yellow) {
			selectYellow();
		} else if (id == R.id.pen_menu_highlight_color_green) {
			selectGreen();
		} else if (id == R.id.pen_menu_highlight_color_blue) {
			selectBlue();
		} else if (id == R.id.pen_menu_highlight_color_pink) {
			selectPink();
		} else if (id == R.id.pen_menu_highlight_color_orange) {
			selectOrange();
		} else if (id == R.id.pen_menu_highlight_color_violet) {
			selectViolet();
		} else if (id == R.id.pen_menu_highlight_color_underline) {
			selectUnderline();
		}
		refreshButtons();
	}
	
	@Override
	public void onDismiss() {
		if (this.dismissListener != null)
			this.dismissListener.onMenuDismissed();
	}
	
	/**
	 * ACTION_DOWN paints the touched button as pressed, and ACTION_UP or ACTION_CANCEL restores
	 * all buttons. Returning false lets the click still fire after ACTION_UP.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction(); 
		if (action == MotionEvent.ACTION_DOWN) {
			// draw pressed state
			this.drawButtonBackground(v.getId(), 1);
		} else if (action == MotionEvent.ACTION_CANCEL) {
			this.refreshButtons();
		} else if (action == MotionEvent.ACTION_UP) {
			this.refreshButtons();
		}
		return false;
	}
}
