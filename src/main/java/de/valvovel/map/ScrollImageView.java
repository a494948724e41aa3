package de.valvovel.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.OverScroller;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.VelocityTrackerCompat;
import androidx.core.view.ViewCompat;

public class ScrollImageView extends android.widget.ImageView implements NestedScrollingChild {

	// Class variables and constants
	private static final String TAG = ScrollImageView.class.getCanonicalName();

	public static final int SCROLL_STATE_IDLE = 0;
	public static final int SCROLL_STATE_DRAGGING = 1;
	public static final int SCROLL_STATE_SETTLING = 2;

	// Matrices for image display and scrolling calculations
	private Matrix imageMatrix = new Matrix();
	private Matrix inverseImageMatrix = new Matrix();

	// Calculated scroll bounds
	private int minScrollX = 0, maxScrollX = 0;
	private int minScrollY = 0, maxScrollY = 0;

	// Stores the current scroll position, will be applied to the view by drawing
	private OverScroller scroller = new OverScroller(this.getContext());

	// The simplified scroll state  for deactivating parent touch event interception and other stuff
	private int scrollState = SCROLL_STATE_IDLE;

	// For scroll and fling support, tracking the first and last touch event of a scroll
	private int firstTouchX, firstTouchY;
	private int lastTouchX, lastTouchY;

	// For nested scrolling/flinging support
	private final NestedScrollingChildHelper nestedScrollingChildHelper = new NestedScrollingChildHelper(this);
	private final int[] scrollOffset = new int[2];
	private final int[] scrollConsumed = new int[2];
	private final int[] nestedOffsets = new int[2];

	// Id of the pointer that drives the current scroll
	private int scrollPointerId;

	// Variable for velocity tracking
	private VelocityTracker velocityTracker = null;

	// Variables for drawing the touched location
	private boolean drawsTapLocation = false;
	private Paint lastTapPaint = new Paint();
	private int lastTapX = 0, lastTapY = 0;

	// Listeners
	private OnSingleTapUpListener singleTapUpListener = null;
	private OnPostDrawListener postDrawListener = null;



	// Constructors
	public ScrollImageView(Context context, AttributeSet attrs) {

		super(context, attrs);
		initScrollImageView();

	}

	public ScrollImageView(Context context) {

		super(context);
		initScrollImageView();

	}

	// Nested Scrolling methods needed for our implementation
	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return nestedScrollingChildHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}


	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return nestedScrollingChildHelper.dispatchNestedPreFling(velocityX, velocityY);
	}


	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return nestedScrollingChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}


	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
		return nestedScrollingChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}


	@Override
	public boolean hasNestedScrollingParent() {
		return nestedScrollingChildHelper.hasNestedScrollingParent();
	}


	@Override
	public boolean isNestedScrollingEnabled() {
		return nestedScrollingChildHelper.isNestedScrollingEnabled();
	}


	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		nestedScrollingChildHelper.setNestedScrollingEnabled(enabled);
	}


	@Override
	public boolean startNestedScroll(int axes) {
		return nestedScrollingChildHelper.startNestedScroll(axes);
	}


	@Override
	public void stopNestedScroll() {
		nestedScrollingChildHelper.stopNestedScroll();
	}




	/**
	 * Interface for single tap up listener, handler decides if the tap up
	 * event has been consumed or not
	 */
	public interface OnSingleTapUpListener {

		boolean onSingleTapUp(ScrollImageView view, MotionEvent e, int imageX, int imageY);

	}


	/**
	 * Interface for post draw listener, this listener will be called last by the
	 * onDraw method of this class
	 */
	public interface OnPostDrawListener {

		/**
		 * Called at the end of onDraw with the canvas the view has been drawn on
		 */
		void onPostDraw(ScrollImageView view, Canvas canvas);

	}


	/**
	 * Makes the view nested scrolling
	 */
	private void initScrollImageView() {

		// We are now nested scrolling
		this.setNestedScrollingEnabled(true);

	}


	/**
	 * Sets a single tap up listener. This listener will be called when a tap
	 * ends without scrolling
	 *
	 * @param listener
	 */
	public void setOnSingleTapUpListener(OnSingleTapUpListener listener) {

		this.singleTapUpListener = listener;

	}


	/**
	 * Returns the single tap up listener if set. Otherwise, returns null
	 * @return
	 */
	public OnSingleTapUpListener getOnSingleTapUpListener() {

		return this.singleTapUpListener;

	}


	/**
	 * Sets a post draw listener. This listener will be called at the end of the
	 * onDraw cycle
	 *
	 * @param listener
	 */
	public void setOnPostDrawListener(OnPostDrawListener listener) {

		this.postDrawListener = listener;

	}


	/**
	 * Returns the post draw listener if set. Otherwise, returns null
	 * @return
	 */
	public OnPostDrawListener getOnPostDrawListener() {

		return this.postDrawListener;

	}


	/**
	 * Calculates the imageMatrix for the current image.
	 * Matrix consists of a translation to move the image center to point 0, 0, then scaling
	 * it to fit the view height and a translation to move the image back, so that the center
	 * of the scaled image is the center of the view.
	 *
	 * Additionally, the scroll bounds for the current view are calculated as min and max x and y
	 * value
	 *
	 * Results of this operations are needed to generate scrolling results
	 *
	 * @param drawableWidth The view width
	 * @param drawableHeight The view height
	 */
	protected void updateImageMatrixAndScrollBounds(int drawableWidth, int drawableHeight) {

		// Any exception, such as no drawable being set, is only logged. The matrix and bounds keep
		// whatever values they had.
		try {

			// Scale the image to the view height
			float scale = (float) drawableHeight / this.getDrawable().getIntrinsicHeight();

			// The matrix sequence
			this.imageMatrix.setTranslate(-this.getDrawable().getIntrinsicWidth() / 2.0f, -this.getDrawable().getIntrinsicHeight() / 2.0f);
			// A view height of 0, as before the first layout, gives scale 0. That matrix has no
			// inverse, so invert() returns false and leaves inverseImageMatrix as it was,
			// initially the identity.
			this.imageMatrix.postScale(scale, scale);

			this.imageMatrix.postTranslate(drawableWidth / 2.0f, drawableHeight / 2.0f);

			// Get an inverted copy of the image matrix for coordinate calculations of taps
			this.imageMatrix.invert(inverseImageMatrix);

			this.setImageMatrix(imageMatrix);
			// ImageView uses the matrix only in MATRIX mode; any other scale type makes it compute
			// its own, and taps would no longer match the drawing.
			this.setScaleType(ImageView.ScaleType.MATRIX);

			//////////////////////////////////////////////////////////////////////////

			// Get some display density context for the eventual bounds calculations
			DisplayMetrics dm = getResources().getDisplayMetrics();
			float density = dm.density;

			// Calculate the 2 point bounds in scroll coordinates (scroll min is left top aligned)
			float[] scrollBoundsMin = new float[2];
			scrollBoundsMin[0] = 0.0f;
			scrollBoundsMin[1] = 0.0f;
			float[] scrollBoundsMax = new float[2];
			// Image coordinates carry the density factor, which mapPointFromImageToView divides
			// out again. Example: view 600x800, drawable 1000x400, density 2: (2000, 800) becomes
			// (1000, 400) and the scale is 800 / 400 = 2. The far corner then lands at (1300, 800)
			// and the origin at (-700, 0).
			scrollBoundsMax[0] = this.getDrawable().getIntrinsicWidth() * density;
			scrollBoundsMax[1] = this.getDrawable().getIntrinsicHeight() * density;
			this.mapPointFromImageToView(scrollBoundsMin);
			this.mapPointFromImageToView(scrollBoundsMax);

			// Floor min bounds and ceil max bounds to stay inside of the touchable area
			this.minScrollX = (int) Math.floor(Math.min(0.0f, scrollBoundsMin[0]));
			this.minScrollY = (int) Math.floor(Math.min(0.0f, scrollBoundsMin[1]));
			// Max bounds are the mapped far edge minus the view size, so the example gives X from
			// -700 to 700 and Y fixed at 0. Comparing with 0 keeps 0 in every range, so an image
			// smaller than the view gets the range [0, 0], never a reversed one.
			this.maxScrollX = (int) Math.ceil(Math.max(0.0f, scrollBoundsMax[0] - drawableWidth));
			this.maxScrollY = (int) Math.ceil(Math.max(0.0f, scrollBoundsMax[1] - drawableHeight));

		} catch (Exception e) {

			Log.e(TAG, "Could not update image matrix and scroll bounds!", e);

		}

	}


	/**
	 * Maps a radius from image coordinates to view coordinates
	 * @param radius The image radius we want to map
	 * @return The mapped view radius
	 */
	public float mapRadiusFromImageToView(float radius) {

		DisplayMetrics dm = getResources().getDisplayMetrics();
		float density = dm.density;

		// Example with density 2 and matrix scale 2: image radius 20 becomes 10 before the matrix
		// and 20 view pixels after it.
		return this.imageMatrix.mapRadius(radius / density);

	}


	/**
	 * Maps a radius from view to image coordinates
	 * @param radius The view radius we want to map
	 * @return The mapped image radius
	 */
	public float mapRadiusFromViewToImage(float radius) {

		DisplayMetrics dm = getResources().getDisplayMetrics();
		float density = dm.density;

		return this.inverseImageMatrix.mapRadius(radius) * density;

	}


	/**
	 * Maps an x/y point from image coordinates to view coordinates
	 * @param coords
	 */
	public void mapPointFromImageToView(float[] coords) {

		// Display density for the conversion
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float density = dm.density;

		// Need some initial density conversion of the image coordinates
		coords[0] /= density;
		// Density is divided out first because the matrix works on the drawable's intrinsic size,
		// which is in density-independent units. The array is changed in place.
		coords[1] /= density;

		// Map the x/y coordinates from coords array to view coordinates
		this.imageMatrix.mapPoints(coords);

	}


	/**
	 * Maps an x/y point from view coordinates to image coordinates
	 * @param coords
	 */
	public void mapPointFromViewToImage(float[] coords) {

		// Map the x/y coordinates from view coordinates to image coordinates
		this.inverseImageMatrix.mapPoints(coords);

		// Need some final density conversion of the image coordinates
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float density = dm.density;

		coords[0] *= density;
		coords[1] *= density;

	}


	/** Helper functions for the internal scrolling routines */
	protected int getMaxScrollX() {
		return maxScrollX;
	}
	protected int getMinScrollX() {
		return minScrollX;
	}
	protected int getMaxScrollY() {
		return maxScrollY;
	}
	protected int getMinScrollY() {
		return minScrollY;
	}


	/**
	 * Scroll to some new position that has to be inside the allowed Scroll bounds
	 * @param dx Scroll x value
	 * @param dy Scroll y value
	 * @param consumed Result array, dx and dy will contain the number of scrolling pixel
	 *                 that has been consumed by this call
	 */
	protected void boundedScrollBy(int dx, int dy, int[] consumed) {

		// Calculate the new scroll x/y that would be needed to scroll without bounds
		int xScrollPos = dx + this.getScrollX();
		int yScrollPos = dy + this.getScrollY();

		// Clamp to bounds
		xScrollPos = Math.min(this.getMaxScrollX(), Math.max(xScrollPos, this.getMinScrollX()));
		yScrollPos = Math.min(this.getMaxScrollY(), Math.max(yScrollPos, this.getMinScrollY()));

		// Adjust dx and dy
		consumed[0] = xScrollPos - this.getScrollX();
		// consumed receives the movement actually applied, which can be less than requested.
		// Example: scrollX 690, max 700, dx 30 gives consumed[0] = 10.
		consumed[1] = yScrollPos - this.getScrollY();

		// And scroll..
		this.scrollBy(consumed[0], consumed[1]);

	}


	/**
	 * Scroll to some new position that has to be inside the allowed Scroll bounds
	 * @param x Scroll x value
	 * @param y Scroll y value
	 */
	protected void boundedScrollTo(int x, int y) {

		// Scroll..
		this.scrollTo(Math.min(this.getMaxScrollX(), Math.max(x, this.getMinScrollX())), Math.min(this.getMaxScrollY(), Math.max(y, this.getMinScrollY())));

	}


	/**
	 * Initiates a fling based on a velocity returned by a VelocityTracker or calculated from
	 * somewhere else
	 * @param velocityX The fling x velocity to use
	 * @param velocityY The fling y velocity to use
	 * @return
	 */
	protected boolean fling(int velocityX, int velocityY) {

		// A parent that consumes the pre-fling takes the whole fling. This view then does not move
		// and returns false, so the caller drops its settling state.
		if (!this.dispatchNestedPreFling(velocityX, velocityY)) {

			this.dispatchNestedFling(velocityX, velocityY, true);

			// Setup the scroller
			this.scroller.setFriction(ViewConfiguration.getScrollFriction() * 2.5f);
			// 2.5 times the system friction makes flings stop sooner. Overscroll is 0, so the
			// scroller stops at the scroll bounds. The postInvalidate below starts the onDraw loop
			// that advances it.
			this.scroller.fling(this.getScrollX(), this.getScrollY(), velocityX, velocityY, this.getMinScrollX(), this.getMaxScrollX(), this.getMinScrollY(), this.getMaxScrollY(), 0, 0);

			// Force invalidate
			this.postInvalidate();

			return true;

		} else {

			return false;

		}

	}


	/**
	 * Call super, then redo the image matrix setup and scroll bounds update
	 */
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		this.updateImageMatrixAndScrollBounds(this.getWidth(), this.getHeight());
	}


	/**
	 * Call super, then redo the image matrix setup and scroll bounds update
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		this.updateImageMatrixAndScrollBounds(right - left, bottom - top);
	}


	/**
	 * Scrolling gesture handling, with nested scrolling/flinging support
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		boolean retValue = false;
		final int action = event.getActionMasked();

		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}

		// This copy is shifted by how far nested parents have moved this view during the gesture,
		// so the velocity tracker sees positions in a frame that does not move with the view.
		final MotionEvent vtev = MotionEvent.obtain(event);

		// Reset the nested offsets
		if (action == MotionEvent.ACTION_DOWN) {
			nestedOffsets[0] = nestedOffsets[1] = 0;
		}
		vtev.offsetLocation(nestedOffsets[0], nestedOffsets[1]);

		// Display density for the drag threshold
		final DisplayMetrics dm = getResources().getDisplayMetrics();
		// The drag threshold is 0.5 dp per move event, not counted from the first touch. With
		// density 3 a move needs more than 1.5 px, so at least 2 px after rounding. It applies in
		// every state, so 1 px moves never scroll, even mid-drag.
		final float density = dm.density;

		switch (action) {
			case MotionEvent.ACTION_DOWN: {

				// If we were settling from a fling, we now want to force the scroller to stop then since this gesture wants to drag
				if (this.scrollState == SCROLL_STATE_SETTLING) {
					scroller.forceFinished(true);
					this.scrollState = SCROLL_STATE_IDLE;
				}

				scrollPointerId = MotionEventCompat.getPointerId(event, 0);
				// Adding 0.5 before the cast rounds to the nearest pixel for non-negative
				// coordinates.
				firstTouchX = lastTouchX = (int) (event.getX() + 0.5f);
				firstTouchY = lastTouchY = (int) (event.getY() + 0.5f);

				// Start a nested scroll on both axes
				startNestedScroll(ViewCompat.SCROLL_AXIS_HORIZONTAL | ViewCompat.SCROLL_AXIS_VERTICAL);

				// Don't let parent stop touch events on DOWN, otherwise we lose track of our touch events
				this.getParent().requestDisallowInterceptTouchEvent(true);

				break;
			}

			case MotionEvent.ACTION_MOVE: {

				final int index = event.findPointerIndex(scrollPointerId);

				if (index < 0) {

					Log.e(TAG, "No pointer index found for id " + scrollPointerId);
					vtev.recycle();
					return false;

				}

				// Calculate relevant dx dy values
				final int x = (int) (event.getX(index) + 0.5f);
				final int y = (int) (event.getY(index) + 0.5f);
				int dx = lastTouchX - x;
				// This is the scroll delta, the reverse of the finger movement: a finger moving
				// right gives dx < 0.
				int dy = lastTouchY - y;

				this.lastTouchX = x;
				// The last touch point is updated even when nothing scrolls, so sub-threshold
				// moves are dropped, not accumulated. Before a drag has started, a mostly
				// horizontal move at the left edge (dx < 0 at minScrollX) or the right edge (dx >
				// 0 at maxScrollX) hands the gesture back to the parent. Once dragging, this no
				// longer happens.
				this.lastTouchY = y;

				// Directly on the edge for scroll end?
				if (this.scrollState == SCROLL_STATE_IDLE && this.getScrollX() == this.getMinScrollX() && Math.abs(dx) >= Math.abs(dy) && dx < 0) {

					// Let the parent intercept touch events, we have reached the image edge
					this.getParent().requestDisallowInterceptTouchEvent(false);

				} else if (this.scrollState == SCROLL_STATE_IDLE && this.getScrollX() == this.getMaxScrollX() && Math.abs(dx) >= Math.abs(dy) && dx > 0) {

					// Let the parent intercept touch events, we have reached the image edge
					this.getParent().requestDisallowInterceptTouchEvent(false);

				} else if (Math.abs(dx) > 0.5f * density || Math.abs(dy) > 0.5f * density) {

					// Set the actual dragging state
					this.scrollState = SCROLL_STATE_DRAGGING;

					// Start nested scrolling
					if (dispatchNestedPreScroll(dx, dy, scrollConsumed, scrollOffset)) {

						// Adjust the drawing for relevant changes
						dx -= scrollConsumed[0];
						// The parent took part of the delta first, and only the rest is left here.
						// scrollOffset is how far the parent moved this view in the window, so the
						// stored touch points shift to stay relative to the view.
						dy -= scrollConsumed[1];
						lastTouchX -= scrollOffset[0];
						lastTouchY -= scrollOffset[1];
						firstTouchX -= scrollOffset[0];
						firstTouchY -= scrollOffset[1];

						// Adjust the  touch event
						vtev.offsetLocation(scrollOffset[0], scrollOffset[1]);

						// Add to the nested offsets for the next step
						nestedOffsets[0] += scrollOffset[0];
						nestedOffsets[1] += scrollOffset[1];

					}

					// Just scroll the view, if something does not fit, nothing happens
					boundedScrollBy(dx, dy, scrollConsumed);

					// Now pass the scrolling to the nested scrollable parent, after consumption
					if (dispatchNestedScroll(scrollConsumed[0], scrollConsumed[1], dx - scrollConsumed[0], dy - scrollConsumed[1], scrollOffset)) {

						// Adjust the drawing for relevant changes
						lastTouchX -= scrollOffset[0];
						// The leftover sent to the parent is what boundedScrollBy could not apply,
						// for example past a scroll bound. scrollConsumed now holds this view's
						// share, not the parent's pre-scroll share.
						lastTouchY -= scrollOffset[1];
						firstTouchX -= scrollOffset[0];
						firstTouchY -= scrollOffset[1];

						// Adjust the  touch event
						vtev.offsetLocation(scrollOffset[0], scrollOffset[1]);

						// Add to the nested offsets for the next step
						nestedOffsets[0] += scrollOffset[0];
						nestedOffsets[1] += scrollOffset[1];

					}

				}

				break;
			}

			case MotionEvent.ACTION_UP: {

				// Only a real drag can fling. A lift after sub-threshold moves goes to the tap
				// branch below.
				if (this.scrollState == SCROLL_STATE_DRAGGING) {

					// Yeah we have a fling!
					this.scrollState = SCROLL_STATE_SETTLING;

					// Get a velocity estimate
					velocityTracker.addMovement(vtev);
					// Units of 1000 give pixels per second. The UP event is added here because
					// retValue = true stops it being added again below.
					velocityTracker.computeCurrentVelocity(1000);
					// Negated because content moves opposite to the finger, matching the sign of
					// dx and dy.
					float velocity_x = -VelocityTrackerCompat.getXVelocity(velocityTracker, scrollPointerId);
					float velocity_y = -VelocityTrackerCompat.getYVelocity(velocityTracker, scrollPointerId);

					// Do the fling and continue on scroll settling
					if (velocity_x != 0.0f || velocity_y != 0.0f) {

						if (!this.fling((int) velocity_x, (int) velocity_y)) {
							this.scrollState = SCROLL_STATE_IDLE;
						}

					} else {

						// Strange, the should have been a fling but no velocity was calculated, assume SCROLL_STATE_IDLE
						this.scrollState = SCROLL_STATE_IDLE;

					}

					// We used the tracker up to here, so we can clear it
					velocityTracker.clear();
					stopNestedScroll();

					// Gesture is consumed
					retValue = true;

				} else if (this.scrollState == SCROLL_STATE_IDLE) {

					// If still in IDLE state, we have a normal tap up somewhere on the ImageView

					// Calculate image coordinates and pass them to any listener that has been set
					float[] imageCoordinates = new float[2];
					// Adding the scroll offset turns view coordinates into content coordinates,
					// the space the image matrix maps into.
					imageCoordinates[0] = event.getX() + this.getScrollX();
					imageCoordinates[1] = event.getY() + this.getScrollY();
					this.mapPointFromViewToImage(imageCoordinates);

					// Save coordinates for display
					this.lastTapX = (int) imageCoordinates[0];
					// Kept in image coordinates so the marker stays on the same image spot after
					// later scrolling.
					this.lastTapY = (int) imageCoordinates[1];

					// Force onDraw()
					if (drawsTapLocation) {
						this.postInvalidate();
					}

					if (this.singleTapUpListener != null) {

						// The listener's result is returned directly; with no listener the tap
						// still counts as handled.
						vtev.recycle();
						return this.singleTapUpListener.onSingleTapUp(this, event, lastTapX, lastTapY);

					}

				}

				break;
			}

			case MotionEvent.ACTION_CANCEL: {

				velocityTracker.clear();
				scrollState = SCROLL_STATE_IDLE;
				stopNestedScroll();

				break;
			}

			default:
				break;
		}

		if (!retValue) {
			velocityTracker.addMovement(vtev);
		}

		vtev.recycle();

		return true;

	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Apply a running fling
		if (!scroller.isFinished()) {

			scroller.computeScrollOffset();

			this.scrollTo(scroller.getCurrX(), scroller.getCurrY());
			// Requesting another frame keeps the fling running. The first draw after the scroller
			// finishes moves SETTLING back to IDLE.
			this.postInvalidate();

		} else {

			if (this.scrollState == SCROLL_STATE_SETTLING) {

				this.scrollState = SCROLL_STATE_IDLE;

			}

		}

		// Display the last touched position
		if (drawsTapLocation) {

			float[] imageCoordinates = new float[2];
			imageCoordinates[0] = this.lastTapX;
			imageCoordinates[1] = this.lastTapY;
			mapPointFromImageToView(imageCoordinates);

			// Radius 10 is in view pixels, not dp. The canvas is already shifted by the scroll, so
			// the mapped content coordinates land on the tapped spot.
			canvas.drawCircle(imageCoordinates[0], imageCoordinates[1], 10, lastTapPaint);

		}

		if (this.postDrawListener != null) {
			// This runs after the image and the tap marker, so the listener draws on top in the
			// same scrolled coordinates.
			this.postDrawListener.onPostDraw(this, canvas);
		}

	}

}
