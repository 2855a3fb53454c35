/*
 * Displays one fixed-layout book page as the single child of a frame layout, with zoom, pan and
 * page turning driven by touch. Touch handlers and helpers only set target values: `zoomLevel` for
 * the zoom and `focusX`/`focusY` for the pan centre. Each `dispatchDraw` then moves the shown
 * `scale` and `panX`/`panY` a step toward those targets, rebuilds `displayMatrix`, and redraws
 * itself until they settle. Page turns go through the curl view and messages on `book.uiHandler`.
 * The integer fields `gestureState` and `animationPhase` order the steps of a turn that first
 * zooms out. Touches on the page are also mapped into page (viewport) coordinates and passed to
 * native mouse functions.
 */
package com.calrovio.epub.reader.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.curl.FixedLayout_CurlView;
import com.calrovio.epub.reader.entity.TouchTracker;
import com.calrovio.epub.reader.epub.FixedLayoutBookOnePage;
import com.calrovio.epub.reader.util.DeviceUtil;
import com.calrovio.epub.reader.util.DialogUtil;

public class FixedZoomViewOnePage extends FrameLayout implements JsBridgeCallback {

    /**
     * Displayed scale, moved toward `zoomLevel` once per frame in `dispatchDraw`; `mapToPage`, the
     * pan bounds and the tap zones all use it rather than the target.
     */
    private float scale = 1f;
    private float maxScale = 3f;

    /**
     * Target zoom; `applyZoom` keeps it within 1 to `maxScale`.
     */
    public float zoomLevel = 1f;

    /**
     * Target pan centre in child coordinates; `dispatchDraw` keeps it inside [w/(2·zoom), w −
     * w/(2·zoom)] so the view never shows space beyond the child.
     */
    private float focusX, focusY;
    /**
     * Displayed pan centre, which eases toward `focusX`/`focusY` just as `scale` eases toward
     * `zoomLevel`.
     */
    private float panX, panY;

    protected Context context;

    private float downX, downY, lastX, lastY;
    private float prevX;
    public FixedLayoutBookOnePage book;
    /**
     * Unscaled page size in pixels, used for the pan limits, the edge flags and the tap zones; it
     * must be set before touches arrive, or every bound treats the page as zero wide.
     */
    public int webview_width = 0;
    public int webview_height = 0;
    /**
     * Used directly with pixel values and multiplied by `zoomLevel` in `get_can_swipe`.
     */
    public int back_cover_padding_dp = 0;
    /**
     * Page size in viewport units; `mapToPage` and `toPagePoint` scale between it and the
     * on-screen web view size.
     */
    public int viewportOriginWidth = 0;
    public int viewportOriginHeight = 0;
    private long lastClickTime;
    /**
     * Set on the first zoomed move past 30 px, so children get only one ACTION_CANCEL per gesture;
     * cleared on ACTION_DOWN.
     */
    private boolean cancelSent;

    public final int modeNone = 0;
    public final int modeSingle = 1;
    /**
     * In `modeSingle`, touches are first offered to the page through the native calls; in
     * `modeNone`, moves and ups go straight to `handleSingleFingerTouch`.
     */
    public int inputMode = modeSingle;
    /**
     * Pinch gain: a 5% change in finger distance becomes a 10% zoom step.
     */
    private float pinchSensitivity = 2f;

    private boolean pinching;
    private boolean[] canSwipe = new boolean[2];
    private float pinchStartDistance;

    /**
     * Posts an `OnePageUpdater` for this view 250 ms later on a `Handler` bound to the calling
     * thread's looper.
     */
    private void scheduleZoomReset(float focusX, float focusY) {
        new Handler().postDelayed(new OnePageUpdater(this), 250);
    }

    private float lastX0, lastY0;
    private float lastX1, lastY1;
    private float lastPinchDistance;

    /**
     * Maps child coordinates to view coordinates; the translation terms are read back by the touch
     * code between frames.
     */
    private final Matrix displayMatrix = new Matrix();
    private final Paint paint = new Paint();
    /**
     * Bitmap of the child used while the view is still moving, and dropped once the frame settles.
     */
    private Bitmap drawingCache;

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Each frame eases `scale` and pan toward their targets, draws with the new matrix, then
        // advances the page-turn phases that wait on the scale reaching an exact value.
        if (getChildCount() == 0) return;

        try {
            View childView = getChildAt(0);

            int percent = (int) (webview_width * zoomLevel);
            int percent_h = (int) (webview_height * zoomLevel);

            // Handling focus X
            if (percent > getWidth()) {

                float[] buffer = new float[9];
                displayMatrix.getValues(buffer);
                // Index 2 of Android's matrix values is the x translation; it still holds the
                // previous frame's matrix, so the focus is corrected from where the page was last
                // drawn.
                float f3 = buffer[2];

                float paddingLeft = (getWidth() - webview_width) / 2f * scale;
                // Translation x may range from −`allowableOffsetX` to −`paddingLeft`; e.g. view
                // 1000, page 800, scale 2 gives `paddingLeft` 200, `percent` 1600 and range [−800,
                // −200]; a value of −150 moves the focus by 25 so the page returns to −200.
                float allowableOffsetX = percent - getWidth() + paddingLeft;

                // limit left of book
                if (f3 > -paddingLeft ) {
                    float deltaFocusX = -(f3 + paddingLeft) / scale;
                    focusX = focusX - deltaFocusX;
                    // limit right of book
                } else if (f3 < -allowableOffsetX) {
                    float deltaFocusX = -(f3 + allowableOffsetX) / scale;
                    focusX = focusX - deltaFocusX;
                }

            }

            // Handling focus Y
            if (percent_h > getHeight()) {

                float[] buffer = new float[9];
                displayMatrix.getValues(buffer);
                // Index 5 is the y translation; the vertical limits repeat the horizontal ones.
                float f3 = buffer[5];

                float paddingLeft = (getHeight() - webview_height) / 2f * scale;
                float allowableOffsetY = percent_h - getHeight() + paddingLeft;

                // limit up of book
                if (f3 > -paddingLeft ) {
                    float deltaY = -(f3 + paddingLeft) / scale;
                    focusY = focusY - deltaY;
                    // limit down of book
                } else if (f3 < -allowableOffsetY) {
                    float deltaY = -(f3 + allowableOffsetY) / scale;
                    focusY = focusY - deltaY;
                }
            }

            // Set focus X, Y
            if (percent <= getWidth()) {
                // A page that fits horizontally is centred horizontally; only otherwise is a
                // vertically fitting page centred vertically.
                this.focusX = getWidth() / 2f;
            }else if ( percent_h <=  getHeight() ){
                this.focusY = getHeight() / 2f;
            }

            // A fixed step followed by a fraction, e.g. 1 toward 2 gives 1.05, then 1.05 +
            // 0.95·0.2 = 1.24. Because `approach` snaps once within 0.05, `scale` reaches the
            // target exactly, which the `==` checks below rely on.
            scale = approach(scale, zoomLevel, 0.05f);
            scale = lerp(scale, zoomLevel, 0.2f);
            // With width 1000 and zoom 2, `focusX` is held in [250, 750]; at zoom 1 both bounds
            // are 500, so the page is centred.
            this.focusX = clamp(getWidth() * 0.5f / zoomLevel, this.focusX, getWidth() - getWidth() * 0.5f / zoomLevel);
            this.focusY = clamp(getHeight() * 0.5f / zoomLevel, this.focusY, getHeight() - getHeight() * 0.5f / zoomLevel);

            // The pan uses a larger step and fraction than the scale, so it settles faster.
            panX = approach(panX, this.focusX, 0.1f);
            panX = lerp(panX, this.focusX, 0.35f);

            panY = approach(panY, this.focusY, 0.1f);
            panY = lerp(panY, this.focusY, 0.35f);

            // Reports only frames where the scale is still changing.
            if (scale != zoomLevel && listener != null) listener.onTranslate(scale, this.panX, this.panY);

            // Tiny thresholds, not exact equality, decide whether the view is still in motion.
            boolean dirty = Math.abs(scale - zoomLevel) > 0.0000001f || Math.abs(panX - this.focusX) > 0.0000001f || Math.abs(panY - this.focusY) > 0.0000001f;
            // The calls read right to left: child origin, minus the clamped pan, times scale, plus
            // the view centre. So the point at `panX`/`panY` lands in the middle of the view.
            displayMatrix.setTranslate(getWidth() * 0.5f, getHeight() * 0.5f);
            displayMatrix.preScale(scale, scale);
            displayMatrix.preTranslate(-clamp(getWidth() * 0.5f / scale, panX, getWidth() - getWidth() * 0.5f / scale), -clamp(getHeight() * 0.5f / scale, panY, getHeight() - getHeight() * 0.5f / scale));
            displayMatrix.preTranslate(childView.getLeft(), childView.getTop());

            // The child's drawing cache is taken once at the start of a motion and reused for
            // every moving frame.
            if (dirty && drawingCache == null && isAnimationCacheEnabled()) {
                childView.setDrawingCacheEnabled(true);
                drawingCache = childView.getDrawingCache();
            }

            // The bitmap is used while moving, but never in phase 3, where the child is drawn live
            // during the scale-back.
            if (dirty && isAnimationCacheEnabled() && drawingCache != null && animationPhase != 3) {
                paint.setColor(0xFFFFFFFF);
                canvas.drawBitmap(drawingCache, displayMatrix, paint);
            }
            else {
                // Clearing the cache here makes the next motion capture a fresh bitmap of the
                // child.
                drawingCache = null;
                canvas.save();
                canvas.concat(displayMatrix);
                childView.draw(canvas);
                canvas.restore();
            }

            // A double-tap zoom finishes only when `scale` equals `targetScale` exactly, which
            // `approach` guarantees.
            if (pendingFinish && scale == targetScale) {
                pendingFinish = false;
                curlView.setCurlEnabled(false);
                viewPager.setVisibility(View.INVISIBLE);
            }

            // During the scale-back the curl and pager are hidden once the scale passes half of
            // `scaleBeforeTurn`, and the phase ends at an exact match.
            if (animationPhase == 3) {
                if (scale == scaleBeforeTurn) {
                    animationPhase = 0;
                    curlView.setCurlEnabled(false);
                    viewPager.setVisibility(View.INVISIBLE);
                }
                else if (scale > scaleBeforeTurn / 2) {
                    curlView.setCurlEnabled(false);
                    viewPager.setVisibility(View.INVISIBLE);
                }
            }

            // zoomed out to base scale: now turn the page
            if ( gestureState == 8 && animationPhase == 1 && scale == 1f )  {
                // States 8 and 9 with phase 1 mean a zoomed turn was waiting for the zoom-out; it
                // happens only after the scale lands on exactly 1.
                animationPhase = 2;
                turnPageNext();
                gestureState = 0;
            }
            else if ( gestureState == 9 && animationPhase == 1 &&  scale == 1f )  {
                animationPhase = 2;
                turnPagePrev();
                gestureState = 0;
            }

            // Invalidating on every frame keeps the easing running; setting `skipInvalidate` stops
            // the redraw loop.
            if (!this.skipInvalidate) {
                invalidate();

                System.gc();
            }

        } catch (Exception e) {
            // Any exception during drawing is reported to the bridge as handler 17.
            onFlaggedEvent(17, "", false);
        }


    }


    /**
     * Values seen here: 0 idle, 1 down, 2/3 swipe toward next/previous, 4/5 curl drag
     * next/previous, 6/7 page turned at base zoom, 8/9 zooming out before a next/previous turn.
     */
    public int gestureState;

    /**
     * 2 and 3 equal the swipe states in `gestureState`, so `tapZoneTwo` means next and
     * `tapZoneThree` means previous wherever a direction is passed.
     */
    public final int tapZoneNone = 0;
    public final int tapZoneOne = 1;
    public final int tapZoneTwo = 2;
    public final int tapZoneThree = 3;

    /**
     * Pixel distance that separates a tap from a swipe.
     */
    private float touchSlop = 50f;

    private JsBridgeCallback bridge = null;
    private TransformListener listener;

    public FixedZoomViewOnePage(Context context) {
        super(context);
        this.context = context;
        // The context must implement `JsBridgeCallback`, or this cast throws a
        // `ClassCastException`.
        bridge = (JsBridgeCallback) context;
    }

    public FixedZoomViewOnePage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        bridge = (JsBridgeCallback) context;
    }

    /**
     * Sets only the targets and notifies the listener; e.g. a zoom of 5 is stored and returned as
     * 3. The focus is not clamped here but on the next frame.
     */
    private float applyZoom(float zoom, float focusX, float focusY) {
        zoomLevel = clamp(1f, zoom, maxScale);
        this.focusX = focusX;
        this.focusY = focusY;
        if (listener != null) {
            listener.onScale(zoomLevel, focusX, focusY);
        }
        return zoomLevel;
    }

    private float lerp(float a, float b, float factor) {
        return a + (b - a) * factor;
    }

    private float clamp(float min, float value, float max) {
        return Math.max(min, Math.min(value, max));
    }
    /**
     * Implemented in the native library loaded in the static block; each receives the left web
     * view and page coordinates.
     */
    public native int jniCalrovioGetElementId(Object webView, int x, int y);
    public native int jniCalrovioMouseDownFromNative(Object webView, int x, int y);
    public native int jniCalrovioMousemoveBubbleFunc(Object webView, int x, int y, int flag);
    public native int jniCalrovioMouseupBubbleFunc(Object webView, int x, int y, int flag);

    /**
     * Pointer id recorded at ACTION_DOWN; moves and ups whose first pointer differs are dropped.
     */
    int activePointerId = MotionEvent.INVALID_POINTER_ID;

    /**
     * `target` comes from `mapToPage`; index 0 equal to 0 means mapped. Returns false when the
     * page has not loaded, for unmapped moves and for actions not listed.
     */
    private boolean dispatchNativeTouch(int action, float[] target) {
        // Returning false lets the caller fall back to handleSingleFingerTouch, as while the page
        // is still loading.
        if (!book.leftWebView.pageLoaded) return false;

        boolean handled = true;

        if (action == MotionEvent.ACTION_DOWN) {
            if (target[0] == 0) {
                jniCalrovioMouseDownFromNative(book.leftWebView, (int) target[1], (int) target[2]);
                // A new press clears the single-pointer selection mode.
                pointerCount = pointerNone;
            }
        }
        else if (action == MotionEvent.ACTION_MOVE)
        {
            if (target[0] == 0) {
                boolean needSelection = false;
                // Selection is requested while in single-pointer mode or while a curl drag (state
                // 4 or 5) is in progress.
                if  (pointerCount == pointerOne || gestureState == 4 || gestureState == 5) {
                    needSelection = true;
                }
                jniCalrovioMousemoveBubbleFunc(book.leftWebView, (int) target[1], (int) target[2], needSelection ? 1 : 0);
            }
            else {
                handled = false;
            }
        }
        else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_OUTSIDE) && target[0] == 0)
        {
            boolean needSelection = false;
            if  (pointerCount == pointerOne || gestureState == 4 || gestureState == 5) {
                needSelection = true;
            }
            jniCalrovioMouseupBubbleFunc(book.leftWebView, (int) target[1], (int) target[2], needSelection ? 1 : 0);
        }
        else {
            handled = false;
        }

        return handled;
    }

    /**
     * Routes the current touch event to the book page first and falls back
     * to handleSingleFingerTouch when the page does not take it.
     */
    private void routeTouchToBook(MotionEvent event) {
        // Does nothing outside `modeSingle`; in that mode `handleSingleFingerTouch` runs only when
        // the page does not take the event.
        if (inputMode != modeSingle) return;

        float[] target = mapToPage(event.getX(), event.getY());

        if (target[0] == -1) {
            handleSingleFingerTouch(event);
        } else if (!dispatchNativeTouch(event.getAction(), target)) {
            handleSingleFingerTouch(event);
        }
    }

    /**
     * Converts touch coordinates from view space to page (viewport) space.
     */
    private float[] mapToPage(float x, float y) {
        // return value[0]: -1=not mapped / 0=mapped
        // return value[1]: X coordinate on page
        // return value[2]: Y coordinate on page
        float[] result = new float[3];
        result[0] = -1;

        int[] pos0 = new int[2];
        // On-window position of the web view; `pos1` stays at zero.
        book.leftWebView.getLocationInWindow(pos0);
        int[] pos1 = new int[2];

        // Positions and sizes are scaled to match the zoomed drawing.
        pos0[0] = (int) (scale * pos0[0]);
        pos0[1] = (int) (scale * pos0[1]);
        pos1[0] = (int) (scale * pos1[0]);
        pos1[1] = (int) (scale * pos1[1]);

        float webWidth = scale * book.leftWebView.getWidth();
        float webHeight = scale * book.leftWebView.getHeight();

        float[] buffer = new float[9];
        displayMatrix.getValues(buffer);
        // Matrix translation from the last drawn frame.
        float mx = buffer[2];
        float my = buffer[5];

        float startX = pos0[0] + mx;
        float endX = pos1[0] + mx + webWidth;
        float endY = pos0[1] + my + webHeight;

        result[0] = 0;
        // Example: scale 2, web view 500 wide (1000 on screen), viewport 1000 wide, `mx` −200,
        // position 0, touch x 300 → (200 + 300)·1000/1000 = 500.
        result[1] = (-mx + x - pos0[0]) * (float) viewportOriginWidth / webWidth;
        result[2] = (-my + y - pos0[1]) * (float) viewportOriginHeight / webHeight;

        return result;
    }


    /**
     * A side counts as swipeable when the focus is within 1 px of its clamp limit, widened inward
     * by the padding. With width 1000, zoom 2 and padding 10, left needs `focusX` < 271 and right
     * needs `focusX` > 729.
     */
    private boolean[] get_can_swipe() {
        // boolean[0-left, 1-right]
        boolean[ ] can_swipe = {false, false};

        float padding = back_cover_padding_dp * zoomLevel; // left and right

        // padding of back cover
        float left_min = (getWidth() * 0.5f / zoomLevel)  + padding;
        float right_min =  ( getWidth() - (getWidth() * 0.5f / zoomLevel)  ) - padding;

        float focus0 = focusX;

        if (focus0 < left_min + 1) {
            can_swipe[0] = true;
        }
        if (focus0 > right_min - 1) {
            can_swipe[1] = true;
        }

        return can_swipe;
    }

    /**
     * A single counted click schedules the delayed `OnePageUpdater`; other counts ask the tracker
     * to reset its count after 500 ms.
     */
    private void onClick(float relativeX, float clickY) {

        if(gestureTracker.getClickCount() == 1){
            scheduleZoomReset(relativeX, clickY);
        }else{
            gestureTracker.postClickCountReset(500);
        }
    }


    /**
     * A double-tap zoom sets both; `dispatchDraw` clears the flag when the scale reaches
     * `targetScale`.
     */
    private boolean pendingFinish;
    private float targetScale;
    private final int pointerNone = 0;
    private final int pointerOne = 1;
    /**
     * Compared in `dispatchNativeTouch` to choose the selection flag.
     */
    private int pointerCount = pointerNone;
    /**
     * When set, touches skip gesture handling and go to the children at inverse-mapped positions.
     */
    public boolean nativeTouchMode;
    public boolean skipInvalidate;
    TouchTracker gestureTracker = new TouchTracker();

    public boolean pendingSwipe;
    ViewPager viewPager = null;
    public void setViewPager(ViewPager v) {
        viewPager = v;
    }

    private long touchDownTime;
    private float flingVelocity = 0.5f;

    /**
     * Handles one-pointer events: updates the tap and click tracking, pans when zoomed, handles
     * double-tap zoom, and finally passes the event to the children at child coordinates.
     */
    private void handlePanTouch(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();

        // Distance from the press point, used for the 30 px pan and tap thresholds.
        final float panDist = (float) Math.hypot(x - downX, y - downY);
        float panTouchDeltaX = x - lastX;
        final float panTouchDeltaY = y - lastY;
        // Keeps the previous x for reversal checks in `handleSingleFingerTouch` before `lastX`
        // moves on.
        prevX = lastX;
        lastX = x;
        lastY = y;
        // Position in dp divided by the view's own scale property converted the same way; only
        // `gestureTracker` and `onClick` use these.
        float relativeX = DeviceUtil.pxToDp(event.getX(), context) / DeviceUtil.pxToDp(getScaleX(), context);
        float clickY = DeviceUtil.pxToDp(event.getY(), context) / DeviceUtil.pxToDp(getScaleY(), context);

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN: // 押された瞬間（１回しかイベントが発生しないことに注意）

                // The native mouse-down is sent here; `handleSingleFingerTouch` then records the
                // edge flags and gesture start.
                if (inputMode == modeSingle) {
                    float[] target = mapToPage(x, y);
                    if (target[0] != -1) {
                        dispatchNativeTouch(MotionEvent.ACTION_DOWN, target);
                    }
                }

                this.activePointerId = event.getPointerId(0);

                downX = x;
                downY = y;

                lastX = x;
                lastY = y;

                cancelSent = false;

                // Swipe availability is computed once per gesture from the focus at press time.
                canSwipe = get_can_swipe();

                gestureTracker.reset(relativeX, clickY, 1);

                handleSingleFingerTouch(event);

                break;
            case MotionEvent.ACTION_MOVE: // 動いてる間（イベントが発生し続ける）
            {

                // A move from another first pointer is ignored, and is not passed to the children
                // either.
                if (activePointerId != event.getPointerId(0)) return;
                gestureTracker.onTouchMove(relativeX, clickY);

                // Native move, or fallback to gesture handling when not mapped.
                routeTouchToBook(event);
                if (inputMode == modeNone) {
                    handleSingleFingerTouch(event);
                }

                // Panning starts at zoom above 1 after 30 px of travel and then continues for the
                // rest of the gesture.
                if (cancelSent || zoomLevel > 1 && panDist > 30) {
                    if (!cancelSent) {
                        cancelSent = true;

                        // cancel the child's touch state once panning starts
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        // Dispatching through `super` sends the cancel to the children, so they
                        // drop any press that has started.
                        super.dispatchTouchEvent(event);
                    }

                    // check layout can move
                    float scaledW = webview_width * scale;
                    float scaledH = webview_height * scale;
                    int percent = (int) scaledW;
                    int heightPercent = (int) scaledH;

                    // The horizontal pan runs only when the zoomed page is wider than the view.
                    if (percent > getWidth()) {
                        float[] buffer = new float[9];
                        displayMatrix.getValues(buffer);
                        float f3 = buffer[2];

                        float paddingLeft = (getWidth() - webview_width) / 2f * scale;

                        float allowableOffsetX = percent - getWidth() + paddingLeft;

                        // limit left of book
                        float adjustedX = panTouchDeltaX;
                        // Clips the finger delta so translation stays in [−`allowableOffsetX`,
                        // −`paddingLeft`]; with range [−800, −200], `f3` −210 and delta +30, the
                        // delta becomes 10.
                        if (panTouchDeltaX > 0 && f3 + adjustedX > -paddingLeft)
                            adjustedX = -(f3 + paddingLeft);
                        else if (panTouchDeltaX < 0 && f3 + adjustedX < -allowableOffsetX)
                            adjustedX = -(f3 + allowableOffsetX); // limit right of book

                        // Dividing by scale turns screen pixels into child units; moving right
                        // lowers the focus, e.g. 10 px at scale 2 moves it by 5.
                        float deltaFocusX = adjustedX / scale;
                        this.focusX = focusX - deltaFocusX;
                    }

                    // check y still have more room to swipe
                    if (heightPercent > getHeight()) {
                        float[] buffer = new float[9];
                        displayMatrix.getValues(buffer);
                        float f3 = buffer[5];

                        float paddingTop = (getHeight() - webview_height) / 2f * scale;
                        float allowableOffsetY = heightPercent - getHeight() + paddingTop;

                        // limit up of book
                        float adjustedY = panTouchDeltaY;
                        // Same clip as the horizontal one, using the top padding.
                        if (panTouchDeltaY > 0 && f3 + adjustedY > -paddingTop) adjustedY = -(f3 + paddingTop);
                            // limit down of book
                        else if (panTouchDeltaY < 0 && f3 + adjustedY < -allowableOffsetY)
                            adjustedY = -(f3 + allowableOffsetY);

                        float delta = adjustedY / scale;
                        this.focusY = focusY - delta;
                    }

                }
                break;
            }
            case MotionEvent.ACTION_UP: // 離した瞬間（１回しかイベントが発生しないことに注意）
            case MotionEvent.ACTION_OUTSIDE:
            {

                if (activePointerId != event.getPointerId(0)) return;
                // The click is registered before `onClick` reads the count.
                gestureTracker.registerClick();
                onClick (relativeX, clickY);
                routeTouchToBook(event);

                // Under 30 px of travel counts as a tap for double-tap detection.
                if (panDist < 30) {
                    // double tap toggles the zoom
                    if (System.currentTimeMillis() - lastClickTime < 500) {
                        float ret = 1f;
                        // At base zoom a double tap zooms to 2 on the tapped half; focus 0 or the
                        // full width is clamped in `dispatchDraw` to that side's limit, e.g. 250
                        // or 750 for width 1000.
                        if (zoomLevel == 1) {
                            if (x <= getWidth()/2f) {
                                ret = applyZoom(2f, 0, getHeight() / 2f);
                                curlView.setCurlEnabled(false);
                                viewPager.setVisibility(View.INVISIBLE);
                                // Curl and pager are hidden at once, and again when the zoom
                                // lands.
                                pendingFinish = true;
                                targetScale = ret;
                            }
                            else {
                                ret = applyZoom(2f, getWidth(), getHeight() / 2f);
                                curlView.setCurlEnabled(false);
                                viewPager.setVisibility(View.INVISIBLE);
                                pendingFinish = true;
                                targetScale = ret;
                            }
                        }
                        else {
                            // When zoomed, a double tap returns to 1, centred.
                            ret = applyZoom(1f, getWidth()/2f, getHeight()/2f);
                            pendingFinish = true;
                            targetScale = ret;
                        }

                        // Resetting the time stops a third quick tap from counting as another
                        // double tap.
                        lastClickTime = 0;
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(event);
                        // Returns before the final location rewrite and dispatch below, so the
                        // children see only the cancel.
                        return;

                    }
                    else {

                        // Starts the 500 ms double-tap window.
                        lastClickTime = System.currentTimeMillis();
                        performClick();

                    }
                }

                if (inputMode == modeNone) {
                    handleSingleFingerTouch(event);
                }

                break;
            }

        }


        // Inverse of the draw matrix using the unclamped pan and no child offset; e.g. width 1000,
        // scale 2, `panX` 300, x 600 → 300 + 100/2 = 350.
        event.setLocation(panX + (x - getWidth() * 0.5f) / scale, panY + (y - getHeight() * 0.5f) / scale);
        super.dispatchTouchEvent(event);
    }

    @Override
    public void onPageEvent(int handlerId) { }

    @Override
    public void onRangeUpdate(int handlerId, int value1, int value2) { }

    @Override
    public void onTextUpdate(int handlerId, String value) { }

    @Override
    public void onTextPairEvent(int handlerId, String value1, String value2) { }

    @Override
    public void onFlaggedEvent(int handlerId, String value, boolean flag) {
        // Delegate from ZoomView to Viewer (JsBridgeCallback)
        bridge.onFlaggedEvent(handlerId, value, flag);
    }

    @Override
    public void onUrlEvent(String url) { }

    @Override
    public void onUrlPairEvent(String value1, String value2) { }

    @Override
    public void onRangeReset(int handlerId, int value1, int value2) { }

    @Override
    public void onTextReset(int handlerId, String value) { }

    @Override
    public void onTextPairUpdate(int handlerId, String value1, String value2) { }

    @Override
    public void onFinish() {
        // Delegate from ZoomView to Viewer (JsBridgeCallback)
        bridge.onFinish();
    }

    @Override
    public void onRangeEvent(int handlerId, int value1, int value2) { }

    @Override
    public void onTextChange(int handlerId, String value) { }

    @Override
    public String lookupValue(String key) { return ""; }

    @Override
    public void onRangeChange(int handlerId, int value1, int value2) { }

    @Override
    public void onTextEvent(int handlerId, String value) { }

    /**
     * Returns true at the last spine for next or the first spine for previous, showing a toast at
     * most once per `alertIntervalMs` for each end. Any other direction returns false.
     */
    public boolean checkPageBoundary(int direction) {
        boolean atLimit = true;
        int currentSpine = book.getCurrentSpine();
        int maxSpine = book.getSpineSize();

        if (direction == tapZoneTwo) {
            if (currentSpine == (maxSpine - 1)) {
                if (System.currentTimeMillis() - lastLastPageAlert > alertIntervalMs) {
                    DialogUtil.showShortToast(context, R.string.alert_page_last);
                    lastLastPageAlert = System.currentTimeMillis();
                    // At the last page, `stopSmilAt(1, -1)` is also called, but only when the
                    // toast is shown.
                    book.stopSmilAt(1, -1);
                }
                return atLimit;
            }
        }
        else if (direction == tapZoneThree && currentSpine == 0) {
            if (System.currentTimeMillis() - lastFirstPageAlert > alertIntervalMs) {
                DialogUtil.showShortToast(context, R.string.alert_page_first);
                lastFirstPageAlert = System.currentTimeMillis();
            }
            return atLimit;
        }
        return false;
    }

    /**
     * Sets `animating`, which makes `dispatchTouchEvent` drop gesture handling until it is
     * cleared.
     */
    public void turnPageNext() {
        animating = true;
        curlView.pageTurnRequested = true;

        // Both messages go to the same handler without delay, so message 12 is handled before
        // 1300; arg1 0 means next.
        Message msg = book.uiHandler.obtainMessage(12);
        book.uiHandler.sendMessage(msg);
        curlView.setCurlEnabled(false);

        Message msg2 = book.uiHandler.obtainMessage(1300);
        msg2.arg1 = 0;
        book.uiHandler.sendMessage(msg2);

        // `OnePageEmptyTask` runs 100 ms later; the previous-page path posts `OnePageIdleTask`
        // instead.
        new Handler().postDelayed(new OnePageEmptyTask(this), 100);
    }

    /**
     * Same sequence as `turnPageNext`, but arg1 is 1 for previous.
     */
    public void turnPagePrev() {
        animating = true;
        curlView.pageTurnRequested = true;
        Message msg0 = book.uiHandler.obtainMessage(12);
        book.uiHandler.sendMessage(msg0);
        curlView.setCurlEnabled(false);

        Message msg2 = book.uiHandler.obtainMessage(1300);
        msg2.arg1 = 1;
        book.uiHandler.sendMessage(msg2);

        new Handler().postDelayed(new OnePageIdleTask(this), 100);
    }

    private long lastFirstPageAlert;
    private long lastLastPageAlert;
    /**
     * Minimum time in ms between repeated first-page or last-page toasts.
     */
    private long alertIntervalMs = 5000;
    public boolean animating;

    private long pageTurnStartTime;
    /**
     * Zoom saved before a zoomed turn, restored by `beginScaleBack`.
     */
    private float scaleBeforeTurn;
    /**
     * Set on ACTION_DOWN when the page was within 10 px of its right or left pan limit; a zoomed
     * turn needs the gesture to start there.
     */
    public boolean atRightEdge;
    private boolean atLeftEdge;
    boolean turnCancelled;

    public int lastAction = 0;

    boolean restoring;

    private FixedLayout_CurlView curlView;

    public void setCurlView(FixedLayout_CurlView curlView) {
        this.curlView = curlView;
    }

    public void setOnFixedZoomViewListener(TransformListener listener) {
        this.listener = listener;
    }

    static {
        // Loads the native library that provides the jni methods when the class is first loaded.
        System.loadLibrary("gitdenepubdrm");
    }

    /**
     * Moves by at most `rate`, snapping when closer, e.g. (1.0, 1.03, 0.05) → 1.03; the exact snap
     * is what ends easing in `dispatchDraw`.
     */
    private float approach(float current, float target, float rate) {
        float delta = target - current;
        if (Math.abs(delta) < rate) {
            return target;
        }
        return current + Math.signum(delta) * rate;
    }

    /**
     * Handles two-pointer events: zooms by the change in finger distance and pans by the fingers'
     * average motion. It also ends any curl and cancels the children.
     */
    private void handlePinchTouch(MotionEvent event) {
        final float p0x = event.getX(0);
        final float inDeltaX1 = p0x - lastX0;
        lastX0 = p0x;
        final float p0y = event.getY(0);
        final float inDeltaY1 = p0y - lastY0;
        lastY0 = p0y;
        final float p1x = event.getX(1);
        final float inDeltaX2 = p1x - lastX1;
        lastX1 = p1x;
        final float p1y = event.getY(1);
        final float inDeltaY2 = p1y - lastY1;
        lastY1 = p1y;

        // The last positions and distance are updated before the switch, so a POINTER_DOWN event
        // seeds them for the first move.
        final float currentDistance = (float) Math.hypot(p1x - p0x, p1y - p0y);
        final float deltaDistance = currentDistance - lastPinchDistance;
        lastPinchDistance = currentDistance;
        final float distanceFromStart = Math.abs(currentDistance - pinchStartDistance);
        final float lineAngle1 = (float) Math.atan2(p1y - p0y, p1x - p0x);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                pinchStartDistance = currentDistance;
                pinching = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // The pinch starts only after the distance has changed more than 30 px from its
                // start, then stays active until another action.
                if (pinching || distanceFromStart > 30) {
                    pinching = true;

                    // E.g. the distance goes from 200 to 210: ratio 1.05, amplified to 1.1,
                    // applied to the current `scale`, and never below 1.
                    float amplified = 1 + ((currentDistance / (currentDistance - deltaDistance)) - 1) * pinchSensitivity;
                    float zoomValue = Math.max(1, amplified * scale);

                    // adjust pan screen with user move tracking
                    float inDeltaX_focus = 0.5f * (inDeltaX1 + inDeltaX2);
                    float inDeltaY_focus = 0.5f * (inDeltaY1 + inDeltaY2);

                    // The focus follows the fingers' average move, in child units.
                    float focusX1 = panX - inDeltaX_focus / scale;
                    float focusY1 = panY - inDeltaY_focus / scale;

                    applyZoom(zoomValue,focusX1,focusY1);
                }
                tapPending = false;

                // Sent to the curl view as an up, so a curl drag started before the second finger
                // is ended.
                event.setAction(MotionEvent.ACTION_UP);
                curlView.handleTouch(null, event);
                break;
            default:
                pinching = false;
                break;
        }

        // Children always get a cancel for two-finger events.
        event.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(event);
    }

    /**
     * Always consumes the event. While `animating`, normal events are dropped, and three or more
     * pointers are ignored.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event){

        if (nativeTouchMode) {
            final float[] buffer = new float[9];
            displayMatrix.getValues(buffer);
            final float mx = buffer[2];
            final float my = buffer[5];
            // Undoes the matrix translation and scale so children receive child coordinates.
            event.setLocation((event.getX() - mx) / scale, (event.getY() - my) / scale);
            super.dispatchTouchEvent(event);

            // On ACTION_UP: forward the mouseup to the page
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // The up also goes to the page.
                routeTouchToBook(event);
            }
        }
        else if (!animating) {
            // single finger
            if (event.getPointerCount() == pointerOne) {
                this.handlePanTouch(event);
            }

            // two finger
            if (event.getPointerCount() == 2) {
                this.handlePinchTouch(event);
            }
        }

        return true;
    }


    /**
     * Handles single-finger touch event processing.
     * Detects tap, swipe, and fling gestures, then performs page navigation or zoom control according to the situation.
     */
    private void handleSingleFingerTouch(MotionEvent event) {
        // Uses `downX`/`downY` and `prevX` set by `handlePanTouch`, so it must only run after that
        // method has seen the press.
        final float curX = event.getX();
        final float curY = event.getY();
        final float deltaX = curX - downX;
        final float deltaY = curY - downY;
        final float distance = (float) Math.hypot(deltaX, deltaY);
        Point screen_size = DeviceUtil.getScreenSize(this.context);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            {
                // `tapZoneOne` equals gesture state 1, the pressed state.
                gestureState = tapZoneOne;

                tapPending = true;
                touchDownTime = System.currentTimeMillis();

                int percent = (int) (webview_width * scale);
                float[] buffer = new float[9];
                displayMatrix.getValues(buffer);
                float v = buffer[2];

                float paddingLeft = (getWidth() - webview_width) / 2f * scale;

                // With the range [−800, −200] from the pan example, a value of −795 is past −790
                // and sets `atRightEdge`; −205 is above −210 and sets `atLeftEdge`.
                if (v < - (percent - getWidth() + paddingLeft) + 10) {
                    atRightEdge = true;
                }
                else {
                    atRightEdge = false;
                }
                if (v > - paddingLeft - 10) {
                    atLeftEdge = true;
                }
                else {
                    atLeftEdge = false;
                }


                // Get element ID at current touch point
                float[] pageCoords = mapToPage(event.getX(), event.getY());
                if (pageCoords[0] != -1 && pageCoords[0] == 0) {
                    // Queries the element under the touch; the returned id is not used here.
                    jniCalrovioGetElementId( book.leftWebView, (int) pageCoords[1], (int) pageCoords[2] );
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
            {

                // an edge curl started at base zoom is finished by the curl view
                if (zoomLevel <= 1 &&

                        (gestureState == 4 || gestureState == 5) ) {
                    // A curl drag started at base zoom is ended by passing the up to the curl
                    // view, which then finishes the turn.
                    tapPending = false;
                    animating = true;
                    curlView.pageTurnRequested = true;
                    curlView.handleTouch(null, event);
                    break;
                }

                handleTapZone(event, screen_size, distance, curX);
                // States 8 and 9 are kept, since `dispatchDraw` still needs them to turn the page
                // after zooming out.
                if (gestureState != 8 && gestureState != 9) {
                    gestureState = 0;
                }

                break;
            }
            case MotionEvent.ACTION_MOVE: // single fast swipe, turn page with main logic
            {

                this.pendingSwipe = false;
                // check swipe left or right
                if (gestureState == 1) {
                    // The direction locks once past 50 px and more horizontal than vertical; a
                    // zero `deltaX` gives an infinite or NaN ratio, which never locks.
                    if (distance > touchSlop && Math.abs(deltaY/deltaX) < 1) {
                        if (curX < downX) { gestureState = 2; } else { gestureState = 3; }
                    }
                }

                // Reversing by more than 30 px against the locked direction cancels the swipe.
                if (gestureState == 2 && curX - 30 > prevX) { gestureState = 0; break; }

                if (gestureState == 3 && curX + 30 < prevX) { gestureState = 0; break; }

                // fling
                if (distance > touchSlop && (distance / (System.currentTimeMillis() - touchDownTime) > flingVelocity)) {
                    // A fling is a speed above 0.5 px/ms from the press, e.g. 60 px in 100 ms; it
                    // turns directly at base zoom and only from an edge when zoomed.
                    if (zoomLevel <= 1) {
                        startPendingTurn();
                    }
                    else if (zoomLevel > 1) {
                        tryEdgeTurn(false);
                    }
                }
                // At base zoom, a locked swipe may become a curl drag from the page edge.
                if (zoomLevel <= 1) {
                    handleZoomedTap(event, screen_size);
                }

                break;
            }
            default:
                break;
        }
    }

    /**
     * Only states 2 and 3 act; the result is state 6 or 7 after the turn, or 0 at a book end.
     */
    public void startPendingTurn() {
        if (gestureState == 2) {
            if (checkPageBoundary(tapZoneTwo)) {
                gestureState = 0;
            }
            else {
                turnCancelled = false;
                turnPageNext();
                gestureState = 6;
            }
        }
        else if (gestureState == 3) {
            if (checkPageBoundary(tapZoneThree)) {
                gestureState = 0;
            }
            else {
                turnCancelled = false;
                turnPagePrev();
                gestureState = 7;
            }
        }
    }

    /**
     * A zoomed turn needs the press at the matching edge, a locked swipe in that direction, and
     * the page still within 10 px of the limit (`force` skips this last test for next only). It
     * then zooms to 1 with state 8 or 9 and phase 1, and `dispatchDraw` turns the page once the
     * scale reaches 1.
     */
    public void tryEdgeTurn(boolean force) {
        int percent = (int) (webview_width * scale);
        float[] buffer = new float[9];
        displayMatrix.getValues(buffer);
        float v = buffer[2];

        float paddingLeft = (getWidth() - webview_width) / 2f * scale;

        float allowableOffsetX = percent - getWidth() + paddingLeft;

        if (atRightEdge && gestureState == tapZoneTwo && (force || v < -allowableOffsetX + 10)) {
            // --- turn next page ---
            if (checkPageBoundary(tapZoneTwo)) {
                gestureState = 0;
                return;
            }
            gestureState = 8;
            animationPhase = 1;
            scaleBeforeTurn = zoomLevel;
            // The previous-page branch below checks for state 3, which this branch has already
            // replaced with 8 or 0.
            applyZoom(1f,0f,getHeight()/2f); // focus at left
        }
        if (atLeftEdge && gestureState == tapZoneThree && v > -paddingLeft - 10) {
            // --- turn prev page ---
            if (checkPageBoundary(tapZoneThree)) {
                gestureState = 0;
            }
            else {
                gestureState = 9;
                animationPhase = 1;
                scaleBeforeTurn = zoomLevel;
                applyZoom(1f,0f,getHeight()/2f); // focus at left
            }
        }
    }

    /**
     * Only taps shorter than `touchSlop` are handled; the left and right eighths pick edge actions
     * 1 and 2, and everything else is the centre (3).
     */
    public void handleTapZone(MotionEvent event, Point screen_size, float distance, float curX) {

        if (distance < touchSlop) {

            int left = 0;
            int right = screen_size.x / 8;
            int right_rtl = screen_size.x * 7 / 8;
            int left_rtl = screen_size.x;

            // For a page narrower than the view the zones are eighths of the scaled page, e.g.
            // screen 1080, page 800, scale 1: left (140, 240), right (840, 940); a touch exactly
            // on a border falls to the centre.
            if (getWidth() - webview_width * scale > 0) {
                left = (int) ((screen_size.x - webview_width * scale) / 2);
                right = (int) (left + (webview_width * scale) / 8);
                right_rtl = (int) (left + (webview_width * scale) * 7 / 8);
                left_rtl = (int) (left + (webview_width * scale));

            }

            if (left < curX && curX < right) {
                // Left zone
                handleEdgeAction(1);
            }
            else if (right_rtl < curX && curX < left_rtl) {
                // Right zone
                handleEdgeAction(2);
            }
            else {
                // Center zone
                handleEdgeAction(3);
            }
        }
    }

    /**
     * Called only at zoom 1 or less; starts or continues a curl drag when a locked swipe began in
     * the page's outer eighth on the side it moves toward.
     */
    public void handleZoomedTap(MotionEvent event, Point screen_size) {
        int actualWidth = webview_width;
        int screenWidth = screen_size.x;
        // E.g. screen 1080, page 800: `offsetX` 140, so the next-page start zone is 840 to 940 and
        // the previous-page zone is 140 to 240.
        int offsetX = (screenWidth - actualWidth) / 2;

        if (gestureState == tapZoneTwo || gestureState == 4) {
            // start point must lie in the right eighth of the page
            int offsetStart = actualWidth * 7 / 8 + offsetX;
            int offsetEnd = offsetX + actualWidth;

            if (downX > offsetStart && downX < offsetEnd) {

                if (checkPageBoundary(tapZoneTwo)){
                    gestureState = 0;
                }
                else if (event.getPointerCount() == 1 && !inputLocked) {
                    // State 4 keeps this branch active on later moves, even though `gestureState`
                    // has left 2.
                    gestureState = 4;
                    if (tapPending) {
                        // `tapPending` lets the setup and the synthetic down run only once per
                        // press.
                        tapPending = false;

                        Message msg = book.uiHandler.obtainMessage(12);
                        book.uiHandler.sendMessage(msg);

                        curlView.setCurlEnabled(true);
                        book.dismissDialogs();
                        book.stopWebLoading();

                        // start the curl from the last touch point
                        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, lastX, lastY, 0);
                        curlView.handleTouch(null, down);
                        down.recycle();

                    }

                    // Each move is then forwarded to the curl view.
                    curlView.handleTouch(null, event);
                }
            }
        }
        else if (gestureState == tapZoneThree || gestureState == 5) {
            // start point must lie in the left eighth of the page
            int offsetStart = offsetX;
            int offsetEnd = actualWidth / 8 + offsetX;

            if (downX > offsetStart && downX < offsetEnd) {
                if (checkPageBoundary(tapZoneThree)){
                    gestureState = 0;
                }
                else if (event.getPointerCount() == 1 && !inputLocked) {
                    gestureState = 5;
                    if (tapPending) {
                        tapPending = false;

                        Message msg = book.uiHandler.obtainMessage(12);
                        book.uiHandler.sendMessage(msg);

                        curlView.setCurlEnabled(true);
                        book.dismissDialogs();
                        book.stopWebLoading();

                        // start the curl from the last touch point
                        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, lastX, lastY, 0);
                        curlView.handleTouch(null, down);
                        down.recycle();

                    }

                    curlView.handleTouch(null, event);
                }
            }
        }
    }

    /**
     * Only acts in phase 2; it restores `scaleBeforeTurn` around the current focus, and
     * `dispatchDraw` ends phase 3 when the scale matches.
     */
    public void beginScaleBack() {
        if (animationPhase == 2) {
            animationPhase = 3;

            applyZoom(scaleBeforeTurn, focusX,focusY);

            restoring = true;
        }
    }
    /**
     * 0 is idle, and is set again by `dispatchDraw` when the scale-back lands.
     */
    public int animationPhase; // 1-start, 2-page turned, 3-scale back

    /**
     * Keeps the zoom and sends the focus to the left limit, clamped by `dispatchDraw`;
     * `resetZoomRight` does the same on the right.
     */
    public void resetZoomLeft() {
        applyZoom(zoomLevel, 0,getHeight()/2f);
    }

    public void resetZoomRight() {
        applyZoom(zoomLevel, getWidth(),getHeight()/2f);
    }

    /**
     * Zone 1 is left, 2 right, anything else the centre. A side tap first scrolls the zoomed page
     * to that edge, and only a tap already at the edge turns the page.
     */
    public void handleEdgeAction(int triggeredTappedZoneOne) {

        int percent = (int) (webview_width * scale);
        float[] buffer = new float[9];
        displayMatrix.getValues(buffer);
        float v = buffer[2];

        float paddingLeft = (getWidth() - webview_width) / 2f * scale;

        float allowableOffsetX = percent - getWidth() + paddingLeft;

        if (triggeredTappedZoneOne == 1) {
            // Left
            if (v < -paddingLeft - 10) {
                // scroll the book to its left edge first

                float delta = -(v + paddingLeft);
                // E.g. `v` −500, `paddingLeft` 200, scale 2: `delta` is 300 and the focus drops by
                // 150, which brings the translation to −200.
                float deltafocusX = delta / scale;

                focusX = focusX - deltafocusX;

                applyZoom(zoomLevel, focusX, focusY) ;
            }
            else {
                // page prev
                if (checkPageBoundary(tapZoneThree)){
                    gestureState = 0;
                }
                else if (zoomLevel <= 1) {
                    turnPagePrev();
                    gestureState = 7;
                }
                else if (zoomLevel > 1) {
                    // A zoomed turn first zooms out; the turn itself waits in `dispatchDraw`.
                    gestureState = 9;
                    animationPhase = 1;
                    scaleBeforeTurn = zoomLevel;
                    applyZoom(1f,focusX,focusY);
                }
            }
        }
        else if (triggeredTappedZoneOne == 2) {
            // Right
            if (v > -allowableOffsetX + 10) {

                // scroll the book to its right edge first

                float delta = -(v + allowableOffsetX);
                float deltafocusX = delta / scale;

                focusX = focusX - deltafocusX;

                applyZoom(zoomLevel, focusX,focusY);
            } else {

                // page next
                if (checkPageBoundary(tapZoneTwo)){
                    gestureState = 0;
                }
                else if (zoomLevel <= 1) {
                    turnPageNext();
                    gestureState = 6;
                }
                else if (zoomLevel > 1) {
                    gestureState = 8;
                    animationPhase = 1;
                    scaleBeforeTurn = zoomLevel;
                    applyZoom(1f,focusX,focusY);
                }
            }
        }
        else {
            // Center

            long deltaTouchUpTimeMs = System.currentTimeMillis() - touchDownTime;
                // A centre tap only posts message 9 to the book's UI handler.
                Message msg = book.uiHandler.obtainMessage(9);
                book.uiHandler.sendMessage(msg);

        }
    }

    /**
     * Set on each press and cleared once a curl setup, pinch or edge curl uses the press.
     */
    boolean tapPending;
    /**
     * When set, `handleZoomedTap` starts no curl drag.
     */
    public boolean inputLocked;

    /**
     * Builds a move at view coordinates from a native page position and feeds it to gesture
     * handling in `modeSingle` only.
     */
    public void onNativeMouseEvent(int action, int pageX, int pageY) {
        PointF point = toPagePoint(action, pageX, pageY);
        MotionEvent moveEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, point.x, point.y, 0);
        if (inputMode == modeSingle) {
            handleSingleFingerTouch(moveEvent);
        }
    }

    public void onNativeMouseUp(int action, int pageX, int pageY) {
        PointF point = toPagePoint(action, pageX, pageY);
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, point.x, point.y, 0);
        if (inputMode == modeSingle) {
            handleSingleFingerTouch(up);
        }
    }

    /**
     * Converts page (viewport) coordinates to view coordinates.
     */
    private PointF toPagePoint(int action, int x, int y) {
        // Inverse of `mapToPage`; the web view's window position is added only for ACTION_DOWN and
        // is zero otherwise.
        PointF point = new PointF();
        int[] loc0 = new int[2];
        if (action == MotionEvent.ACTION_DOWN) {
            book.leftWebView.getLocationInWindow(loc0);
        }

        float webWidth = book.leftWebView.getWidth() * scale;
        float webHeight = book.leftWebView.getHeight() * scale;
        // E.g. viewport 1000, scaled web width 1000, x 500, `mx` −200 gives view x 300, matching
        // the `mapToPage` example in reverse.
        float relX = webWidth * x / viewportOriginWidth;
        float relY = webHeight * y / viewportOriginHeight;

        float[] buffer = new float[9];
        displayMatrix.getValues(buffer);
        float mx = buffer[2];
        float my = buffer[5];

        point.x = relX + mx + loc0[0] * scale;
        point.y = loc0[1] * scale + (relY + my);
        return point;
    }
}
