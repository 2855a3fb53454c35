/*
 * Draws its first child scaled and panned through a matrix, and turns raw touches into pinch zoom,
 * drag panning, double-tap zoom, page-edge taps and swipes that start page turns. Gesture code
 * writes targetScale, targetX and targetY (mostly through zoomTo), and every dispatchDraw eases
 * currentScale, offsetX and offsetY toward them, rebuilds the matrix and redraws. Other methods
 * then read that matrix's translation as the current scroll. Touches over the left or right page
 * web view of the book are converted into page coordinates by hitTestPages and passed to native
 * methods, while gestureState and pageTurnPhase carry a gesture and a zoom-out, turn and zoom-back
 * sequence across events and frames. curlView and book must be set before the first touch or draw,
 * since dispatchTouchEvent reads curlView.ready first.
 */
package com.calrovio.epub.reader.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.curl.FixedLayout_CurlView;
import com.calrovio.epub.reader.entity.TouchTracker;
import com.calrovio.epub.reader.epub.FixedLayoutBook;
import com.calrovio.epub.reader.util.DeviceUtil;
import com.calrovio.epub.reader.util.DialogUtil;

public class FixedZoomView extends FrameLayout implements JsBridgeCallback {
    
    static {
        // Runs once when the class initializes and binds the four native methods declared at the
        // end of the class; if the library cannot be loaded, initializing the class throws
        // UnsatisfiedLinkError.
        System.loadLibrary("gitdenepubdrm");
    }

    // Scale limits
    private static final float MIN_SCALE = 1.0f;
    /**
     * Upper bound applied by zoomTo; together with MIN_SCALE of 1 it keeps requested zoom in the
     * range 1 to 3, so content never shrinks below its fitted size.
     */
    private float maxScale = 3.0f;

    // Current and target scale
    private float currentScale = 1.0f;
    /**
     * Scale that gestures request; dispatchDraw moves currentScale toward it a little each frame.
     * zoomTo clamps values written through it, but direct writes to this public field are not
     * clamped.
     */
    public float targetScale = 1.0f;

    // Touch/gesture configuration
    private float pinchSensitivity = 2.0f; // Higher = more responsive pinch
    /**
     * Time of the last single quick tap; a second quick tap within 500 ms counts as a double tap,
     * after which this is set to 0 so a third tap starts a new pair.
     */
    private long lastTapTime;
    /**
     * downX and downY hold the press position and are rewritten on ACTION_DOWN by handleDrag,
     * trackSwipe and handleTouchUp; lastX and lastY hold the previous event position and give
     * per-event deltas.
     */
    private float downX, downY, lastX, lastY;
    /**
     * The lastX value from before the current event, so handleSingleTouch can detect a reversal of
     * more than 30 px against the swipe direction.
     */
    private float prevX;
    /**
     * Latches the first time a zoomed drag starts panning, so the children get a single
     * ACTION_CANCEL per gesture; ACTION_DOWN clears it.
     */
    private boolean touchCancelled;

    // Translation (pan)
    private float offsetX, offsetY;
    /**
     * Content-space point that should sit at the view centre; the matrix maps a point p to
     * viewCentre + scale * (p + childOrigin - offset), and offsetX and offsetY are eased toward
     * these values.
     */
    private float targetX, targetY;
    /**
     * Rebuilt in every dispatchDraw; the methods that read MTRANS_X or MTRANS_Y get the
     * translation of the most recently drawn frame, not of the pending targets.
     */
    private final Matrix matrix = new Matrix();

    // Multi-touch
    private float initialPinchDistance;
    /**
     * Latches once the finger distance has changed more than 30 px from the distance at
     * pointer-down; after that every two-finger move zooms.
     */
    private boolean pinchMoved;
    /**
     * Finger distance from the previous pinch event; the ratio between the new and old distance is
     * the per-event zoom step.
     */
    private float lastPinchDistance;
    /**
     * lastX0 and lastY0 with lastX1 and lastY1 hold each pointer's previous position, so the
     * average finger drift can pan the content during a pinch.
     */
    private float lastX0, lastY0;
    private float lastX1, lastY1;

    // Drawing cache
    private Bitmap cacheBitmap;
    private final Paint paint = new Paint();

    // Dimensions
    public int webview_width = 0;
    public int webview_height = 0;
    /**
     * Extra tolerance, multiplied by targetScale, that get_can_swipe allows when deciding whether
     * the view is at a horizontal edge.
     */
    public int back_cover_padding_dp = 0;
    /**
     * Recomputed on every ACTION_DOWN by get_can_swipe; index 0 is true near the left clamp limit
     * of targetX, index 1 near the right one.
     */
    private boolean[] canSwipe = new boolean[2]; // [left, right]

    /**
     * Page coordinate space: hitTestPages scales touch positions into it and pageToViewPoint
     * scales page positions back out of it.
     */
    public int viewportOriginWidth = 0;
    public int viewportOriginHeight = 0;

    // Helpers
    public final int leftPageIndex = 0;
    public final int rightPageIndex = 1;
    /**
     * Compared against modeSingle and modeDefault; with the default of 1, touches are forwarded to
     * the pages through dispatchPageTouch and handleSingleTouch runs from there, while modeDefault
     * calls handleSingleTouch straight from handleDrag.
     */
    public int inputMode = 1;
    /**
     * Records click counts and pointer movement in dp; onClick reads its click count to tell a
     * first click from a repeat.
     */
    TouchTracker gestureHelper = new TouchTracker();
    /**
     * The hosting Context cast in both constructors, so a Context that does not implement
     * JsBridgeCallback throws ClassCastException; onFlaggedEvent and onFinish are forwarded to it.
     */
    private JsBridgeCallback callback = null;
    private ZoomListener zoomListener;

    // Gesture state
    public boolean passThrough = false;
    /**
     * Set by trackSwipe on a fast enough drag and by handleTouchUp on an edge tap, in both cases
     * only while unzoomed; reset on each press.
     */
    public boolean swipeDetected = false;
    /**
     * True from ACTION_DOWN until an edge drag, pinch or release consumes it, so handleEdgeTap
     * does its page-turn setup and sends the curl view a synthetic press only once per gesture.
     */
    boolean pendingTap = false;
    /**
     * While true, handleEdgeTap will not start an edge drag.
     */
    public boolean locked = false;

    /**
     * Pointer id recorded on ACTION_DOWN; handleDrag ignores releases and moves whose first
     * pointer id differs, and does not forward them to the children.
     */
    int activePointerId = MotionEvent.INVALID_POINTER_ID;
    /**
     * Gesture codes used in this class: 0 idle, 1 pressed, 2 leftward swipe toward the next page,
     * 3 rightward toward the previous, 4 and 5 edge drag handed to the curl view (next, previous),
     * 6 and 7 turn started, 8 and 9 zoom out first and then turn next or previous.
     */
    public int gestureState = 0;

    // Input modes
    public final int modeDefault = 0;
    public final int modeSingle = 1;
    public final int modeDouble = 2;
    public final int modeTriple = 3;

    // Swipe phases
    public int pageTurnPhase = 0;

    // Page boundary toast timing
    private long lastFirstPageToast = 0;
    private long lastLastPageToast = 0;
    private long toastInterval = 5000;

    /**
     * Set when a page turn starts; while true, dispatchTouchEvent consumes every touch without
     * handling it.
     */
    public boolean turning = false;
    
    // Gesture parameters
    FixedLayout_CurlView curlView;
    /**
     * Press time; swipe speed is travel in px divided by the ms since this time.
     */
    private long gestureDownTime = 0;
    /**
     * Fling threshold in px per ms: 100 px in 150 ms gives about 0.67, which passes; the same 100
     * px in 250 ms gives 0.4, which does not.
     */
    private float flingSpeed = 0.5f;
    /**
     * Minimum travel in px before a swipe direction or fling is recognised, and the maximum travel
     * for a release to count as a tap in the edge zones.
     */
    private float touchSlop = 50f;
    private long lastEventTime = 0;
    public FixedLayoutBook book;
    /**
     * Zoom in effect before an automatic zoom-out for a page turn; applyPendingZoom zooms back to
     * it and dispatchDraw compares currentScale with it in phase 3.
     */
    private float savedScale = 0;
    /**
     * Set on each press in handleSingleTouch: atLeftLimit when the translation is within 10 px of
     * its most negative value, so the right edge of the content is showing; atRightLimit when it
     * is within 10 px of -padding, so the left edge is showing.
     */
    public boolean atLeftLimit = false;
    private boolean atRightLimit = false;
    /**
     * trackSwipe evaluates moves only while this is set; completeSwipe clears it when it starts a
     * turn.
     */
    boolean dragging = false;
    /**
     * 2 for a leftward swipe toward the next page, 3 for a rightward one toward the previous page,
     * 0 when none has been recognised.
     */
    public int swipeDirection = 0;
    boolean zoomPending = false;
    /**
     * Set by a double tap; once currentScale exactly equals resetTargetScale, dispatchDraw clears
     * it and enables curling again.
     */
    private boolean resettingZoom = false;
    private float resetTargetScale = 0;
    private final int stateNone = 0;
    private final int stateOne = 1;
    
    /**
     * Page pressed on the last ACTION_DOWN handled by dispatchMouseEvent; later moves and releases
     * on the other page set the bubble flag.
     */
    private int lastTouchedPage = 0;
    
    /**
     * When false, each draw requests the next one, so the frame loop keeps running even after the
     * animation settles.
     */
    public boolean staticDraw = false;
    /**
     * Map global input to page coordinates.
     * Returns [pageIndex, adjustedX, adjustedY] or [-1, 0, 0] if outside pages.
     */
    private float[] hitTestPages(float touchX, float touchY) {
        // Only x decides which page is hit; y is converted without a range check, so touches above
        // or below a page still map to it with out-of-range y.
        float[] result = new float[3];
        result[0] = -1;

        int[] leftPos = new int[2];
        book.leftWebView.getLocationInWindow(leftPos);

        int[] rightPos = new int[2];
        book.rightWebView.getLocationInWindow(rightPos);

        // Window positions and the page size are scaled by currentScale and then shifted by the
        // matrix translation, giving each page's on-screen span; both pages are assumed to be the
        // left page's size.
        leftPos[0] *= currentScale;
        leftPos[1] *= currentScale;
        rightPos[0] *= currentScale;
        rightPos[1] *= currentScale;

        float w = book.leftWebView.getWidth() * currentScale;
        float h = book.leftWebView.getHeight() * currentScale;
        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        float scrollX = matrixValues[2];
        float scrollY = matrixValues[5];

        float leftStart = leftPos[0] + scrollX;
        float rightStart = rightPos[0] + scrollX;
        float rightEnd = rightStart + w;
        float topBound = leftPos[1] + scrollY + h;

        // Strict comparisons, so a touch exactly on a page's starting x returns -1. Example: scale
        // 1, no scroll, left page at x 0 with width 600 and viewportOriginWidth 1200; touchX 300
        // gives page 0 and x 600.
        if (leftStart < touchX && touchX < rightStart) {
            // left page
            result[0] = 0;
            result[1] = (-scrollX + touchX - leftPos[0]) * viewportOriginWidth / w;
            result[2] = (-scrollY + touchY - leftPos[1]) * viewportOriginHeight / h;
        } else if (rightStart < touchX && touchX < rightEnd) {
            // right page
            result[0] = 1;
            result[1] = (-scrollX + touchX - rightPos[0]) * viewportOriginWidth / w;
            result[2] = (-scrollY + touchY - rightPos[1]) * viewportOriginHeight / h;
        }
        return result;
    }

    /**
     * Linear interpolation: with t of 0.2, a gap of 1.0 shrinks to 0.8.
     */
    private float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Moves at most maxStep toward target and snaps to it once within maxStep: from 1.0 toward 2.0
     * with step 0.05 it returns 1.05, from 1.98 it returns exactly 2.0.
     */
    private float stepToward(float current, float target, float maxStep) {
        if (Math.abs(target - current) >= maxStep) {
            return current + Math.signum(target - current) * maxStep;
        } else {
            return target;
        }
    }

    @Override
    public void onFlaggedEvent(int page, String term, boolean matched) {
        // dispatchDraw also reports any exception during drawing through here with code 17.
        callback.onFlaggedEvent(page, term, matched);
    }

    /**
     * This and the other empty bridge callbacks do nothing here; only onFlaggedEvent and onFinish
     * reach the hosting context.
     */
    @Override
    public void onRangeUpdate(int page, int start, int end) {}

    @Override
    public void onTextUpdate(int page, String term) {}

    @Override
    public void onTextPairUpdate(int page, String key, String value) {}

    @Override
    public void onRangeChange(int page, int start, int end) {}

    @Override
    public void onTextChange(int page, String term) {}
    

    @Override
    public void onFinish() {
        callback.onFinish();
    }

    @Override
    public void onPageEvent(int pageType) {}

    @Override
    public String lookupValue(String key) { return ""; }

    @Override
    public void onUrlEvent(String url) {}

    @Override
    public void onUrlPairEvent(String key, String value) {}

    @Override
    public void onRangeEvent(int page, int start, int end) {}

    @Override
    public void onTextEvent(int page, String term) {}

    @Override
    public void onTextPairEvent(int page, String key, String value) {}

    @Override
    public void onRangeReset(int page, int start, int end) {}

    @Override
    public void onTextReset(int page, String term) {}

    public FixedZoomView(Context c) {
        super(c);
        // Kept for dp conversion, screen size lookup and toasts.
        this.context = c;
        callback = (JsBridgeCallback) c;
    }
    public FixedZoomView(Context c, AttributeSet a) {
        super(c, a);
        this.context = c;
        callback = (JsBridgeCallback) c;
    }

    /**
     * Must be set before the first touch, since dispatchTouchEvent reads curlView.ready on every
     * event.
     */
    public void setCurlView(FixedLayout_CurlView curlView){
        this.curlView = curlView;
    }

    /**
     * Optional; when null, zoomTo and dispatchDraw skip the zoom notifications.
     */
    public void setOnFixedZoomViewListener(ZoomListener l) {
            zoomListener = l;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Only the first child is drawn; with no children nothing is drawn and the frame loop
        // stops.
        if (getChildCount() == 0) {
            return;
        }
        try {
            View child = getChildAt(0);

            // The overflow checks use the target scale, while the padding and translation limits
            // below use the current scale.
            int scaledWidth = (int)(webview_width * targetScale);
            int scaledHeight = (int)(webview_height * targetScale);

            // Clamp horizontal target position
            if (scaledWidth > this.getWidth()) {
                float[] mat = new float[9];
                matrix.getValues(mat);
                float scrollX = mat[Matrix.MTRANS_X];
                float paddingX = (this.getWidth() - webview_width) / 2f;
                paddingX *= currentScale;
                float maxScrollX = scaledWidth - this.getWidth() + paddingX;

                if (scrollX > -paddingX) {
                    targetX -= -(scrollX + paddingX) / currentScale;
                } else if (scrollX < -maxScrollX) {
                    targetX -= -(scrollX + maxScrollX) / currentScale;
                }
            }

            // Clamp vertical target position
            if (scaledHeight > this.getHeight()) {
                float[] mat = new float[9];
                matrix.getValues(mat);
                float scrollY = mat[Matrix.MTRANS_Y];
                float paddingY = (this.getHeight() - webview_height) / 2f;
                paddingY *= currentScale;
                float maxScrollY = scaledHeight - this.getHeight() + paddingY;

                if (scrollY > -paddingY) {
                    targetY -= -(scrollY + paddingY) / currentScale;
                } else if (scrollY < -maxScrollY) {
                    targetY -= -(scrollY + maxScrollY) / currentScale;
                }
            }

            // Center content that fits into the view
            if (scaledWidth <= this.getWidth()) {
                targetX = this.getWidth() / 2f;
            } else if (scaledHeight <= this.getHeight()) {
                targetY = this.getHeight() / 2f;
            }

            // Linear scale interpolation for smooth zoom
            float previousScale = currentScale;
            // Two-stage easing: a step of at most 0.05 and then 20 percent of the remaining gap.
            // From 1 toward 2 the next frame gives 1.05 + 0.95 * 0.2 = 1.24. Within 0.05 it snaps
            // exactly to the target, so the exact equality checks below are eventually met.
            float currentScaleLinear = stepToward(currentScale, targetScale, 0.05f);
            currentScale = lerp(currentScaleLinear, targetScale, 0.2f);

            // Clamp target positions
            targetX = clamp(this.getWidth() * 0.5f / targetScale,
                           targetX, this.getWidth() - this.getWidth() * 0.5f / targetScale);
            targetY = clamp(this.getHeight() * 0.5f / targetScale,
                           targetY, this.getHeight() - this.getHeight() * 0.5f / targetScale);

            // Smooth translation
            float currentTx = stepToward(offsetX, targetX, 0.1f);
            offsetX = lerp(currentTx, targetX, 0.35f);

            float currentTy = stepToward(offsetY, targetY, 0.1f);
            offsetY = lerp(currentTy, targetY, 0.35f);

            // This fires once, on the frame where currentScale reaches targetScale.
            if (previousScale != targetScale && currentScale == targetScale && zoomListener != null) {
                zoomListener.onZoomEnded(currentScale, offsetX, offsetY);
            }

            // Check if needs animation
            boolean animated = Math.abs(currentScale - targetScale) > 1e-7f ||
                               Math.abs(offsetX - targetX) > 1e-7f ||
                               Math.abs(offsetY - targetY) > 1e-7f;

            // The pre-operations apply in reverse: child position, minus the centre offset, then
            // scale, then the move to the view centre. The offset is clamped again with
            // currentScale because it can differ from targetScale mid-animation.
            matrix.setTranslate(this.getWidth() * 0.5f, this.getHeight() * 0.5f);
            matrix.preScale(currentScale, currentScale);
            matrix.preTranslate(-clamp(this.getWidth() * 0.5f / currentScale,
                                      offsetX, this.getWidth() - this.getWidth() * 0.5f / currentScale),
                               -clamp(this.getHeight() * 0.5f / currentScale,
                                      offsetY, this.getHeight() - this.getHeight() * 0.5f / currentScale));
            matrix.preTranslate(child.getLeft(), child.getTop());

            // The cache bitmap is captured once per animation and reused until a live frame clears
            // it; during pageTurnPhase 3 the child is drawn live.
            if (animated && cacheBitmap == null && isAnimationCacheEnabled()) {
                child.setDrawingCacheEnabled(true);
                cacheBitmap = child.getDrawingCache();
            }

            if (animated && isAnimationCacheEnabled() && cacheBitmap != null && pageTurnPhase != 3) {
                paint.setColor(Color.WHITE);
                canvas.drawBitmap(cacheBitmap, matrix, paint);
            } else {
                cacheBitmap = null;
                canvas.save();
                canvas.concat(matrix);
                child.draw(canvas);
                canvas.restore();
            }
            
            // Ends a double-tap zoom once the scale exactly equals what zoomTo returned, and lets
            // the curl view turn pages again.
            if(resettingZoom && currentScale==resetTargetScale){
                resettingZoom=false;
                curlView.setCurlEnabled(true);
            }

            // While zooming back after a turn, curling stays disabled above half the saved scale
            // and is enabled again, with the phase reset, once the saved scale is reached exactly.
            if (pageTurnPhase == 3 ) {
                if (currentScale == savedScale) {
                    pageTurnPhase = 0;
                    curlView.setCurlEnabled(true);
                } else if (currentScale > savedScale/2) {
                    curlView.setCurlEnabled(false);
                }
            }

            // States 8 and 9 wait for the automatic zoom-out; the turn starts on the first frame
            // at exactly scale 1 and moves the phase to 2.
            if (gestureState == 8 && pageTurnPhase == 1 && currentScale == 1.0f) {
                pageTurnPhase = 2;
                turnPageNext();
                gestureState = 0;
            }else if (gestureState == 9 && pageTurnPhase == 1 && currentScale == 1.0f) {
                pageTurnPhase = 2;
                turnPagePrevious();
                gestureState = 0;
            }

            // Requests another draw, keeping the easing loop running; a garbage collection is also
            // requested on every such frame.
            if (!staticDraw) {
                invalidate();
                System.gc();
            }

        } catch (Exception e) {
            // Any exception while drawing skips the rest of the frame, including the invalidate,
            // and is reported with code 17.
            onFlaggedEvent(17, "", false);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch is consumed unhandled until the curl view reports it is ready.
        if(!curlView.ready){
            return true;
        }
        // The event is moved into content space by undoing the last frame's translation and scale,
        // handed to the children, and on release also sent to the pages.
        if(passThrough){
        	 float[] mat = new float[9];
             matrix.getValues(mat);
             float scrollX = mat[Matrix.MTRANS_X];
             float scrollY = mat[Matrix.MTRANS_Y];
            
            ev.setLocation((ev.getX() - scrollX)/currentScale, (ev.getY() - scrollY)/currentScale);
            super.dispatchTouchEvent(ev);
            if (ev.getAction() == MotionEvent.ACTION_UP) {
            	dispatchPageTouch(ev);
            }
            return true;
        }
        
        if (turning) {
            return true;
        }

        // Multi-touch handling
        if (ev.getPointerCount() == 2) {
            handlePinch(ev);
        }
        if (ev.getPointerCount() == 1) {
            handleDrag(ev);
        }
        return true;
    }
    private void dispatchPageTouch(MotionEvent ev){
    	// Only in modeSingle: if the touch misses both pages, or dispatchMouseEvent reports it
    	// unhandled (pages still loading or no match), the gesture logic in handleSingleTouch gets
    	// it instead.
    	if(inputMode == modeSingle){
            float[] pos = hitTestPages(ev.getX(), ev.getY());
            if (pos[0] == -1) {
                handleSingleTouch(ev);
            } else if (!dispatchMouseEvent(ev.getAction(), pos)) {
                handleSingleTouch(ev);
            }
        }
    }
    private void handleDrag(MotionEvent ev) {
        float touchX = ev.getX(), touchY = ev.getY();
        // Total travel is measured from the press, while moveDeltaX and moveDeltaY are measured
        // from the previous event.
        float totalDx = touchX - downX, totalDy = touchY - downY;
        float deltaMove = (float) Math.hypot(totalDx, totalDy);

        float moveDeltaX = touchX - lastX;
        float moveDeltaY = touchY - lastY;
        
        // Saved before lastX is overwritten so handleSingleTouch can compare against the previous
        // position.
        prevX = lastX;
        lastX = touchX;
        lastY = touchY;
        // Positions in dp, divided by the view's scale factor as converted by DeviceUtil; they go
        // to gestureHelper and onClick.
        float globalX = DeviceUtil.pxToDp(ev.getX(), context) / DeviceUtil.pxToDp(getScaleX(), context);
        float globalY = DeviceUtil.pxToDp(ev.getY(), context) / DeviceUtil.pxToDp(getScaleY(), context);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	// The press goes to the page first, then the touch state is reset and
            	// handleSingleTouch runs its own press handling.
            	if(inputMode == modeSingle){
	                float[] pos = hitTestPages(touchX, touchY);
	                if (pos[0] != -1) {
	                    dispatchMouseEvent(MotionEvent.ACTION_DOWN, pos);
	                }
            	}

                activePointerId = ev.getPointerId(0);
                downX = touchX;
                downY = touchY;
                lastX = touchX;
                lastY = touchY;
                touchCancelled = false;
                
                canSwipe = get_can_swipe();
                gestureHelper.reset(globalX, globalY, 1);
                handleSingleTouch(ev);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
                // Releases from a pointer other than the one that pressed are dropped without
                // being forwarded to the children.
                if (activePointerId == ev.getPointerId(0)) {
                    gestureHelper.registerClick();
                    onClick(globalX, globalY);
                    dispatchPageTouch(ev);
                    // A release within 30 px of the press is a tap; a second tap within 500 ms
                    // toggles zoom.
                    if (deltaMove < 30) {
                        if (System.currentTimeMillis() - lastTapTime < 500) {
                            // From scale 1, zoom to 2 anchored on the tapped half: x 0 or the full
                            // width, which dispatchDraw's clamp turns into the leftmost or
                            // rightmost centre, for example 270 or 810 in a 1080 px view. From any
                            // zoom, return to 1 at the centre.
                            if (targetScale== MIN_SCALE) {
                                if (touchX <= getWidth()/2f) {
                                    resetTargetScale = zoomTo(2, 0, getHeight()/2f);
                                    curlView.setCurlEnabled(false);
                                    resettingZoom = true;
                                } else {
                                	resetTargetScale = zoomTo(2, getWidth(), getHeight()/2f);
                                	curlView.setCurlEnabled(false);
                                	resettingZoom = true;
                                }
                            } else {
                                zoomTo(1, getWidth()/2f, getHeight()/2f);
                                resettingZoom = true;
                                resetTargetScale = 1.0f;
                            }
                            // The double tap cancels the children's touch and returns, skipping
                            // the coordinate mapping and forwarding at the end of this method.
                            lastTapTime = 0;
                            ev.setAction(MotionEvent.ACTION_CANCEL);
                            super.dispatchTouchEvent(ev);
                            return;
                        } else {
                            lastTapTime = System.currentTimeMillis();
                            // A first quick tap only records its time and fires performClick.
                            performClick();
                        }
                    }
                    if(inputMode==modeDefault){
                    	handleSingleTouch(ev);
                    }

                } else {
                    return;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (activePointerId == ev.getPointerId(0)) {
                    gestureHelper.onTouchMove(globalX, globalY);
                    dispatchPageTouch(ev);
                    
                    if(inputMode==modeDefault){
                    	handleSingleTouch(ev);
                    }

                    // Panning begins once zoomed and the finger is more than 30 px from the press,
                    // and continues for the rest of the gesture even if the scale drops back to 1.
                    if (touchCancelled || (targetScale > MIN_SCALE && deltaMove > 30)) {
                        if (!touchCancelled) {
                            touchCancelled = true;
                            ev.setAction(MotionEvent.ACTION_CANCEL);
                            super.dispatchTouchEvent(ev);
                        }

                        float contentWidth = webview_width * currentScale;
                        float contentHeight = webview_height * currentScale;
                        int cw = (int)contentWidth;
                        int ch = (int)contentHeight;
  
                        // Clamp horizontal movement
                        if (cw > getWidth()) {
                            float[] mat = new float[9];
                            matrix.getValues(mat);
                            float scrollX = mat[Matrix.MTRANS_X];
                            float paddingX = (getWidth() - webview_width) / 2f * currentScale;
                            float maxScrollX = cw - getWidth() + paddingX;

                            // The delta is shortened so the translation ends inside [-maxScrollX,
                            // -paddingX]. Example: scrollX -90, paddingX 80, delta +30 would give
                            // -60, so the delta becomes 10 and the translation lands exactly on
                            // -80.
                            if (moveDeltaX > 0 && scrollX + moveDeltaX > -paddingX) {
                                moveDeltaX = -(scrollX + paddingX);
                            } else if (moveDeltaX < 0 && scrollX + moveDeltaX < -maxScrollX) {
                                moveDeltaX = -(scrollX + maxScrollX);
                            }
                            // Dividing by the scale converts screen px into content units;
                            // subtracting moves the centre against the finger, so the content
                            // follows it.
                            targetX -= moveDeltaX / currentScale;
                        }
                        // Clamp vertical movement
                        if (ch > getHeight()) {
                            float[] mat = new float[9];
                            matrix.getValues(mat);
                            float scrollY = mat[Matrix.MTRANS_Y];
                            float paddingY = (getHeight() - webview_height) / 2f * currentScale;
                            float maxScrollY = ch - getHeight() + paddingY;

                            if (moveDeltaY > 0 && scrollY + moveDeltaY > -paddingY) {
                                moveDeltaY = -(scrollY + paddingY);
                            } else if (moveDeltaY < 0 && scrollY + moveDeltaY < -maxScrollY) {
                                moveDeltaY = -(scrollY + maxScrollY);
                            }
                            targetY -= moveDeltaY / currentScale;
                        }
                    }
                } else {
                    return;
                }
                break;

            default:
                break;
        }
        // Inverse of the matrix around the view centre, using the eased offset and scale, so the
        // children see content coordinates.
        float adjX = offsetX + (touchX - 0.5f * getWidth()) / currentScale;
        float adjY = offsetY + (touchY - 0.5f * getHeight()) / currentScale;
        ev.setLocation(adjX, adjY);
        super.dispatchTouchEvent(ev);
    }
    public void applyPendingZoom() {
        // Only acts in phase 2, after a turn that followed an automatic zoom-out; it zooms back to
        // savedScale around the current target and starts phase 3.
        if (pageTurnPhase == 2) {
            pageTurnPhase = 3;
            zoomTo(savedScale, targetX, targetY);
            zoomPending = true;
        }
    }

    public void trackSwipe(MotionEvent ev) {
        // Swipe detection that sets swipeDirection and swipeDetected and leaves gestureState
        // alone.
        float x = ev.getX(), y = ev.getY();
        float deltaX = x - downX, deltaY = y - downY;
        float deltaMove = (float) Math.hypot(deltaX, deltaY);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                gestureDownTime = System.currentTimeMillis();
                downX = x;
                downY = y;
                swipeDetected = false;
                dragging = true;
                swipeDirection = 0;
                break;

            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Direction needs more than touchSlop of travel and a slope below 1. Example:
                    // dx -80, dy 20 gives 82 px and a slope of 0.25, so the direction is 2; a
                    // purely vertical move gives an infinite slope and fails.
                    if (deltaMove > touchSlop && Math.abs(deltaY / deltaX) < 1.0f) {
                        if (x < downX) {
                            swipeDirection = 2;
                        } else {
                            swipeDirection = 3;
                        }
                    }

                    // The fling speed test alone decides swipeDetected, and only while unzoomed;
                    // with zero elapsed ms the speed is infinite and passes.
                    if (deltaMove > touchSlop &&
                        deltaMove / (System.currentTimeMillis() - gestureDownTime) > flingSpeed) {
                        if (targetScale <= MIN_SCALE) {
                            swipeDetected = true;
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    public void completeSwipe() {
        // State 2 turns toward the next page and state 3 toward the previous one, unless
        // checkPageBoundary reports the book's end in that direction, which returns the gesture to
        // idle.
        if (gestureState == 2) {
            if (checkPageBoundary(2)) {
                gestureState = 0;
            } else {
                dragging = false;
                turnPageNext();
                gestureState = 6;
            }
        } else if (gestureState == 3) {
            if (checkPageBoundary(3)) {
                gestureState = 0;
            } else {
                dragging = false;
                turnPagePrevious();
                gestureState = 7;
            }
        }
    }

    public void simulateDown(int pageIndex, int localX, int localY) {
        // The synthetic event carries ACTION_MOVE at the screen point for the page position, so
        // handleSingleTouch measures it against the current downX and downY; it is used only in
        // modeSingle.
        PointF point = pageToViewPoint(pageIndex, localX, localY);
        MotionEvent ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE,
                                            point.x, point.y, 0);
        if(inputMode==modeSingle){
            handleSingleTouch(ev);
        }
    }

    // Helper functions
    private boolean[] get_can_swipe() {
        // Example: view 1080, targetScale 2, no back-cover padding: the clamp range is 270 to 810,
        // so targetX below 271 sets the left flag and above 809 the right flag.
        float offsetThreshold = back_cover_padding_dp * targetScale;
        float leftBound = getWidth() * 0.5f / targetScale;
        float rightBound = getWidth() - getWidth() * 0.5f / targetScale;
        float tx = targetX;
        boolean[] result = new boolean[2];
        if (tx < leftBound + offsetThreshold + 1) result[0] = true;
        if (tx > rightBound - offsetThreshold - 1) result[1] = true;
        return result;
    }
 
    private void onClick(float startX, float startY) {
        // A first click schedules a ZoomViewUpdater for this view after 250 ms; any other count
        // asks the tracker to reset its count after 500 ms.
        if (gestureHelper.getClickCount() == 1) {
            postDelayedReset(startX, startY);
        } else {
            gestureHelper.postClickCountReset(500);
        }
    }
    private void postDelayedReset(float startX, float startY) {
        // The coordinates are not passed to the task; Handler() binds to the calling thread's
        // looper.
        new Handler().postDelayed(new ZoomViewUpdater(this), 250);
    }

    public void zoomReset() {
        // Keeps the target scale and sets the centre to x 0, which dispatchDraw clamps to the
        // leftmost allowed centre; zoomToRightEdge does the same toward the right.
        zoomTo(targetScale, 0, getHeight()/2f);
    }
    public void zoomToRightEdge() {
        zoomTo(targetScale, getWidth(), getHeight()/2f);
    }

    public void simulateUp(int pageIndex, int localX, int localY) {
        PointF point = pageToViewPoint(pageIndex, localX, localY);
        MotionEvent ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
                                            point.x, point.y, 0);
        if(inputMode==modeSingle){
            handleSingleTouch(ev);
        }
    }

    private PointF pageToViewPoint(int pageIndex, int localX, int localY) {
        // Inverse of hitTestPages: page coordinates are scaled to on-screen page size and shifted
        // by the scaled window position and the matrix translation. An index other than 0 or 1
        // leaves the window position at 0, 0.
        PointF result = new PointF();
        int[] pos = new int[2];
        if (pageIndex == 0) {
            book.leftWebView.getLocationInWindow(pos);
        } else if (pageIndex == 1) {
            book.rightWebView.getLocationInWindow(pos);
        }

        float pageWidth = book.leftWebView.getWidth() * currentScale;
        float pageHeight = book.leftWebView.getHeight() * currentScale;

        float offsetX = pageWidth * localX / viewportOriginWidth;
        float offsetY = pageHeight * localY / viewportOriginHeight;

        float[] mat = new float[9];
        matrix.getValues(mat);
        float scrollX = mat[Matrix.MTRANS_X];
        float scrollY = mat[Matrix.MTRANS_Y];

        result.x = offsetX + scrollX + pos[0] * currentScale;
        result.y = pos[1] * currentScale + (offsetY + scrollY);

        return result;
    }

    private float zoomTo(float newScale, float targetX, float targetY) {
        // Only the scale is clamped, so 5 becomes 3 and 0.5 becomes 1; the centre is clamped later
        // in dispatchDraw. The clamped value is returned so callers can compare it exactly with
        // currentScale.
        float clamped = clamp(MIN_SCALE, newScale, maxScale);
        this.targetScale = clamped;
        this.targetX = targetX;
        this.targetY = targetY;
        if (zoomListener != null) {
            zoomListener.onZoomChanged(clamped, targetX, targetY);
        }
        return clamped;
    }

    private float clamp(float min, float value, float max) {
        // If min exceeds max, min wins; dispatchDraw's bounds are equal at scale 1, which forces
        // the centre.
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Returns false when either page is still loading, or when a move or release matches neither
     * page. The bubble flag is 1 when the move or release lands on the page other than the one
     * pressed, or while an edge drag (state 4 or 5) is in progress.
     */
    private boolean dispatchMouseEvent(int action, float[] pos) {
        boolean handled = true;
        if  (!book.leftWebView.pageLoaded || !book.rightWebView.pageLoaded ) {
            handled = false;
        } else if (action == MotionEvent.ACTION_DOWN) {
            // A press reports handled even when it matches neither page, and it is the only action
            // that updates lastTouchedPage, which the bubble flags compare against.
            if (pos[0] == leftPageIndex) {
                jniCalrovioMouseDownFromNative(book.leftWebView, (int)pos[1], (int)pos[2]);
                lastTouchedPage = leftPageIndex;
            } else if (pos[0] == rightPageIndex) {
                jniCalrovioMouseDownFromNative(book.rightWebView, (int)pos[1], (int)pos[2]);
                lastTouchedPage = rightPageIndex;
            }
        } else {
            if (action == MotionEvent.ACTION_MOVE) {
                if (pos[0] == leftPageIndex) {
                	boolean bubble = (lastTouchedPage == rightPageIndex || gestureState == 4 || gestureState == 5);
                    jniCalrovioMousemoveBubbleFunc(book.leftWebView, (int)pos[1], (int)pos[2], bubble ? 1:0);
                    return handled;
                }
                if (pos[0] == rightPageIndex) {
                	boolean bubble = (lastTouchedPage == leftPageIndex || gestureState == 4 || gestureState == 5);
                    jniCalrovioMousemoveBubbleFunc(book.rightWebView, (int)pos[1], (int)pos[2], bubble ? 1:0);
                    return handled;
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_OUTSIDE) {
                if (pos[0] == leftPageIndex) {
                	boolean bubble = (lastTouchedPage == rightPageIndex || gestureState == 4 || gestureState == 5);
                    jniCalrovioMouseupBubbleFunc(book.leftWebView, (int)pos[1], (int)pos[2], bubble ? 1:0);
                    return handled;
                }
                if (pos[0] == rightPageIndex) {
                	boolean bubble = (lastTouchedPage == leftPageIndex || gestureState == 4 || gestureState == 5);
                    jniCalrovioMouseupBubbleFunc(book.rightWebView, (int)pos[1], (int)pos[2], bubble ? 1:0);
                    return handled;
                }
            }
            handled = false;
        }
        return handled;
    }

    private void handleSingleTouch(MotionEvent e) {
        // All distances here are measured from the press position.
        float touchX = e.getX(), touchY = e.getY();
        float moveDeltaX = touchX - downX;
        float moveDeltaY = touchY - downY;
        float deltaMove = (float) Math.hypot(moveDeltaX, moveDeltaY);

        // Physical screen size used for the edge tap zones.
        Point screen = DeviceUtil.getScreenSize(context);

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Starts a new gesture, arms pendingTap and records the press time for the fling
                // test.
                gestureState = 1;
                pendingTap = true;
                gestureDownTime = System.currentTimeMillis();
                int contentWidth = (int)(webview_width * currentScale);
                float[] mat = new float[9];
                this.matrix.getValues(mat);
                float matX = mat[Matrix.MTRANS_X];
                float padding = (this.getWidth() - webview_width)/2f;
                padding *= currentScale;

                if (matX < -(contentWidth - this.getWidth() + padding) + 10) {
                    atLeftLimit = true;
                } else atLeftLimit = false;

                if (matX > -padding - 10) {
                    atRightLimit = true;
                } else atRightLimit = false;

                // The pressed page position is passed to the native element lookup; its result is
                // not used here.
                float[] pos = hitTestPages(e.getX(), e.getY());
                if (pos[0] != -1) {
                    if (pos[0] == leftPageIndex) {
                        jniCalrovioGetElementId(book.leftWebView, (int)pos[1], (int)pos[2]);
                    } else if (pos[0] == rightPageIndex) {
                        jniCalrovioGetElementId(book.rightWebView, (int)pos[1], (int)pos[2]);
                    }
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
                // An edge drag is in progress: hand the release to the curl view
                if (targetScale <= MIN_SCALE && (gestureState == 4 || gestureState == 5)) {
                    pendingTap = false;
                    turning = true;
                    curlView.pageTurnRequested = true;
                    curlView.handleTouch(null, e);
                    break;
                }
                // Otherwise the release may be an edge or centre tap; states 8 and 9 survive so
                // dispatchDraw can start the turn after the zoom-out.
                handleTapZone(e, screen, deltaMove, touchX);
                if (gestureState != 8 && gestureState != 9) {
                    gestureState = 0;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                swipeDetected = false;
                // Direction is fixed only once, from state 1, after more than touchSlop of mostly
                // horizontal travel.
                if (gestureState == 1 && deltaMove > touchSlop && Math.abs(moveDeltaY / moveDeltaX) < 1.0f) {
                    if (touchX < downX) {
                        gestureState = 2;
                    } else {
                        gestureState = 3;
                    }
                }

                // Direction reversed: drop the swipe
                if (gestureState == 2 && touchX - 30 > prevX) {
                    gestureState = 0;
                    break;
                }
                if (gestureState == 3 && touchX + 30 < prevX) {
                    gestureState = 0;
                    break;
                }

                // A fast swipe turns the page directly at scale 1; when zoomed, tryFinishSwipe
                // decides whether to zoom out and turn.
                if (deltaMove > touchSlop &&
                    deltaMove / (System.currentTimeMillis() - gestureDownTime) > flingSpeed) {
                    if (targetScale <= MIN_SCALE) {
                        completeSwipe();
                    } else if (targetScale > MIN_SCALE) {
                        tryFinishSwipe(false);
                    }
                }
                // At scale 1 every move may also continue or start an edge drag.
                if (targetScale <= MIN_SCALE) {
                    handleEdgeTap(e, screen);
                }
                break;

            default:
                break;
        }
    }


    private void handlePinch(MotionEvent e) {
        // Per-pointer deltas and positions are updated on every two-pointer event, whatever its
        // action.
        float x0 = e.getX(0), dx0 = x0 - lastX0;
        lastX0 = x0;
        float y0 = e.getY(0), dy0 = y0 - lastY0;
        lastY0 = y0;
        float x1 = e.getX(1), dx1 = x1 - lastX1;
        lastX1 = x1;
        float y1 = e.getY(1), dy1 = y1 - lastY1;
        lastY1 = y1;

        // Example: a previous distance of 200 px and a current one of 210 px give a zoomDelta of
        // 1.05; with pinchSensitivity 2 that becomes 1.10 times the current scale.
        float distance = (float) Math.hypot(x1 - x0, y1 - y0);
        float scaleDelta = distance - lastPinchDistance;
        lastPinchDistance = distance;
        float pinchDist = Math.abs(distance - initialPinchDistance);

        Math.atan2(y1 - y0, x1 - x0);

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A new pinch records its starting distance and needs another 30 px of change
                // before it zooms.
                initialPinchDistance = distance;
                pinchMoved = false;
                break;

            case MotionEvent.ACTION_MOVE:
                if (pinchMoved || pinchDist > 30) {
                    pinchMoved = true;
                    float zoomDelta = distance / (distance - scaleDelta);
                    float scale = ((zoomDelta - 1) * pinchSensitivity) + 1;
                    float newScale = Math.max(MIN_SCALE, scale * currentScale);
                    // The centre moves against the average finger drift in content units, so the
                    // content pans with the fingers while zooming.
                    float centerX = offsetX - (dx0 + dx1) * 0.5f / currentScale;
                    float centerY = offsetY - (dy0 + dy1) * 0.5f / currentScale;
                    zoomTo(newScale, centerX, centerY);
                }
                // Every pinch move consumes the pending tap and sends the curl view the event
                // relabelled as a release.
                pendingTap = false;
                e.setAction(MotionEvent.ACTION_UP);
                curlView.handleTouch(null, e);
                break;

            default:
                pinchMoved = false;
                break;
        }
        // The children get every pinch event as a cancel.
        e.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(e);
    }

    public void handleTouchUp(MotionEvent ev) {
        // Only records a swipe for taps in the edge zones; it neither turns a page nor changes
        // gestureState away from boundary cases.
        float touchX = ev.getX(), touchY = ev.getY();
        float deltaX = touchX - downX, deltaY = touchY - downY;
        float deltaMove = (float) Math.hypot(deltaX, deltaY);
        Point screen = DeviceUtil.getScreenSize(context);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = touchX;
                downY = touchY;
                swipeDetected = false;
                dragging = true;
                swipeDirection = 0;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
                if (deltaMove < touchSlop) {
                    // Zones are the outer eighths of the screen, or of the scaled content when it
                    // is narrower than the view. Example: screen 1080, content 1000 at scale 1:
                    // offset 40, left zone 40 to 165, right zone 915 to 1040.
                    int leftBound = screen.x / 8;
                    int rightBound = screen.x * 7 / 8;
                    int rightEnd = screen.x;
                    int offsetX = 0;

                    if (getWidth() - webview_width * currentScale > 0) {
                        offsetX = (int)((screen.x - webview_width * currentScale) / 2.0f);
                        leftBound = (int)(offsetX + webview_width * currentScale / 8.0f);
                        rightBound = (int)(offsetX + webview_width * currentScale * 7.0f / 8.0f);
                        rightEnd = (int)(offsetX + webview_width * currentScale);
                    }

                    if (offsetX < touchX && touchX < leftBound) {
                        if (checkPageBoundary(3)) {
                            gestureState = 0;
                        } else {
                            if (targetScale <= MIN_SCALE) {
                                swipeDirection = 3;
                                swipeDetected = true;
                            }
                        }
                    } else if (rightBound < touchX && touchX < rightEnd) {
                        if (checkPageBoundary(2)) {
                            gestureState = 0;
                        } else {
                            if (targetScale <= MIN_SCALE) {
                                swipeDirection = 2;
                                swipeDetected = true;
                            }
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    public void handleTapZone(MotionEvent e, Point screen, float deltaMove, float touchX) {
        // Same tap zones as handleTouchUp; left maps to action 1, right to 2, and anywhere else,
        // including the margins, to 3.
        if (deltaMove < touchSlop) {
            int offset = 0;
            int leftBound = screen.x / 8;
            int rightBound = screen.x * 7 / 8;
            int rightEnd = screen.x;
            if (getWidth() - webview_width * currentScale > 0) {
                offset = (int)((screen.x - webview_width * currentScale) / 2.0f);
                leftBound = (int)(offset + webview_width * currentScale / 8.0f);
                rightBound = (int)(offset + webview_width * currentScale * 7.0f / 8.0f);
                rightEnd = (int)(offset + webview_width * currentScale);
            }
            if (offset < touchX && touchX < leftBound) {
                handleEdgeAction(1);
            } else if (rightBound < touchX && touchX < rightEnd) {
                handleEdgeAction(2);
            } else {
                handleEdgeAction(3);
            }
        }
    }

    public void handleEdgeTap(MotionEvent e, Point screen) {
        // Uses unscaled width because it runs only at scale 1; the press must lie in the left
        // eighth for states 3 and 5 or the right eighth for states 2 and 4, and states 0 and 1 do
        // nothing.
        int offset = (screen.x - webview_width) / 2;
        if (gestureState != 2 && gestureState != 4) {
            if (gestureState == 3 || gestureState == 5) {
                int left = webview_width / 8 + offset;
                if (downX > offset && downX < left) {
                    if (checkPageBoundary(3)) {
                        gestureState = 0;
                    } else if (e.getPointerCount() == 1 && !locked) {
                        gestureState = 5;

                        // The first move of an edge drag does the same setup as a page turn,
                        // sending the book handler message 12, then feeds the curl view a
                        // synthetic press at the last position before the real move.
                        if (pendingTap) {
                            pendingTap = false;

                            Message msg = book.handler.obtainMessage(12);
                            book.handler.sendMessage(msg);

                            curlView.setCurlEnabled(true);
                            book.dismissDialogs();
                            book.stopWebLoading();

                            MotionEvent resetEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, lastX, lastY, 0);
                            curlView.handleTouch(null, resetEvent);
                            resetEvent.recycle();
                        }
                        curlView.handleTouch(null, e);
                    }
                }
            }
        } else {
            int right = webview_width * 7 / 8 + offset;
            int end = offset + webview_width;
            if (downX > right && downX < end) {
                if (checkPageBoundary(2)) {
                    gestureState = 0;
                } else if (e.getPointerCount() == 1 && !locked) {
                    gestureState = 4;
                    if (pendingTap) {
                        pendingTap = false;
                        Message msg = book.handler.obtainMessage(12);
                        book.handler.sendMessage(msg);
                        curlView.setCurlEnabled(true);
                        book.dismissDialogs();
                        book.stopWebLoading();
                        MotionEvent resetEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, lastX, lastY, 0);
                        curlView.handleTouch(null, resetEvent);
                        resetEvent.recycle();
                    }
                    curlView.handleTouch(null, e);
                }
            }
        }
    }

    /**
     * Returns true at a boundary even when the toast is throttled. Toasts repeat at most once per
     * toastInterval, and stopping SMIL playback goes only with the forward toast.
     */
    public boolean checkPageBoundary(int direction) {
        boolean hitBoundary = false;
        int currentSpine = book.getCurrentSpine();
        int totalSpines = book.getSpineCount();
        if (direction == 2) {
            // Forward is blocked at either of the last two spine indexes, so with 10 spines both 8
            // and 9 stop it; backward is blocked only at index 0.
            if (currentSpine == totalSpines - 1 || currentSpine == totalSpines - 2) {
                if (System.currentTimeMillis() - lastLastPageToast > toastInterval) {
                    DialogUtil.showShortToast(context, R.string.alert_page_last);
                    lastLastPageToast = System.currentTimeMillis();
                    book.onSmilStep(1, -1);
                }
                hitBoundary = true;
            }
        } else if (direction == 3) {
            if (currentSpine == 0) {
                if (System.currentTimeMillis() - lastFirstPageToast > toastInterval) {
                    DialogUtil.showShortToast(context, R.string.alert_page_first);
                    lastFirstPageToast = System.currentTimeMillis();
                }
                hitBoundary = true;
            }
        }
        return hitBoundary;
    }

    public void turnPagePrevious() {
        // Blocks touches, flags the curl view and prepares the book, then posts a SwipeRightTask
        // for this view after 100 ms; turnPageNext mirrors this with SwipeLeftTask.
        turning = true;
        curlView.pageTurnRequested = true;
        Message msg = book.handler.obtainMessage(12);
        book.handler.sendMessage(msg);
        curlView.setCurlEnabled(true);
        book.dismissDialogs();
        book.stopWebLoading();
        new Handler().postDelayed(new SwipeRightTask(this), 100);
    }

    public void handleEdgeAction(int action) {
        int contentWidth = (int)(webview_width * currentScale);
        float[] mat = new float[9];
        this.matrix.getValues(mat);
        float currentX = mat[Matrix.MTRANS_X];
        float padding = (this.getWidth() - webview_width)/2f;
        padding *= currentScale;
        float maxScroll = contentWidth - this.getWidth() + padding;

        // Left tap: if the content's left edge is more than 10 px off-screen, scroll there first.
        // Example: padding 80, translation -500, scale 2: targetX drops by 210, bringing the
        // translation toward -80.
        if (action == 1) {
            if (currentX < -padding - 10) {
                targetX -= (-(currentX + padding) / currentScale);
                zoomTo(targetScale, targetX, targetY);
            } else if (checkPageBoundary(3)) {
                gestureState = 0;
            } else if (targetScale <= MIN_SCALE) {
                this.turnPagePrevious();
                gestureState = 7;
            } else if (targetScale > MIN_SCALE) {
                gestureState = 9;
                pageTurnPhase = 1;
                savedScale = targetScale;
                zoomTo(MIN_SCALE, targetX, targetY);
            }
        } else if (action == 2) {
            // Right tap mirrors the left one against the most negative translation, -maxScroll.
            if (currentX > -maxScroll + 10) {
                targetX -= (-(maxScroll + currentX) / currentScale);
                zoomTo(targetScale, targetX, targetY);
            } else if (checkPageBoundary(2)) {
                gestureState = 0;
            } else if (targetScale <= MIN_SCALE) {
                this.turnPageNext();
                gestureState = 6;
            } else if (targetScale > MIN_SCALE) {
                gestureState = 8;
                pageTurnPhase = 1;
                savedScale = targetScale;
                zoomTo(MIN_SCALE, targetX, targetY);
            }
        } else {
            long duration = System.currentTimeMillis() - gestureDownTime;
            // Any non-edge tap sends the book handler message 9.
            Message menuMsg = book.handler.obtainMessage(9);
            book.handler.sendMessage(menuMsg);
        }
    }

    public void turnPageNext() {
        turning = true;
        curlView.pageTurnRequested = true;
        Message msg = book.handler.obtainMessage(12);
        book.handler.sendMessage(msg);
        curlView.setCurlEnabled(true);
        book.dismissDialogs();
        book.stopWebLoading();
        new Handler().postDelayed(new SwipeLeftTask(this), 100);
    }

    public void tryFinishSwipe(boolean isPending) {
        int contentWidth = (int)(webview_width * currentScale);
        float[] mat = new float[9];
        this.matrix.getValues(mat);
        float currentX = mat[Matrix.MTRANS_X];
        float padding = (this.getWidth() - webview_width)/2f;
        padding *= currentScale;
        float maxScroll = contentWidth - this.getWidth() + padding;

        // A zoomed leftward fling turns only if the right edge was showing at the press and still
        // is, within 10 px, unless isPending skips the position check; it zooms out first via
        // state 8.
        if (atLeftLimit && gestureState == 2) {
            if (isPending || currentX < -maxScroll + 10) {
                if (checkPageBoundary(2)) {
                    gestureState = 0;
                    return;
                }
                gestureState = 8;
                pageTurnPhase = 1;
                savedScale = targetScale;
                zoomTo(MIN_SCALE, 0, getHeight()/2f);
            }
        }

        // The rightward case needs the left edge showing at press and now, and has no isPending
        // override.
        if (atRightLimit && gestureState == 3) {
            if (currentX > -padding - 10) {
                if (checkPageBoundary(3)) {
                    gestureState = 0;
                } else {
                    gestureState = 9;
                    pageTurnPhase = 1;
                    savedScale = targetScale;
                    zoomTo(MIN_SCALE, 0, getHeight()/2f);
                }
            }
        }
    }

    /**
     * Implemented in the library loaded by the static block; each takes a page web view and page
     * coordinates from hitTestPages, and the callers here ignore the int results.
     */
    public native int jniCalrovioGetElementId(Object webView, int x, int y);

    public native int jniCalrovioMouseDownFromNative(Object webView, int x, int y);

    public native int jniCalrovioMousemoveBubbleFunc(Object webView, int x, int y, int flag);

    public native int jniCalrovioMouseupBubbleFunc(Object webView, int x, int y, int flag);

    /**
     * Set by both constructors; used for dp conversion, screen size and toasts.
     */
    protected Context context;
}
