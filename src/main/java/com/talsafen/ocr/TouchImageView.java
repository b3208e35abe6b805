/*
 * Shows an image through a matrix that the user can pan and pinch-zoom, draws OCR result
 * rectangles over it, lets the user toggle words by tapping or swiping, and dims everything
 * outside a selection box. Every touch goes first to a ScaleGestureDetector, whose listener
 * changes the scale, and then to a switch on the action that pans the matrix, tracks selection
 * corners or toggles words. onMeasure fits the image to the view and then, once per result set,
 * divides the result rects by the fit scale; after that converRect maps them through the live
 * matrix for both drawing and hit-testing. Toggled selections are reported to IResultListener.
 */
package com.talsafen.ocr;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.talsafen.offlinelib.R;

import java.util.ArrayList;
import java.util.Date;

public class TouchImageView extends AppCompatImageView {
	/**
	 * Colors for the dimming mask, the box frame and the result outlines (above or at most 70
	 * confidence), read from resources in each constructor.
	 */
	private final int maskColor;
	private final int frameColor;
	private final int cornerColor;
	private final int lowConfColor;
	private final int normalConfColor;
	Context context;
	/**
	 * The image matrix; drags, onScale, fixTrans and onMeasure change it, and onDraw, converRect
	 * and getSelectionRect read it.
	 */
	Matrix matrix;

	// flags

	static final int NONE = 0;
	/**
	 * mode is used as a bit set: ACTION_DOWN ORs in DRAG, onScaleBegin ORs in ZOOM, and ACTION_UP
	 * or ACTION_POINTER_UP reset it to NONE.
	 */
	static final int DRAG = 1;
	static final int ZOOM = 2;
	static final int CLICK = 3;
	int mode = NONE;

	/**
	 * last is the previous pointer position for drag deltas; start is the down position that
	 * ACTION_UP compares against to detect a tap.
	 */
	PointF last = new PointF();
	PointF start = new PointF();
	float minScale = 1f;
	float maxScale = 3f;
	float[] matrixValues;

	/**
	 * Size of the image at fit scale in view pixels, set in onMeasure; multiplied by saveScale it
	 * gives the current content size used for clamping.
	 */
	protected float origWidth, origHeight;
	float saveScale = 1f;
	int viewWidth, viewHeight;
	int oldMeasuredWidth, oldMeasuredHeight;

	// result rects to highlight and to respond to click on them

	private TessEngine.ResultRange[] _arr = null;
	/**
	 * Selection box; onDraw draws it as is when _noBoxCorrection is true, otherwise mapped through
	 * the matrix first.
	 */
	Rect _box = null;
	boolean _noBoxCorrection = false;

	// Selection state; the selection rect is read with getSelectionRect()
	boolean _enableSelection = false;
	boolean _asIsSelectionRect = false;
	/**
	 * Offsets subtracted from the leftover space in onMeasure, so the fitted image shifts by half
	 * of each.
	 */
	int _dX = 0, _dY = 0;

	// show the selection prompt caption
	boolean _needCaption = false;
	String[] arrTransText = null;

	Paint paint;
	ScaleGestureDetector mScaleDetector;


	private Path mPath;
	private Path circlePath = new Path();
	private float mX, mY;
	/**
	 * Minimum movement in pixels along either axis before touch_move extends the path.
	 */
	private static final float TOUCH_TOLERANCE = 4;

	/**
	 * Only the x field is checked against -1 to decide whether a corner is set.
	 */
	PointF _pointSel1 = new PointF(-1, -1); // First touch, invalid
	PointF _pointSel2 = new PointF(-1, -1); // Second touch, invalid
	private IResultListener _resultListener;

	/**
	 * Per-range state kept in ResultRange.extra: the selection flag and the time of the last
	 * toggle attempt, which clickRange uses to debounce swipes.
	 */
	class RangeExtra {
		boolean selected = false;
		Date selectedTime;
	}

	private Paint mPaintPath;

	/**
	 * Makes correctResRect run once per result set; setResults and clearResults reset it, and
	 * setResults sets it when its rects are already converted.
	 */
	boolean resCorrected = false;

	public interface IResultListener {
		void onTextChanged(TessEngine.ResultRange[] arr);
	}

	/**
	 * Wraps the text to the bounds width with a centered StaticLayout, then centers it vertically
	 * by line count times the glyph bounds height of the whole string. For example, 2 lines of
	 * height 20 in bounds centered at y 300 give a top of 280.
	 */
	private void DrawTextInBox(Canvas canvas, TextPaint paint, Rect bounds, String text) {
		paint.setAntiAlias(true);

		StaticLayout mTextLayout = new StaticLayout(text, paint, bounds.width(),
				Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true);

		// Calculate the text's full height, and y-coord of first line

		canvas.save();
		float textHeight = getTextHeight(text, paint);
		int numLines = mTextLayout.getLineCount();
		float fullTextHeight = (numLines * textHeight);
		float yPos = bounds.exactCenterY() - (fullTextHeight / 2);
		canvas.translate(bounds.left, yPos);
		mTextLayout.draw(canvas);
		canvas.restore();
	}

	/**
	 * Unselects every range that has an extra; _arr must not be null here.
	 */
	private void clearRanges() {
		for (TessEngine.ResultRange r : _arr) {
			if (r.extra != null) {
				((RangeExtra) (r.extra)).selected = false;
			}
		}
	}

	/**
	 * With onlyNew false (a tap) the range always toggles. With onlyNew true (a swipe) it toggles
	 * only if it was never touched or its last touch is more than 2000 ms old. The time is
	 * restamped on every call, so a touch at 0 ms and a swipe at 500 ms leaves it unchanged and
	 * pushes the window on to 2500 ms. The listener hears of every call.
	 */
	private void clickRange(TessEngine.ResultRange r, boolean onlyNew) {
		if (r == null)
			return;
		if (r.extra == null)
			r.extra = new RangeExtra();
		boolean needReprocess = true;
		if (((RangeExtra) (r.extra)).selectedTime != null) {
			Date now = new Date();
			long ms = now.getTime() - ((RangeExtra) r.extra).selectedTime.getTime();
			if (ms > 2000) {
				needReprocess = true;
			} else {
				needReprocess = false;
			}
		}

		if (!onlyNew || needReprocess) {
			((RangeExtra) (r.extra)).selected = !((RangeExtra) (r.extra)).selected;
		}
		((RangeExtra) (r.extra)).selectedTime = new Date();
		if (_resultListener != null)
			_resultListener.onTextChanged(getSelectedResultArray());
	}

	/**
	 * Divides each result rect and the box by the fit scale through converRect; it must run after
	 * the view size and drawable are known, which is why onMeasure calls it.
	 */
	private void correctResRect() {
		if (resCorrected)
			return;
		if (_arr != null)
			for (TessEngine.ResultRange res : _arr) {
				res.rc = converRect(res.rc, true, false);
			}
		if (_box != null) {
			_box = converRect(_box, true, false);
		}
		resCorrected = true;
	}

	/**
	 * Returns the first range, in _arr order, whose matrix-mapped rect meets a 6 by 6 pixel square
	 * around the touch point; cr is a fresh rect, so intersect changing it does not alter the
	 * range.
	 */
	private TessEngine.ResultRange findRect(int x, int y) {
		if (_arr == null)
			return null;
		for (TessEngine.ResultRange res : _arr) {
			Rect cr = converRect(res.rc);
			if (cr.intersect(x - 3, y - 3, x + 3, y + 3)) {
				return res;
			}
		}
		return null;
	}

	/**
	 * Joins the texts of the selected ranges with single spaces; gives an empty string when none
	 * are selected.
	 */
	private String getSelectedResult() {
		StringBuilder sb = new StringBuilder();
		for (TessEngine.ResultRange r : _arr) {
			if (r.extra != null && ((RangeExtra) (r.extra)).selected) {
				sb.append(r.text).append(" ");
			}
		}
		return sb.toString().trim();
	}

	/**
	 * Constructor for views created in code; its path paint is green with width 12, while the
	 * attribute constructor uses white with width 18.
	 */
	public TouchImageView(Context context) {
		super(context);

		// Initialize working paints of onDraw
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		Resources resources = getResources();
		maskColor = resources.getColor(R.color.focus_box_mask);
		frameColor = resources.getColor(R.color.focus_box_frame);
		cornerColor = resources.getColor(R.color.focus_box_corner);
		lowConfColor = resources.getColor(R.color.focus_box_low_conf);
		normalConfColor = resources.getColor(R.color.focus_box_normal_conf);

		mPath = new Path();
		mPaintPath = new Paint();
		mPaintPath.setAntiAlias(true);
		mPaintPath.setDither(true);
		mPaintPath.setColor(0xFF00FF00);
		mPaintPath.setStyle(Paint.Style.STROKE);
		mPaintPath.setStrokeJoin(Paint.Join.ROUND);
		mPaintPath.setStrokeCap(Paint.Cap.ROUND);
		mPaintPath.setStrokeWidth(12);

		sharedConstructing(context);
	}

	/**
	 * Constructor used when inflating from XML with attributes.
	 */
	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Initialize working paints of onDraw
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		Resources resources = getResources();
		maskColor = resources.getColor(R.color.focus_box_mask);
		frameColor = resources.getColor(R.color.focus_box_frame);
		cornerColor = resources.getColor(R.color.focus_box_corner);
		lowConfColor = resources.getColor(R.color.focus_box_low_conf);
		normalConfColor = resources.getColor(R.color.focus_box_normal_conf);

		mPath = new Path();
		mPaintPath = new Paint();
		mPaintPath.setAntiAlias(true);
		mPaintPath.setDither(true);
		mPaintPath.setColor(0xFFFFFFFF);
		mPaintPath.setStyle(Paint.Style.STROKE);
		mPaintPath.setStrokeJoin(Paint.Join.ROUND);
		mPaintPath.setStrokeCap(Paint.Cap.ROUND);
		mPaintPath.setStrokeWidth(18);

		sharedConstructing(context);
	}

	/**
	 * Height of the tight glyph bounds, so it depends on which letters the text holds, not only on
	 * the text size.
	 */
	private float getTextHeight(String text, Paint paint) {
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		return bounds.height();
	}

	/**
	 * Measures at size 48 and scales linearly, leaving size 48 set on the paint. For example, a
	 * glyph height of 36 at size 48 and a desired height of 18 gives 24. Text with zero bounds
	 * height makes the float division give Infinity or NaN.
	 */
	private static float getTextSizeForHight(Paint paint, float desiredHeight, String text) {
		final float testTextSize = 48f;
		paint.setTextSize(testTextSize);
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		return testTextSize * desiredHeight / bounds.height();
	}

	private static float getTextSizeForWidth(Paint paint, float desiredWidth, String text) {

		// Pick a reasonably large value for testing. Final size will never be 0 (unless
		// desired
		// width is 0) and can scale up from here.
		final float testTextSize = 48f;
		paint.setTextSize(testTextSize);
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		// For example, a width of 120 at size 48 and a desired width of 60 gives 24.
		return testTextSize * desiredWidth / bounds.width();
	}

	private static void setTextSizeForHight(Paint paint, float desiredHeight, String text) {
		paint.setTextSize(getTextSizeForHight(paint, desiredHeight, text));
	}

	private static void setTextSizeForWidth(Paint paint, float desiredWidth, String text) {
		paint.setTextSize(getTextSizeForWidth(paint, desiredWidth, text));
	}

	/**
	 * The MATRIX scale type makes the view draw the image only through matrix. The touch listener
	 * returns true for every event, so the view consumes them all.
	 */
	private void sharedConstructing(Context context) {
		super.setClickable(true);
		this.context = context;
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		matrix = new Matrix();
		matrixValues = new float[9];
		setImageMatrix(matrix);
		setScaleType(ScaleType.MATRIX);

		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Fed first so that onScaleBegin can set ZOOM before the switch reads mode.
				mScaleDetector.onTouchEvent(event);
				PointF curr = new PointF(event.getX(), event.getY());
				// Any touch hides the selection prompt caption.
				_needCaption = false;

				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					// With selection on, one pointer starts a new first corner; more pointers drop
					// the corner and clear the box.
					if (_enableSelection) {
						if (event.getPointerCount() == 1)
							_pointSel1 = curr;
						else {
							_pointSel1.x = -1;
							_box = new Rect();
						}
					}
					// A down outside the mapped box, or with no box, starts a pan; inside the box
					// it starts a path and leaves DRAG unset, so moves go to the word toggling
					// branch.
					if (_box == null || !converRect(_box).contains((int) curr.x, (int) curr.y)) {
						last.set(curr);
						start.set(last);
						mode |= DRAG;
					} else {
						touch_start(curr.x, curr.y);
					}
					TessEngine.ResultRange r = findRect((int) curr.x, (int) curr.y);
					if (r != null)
						clickRange(r, false);
					break;
				case MotionEvent.ACTION_MOVE:
					// During a one-finger drag with selection on, the finger sets the second
					// corner, so the rubber-band rect follows it instead of the image panning.
					if (_enableSelection && ((mode & DRAG) > 0) && event.getPointerCount() == 1)
						_pointSel2 = curr;
					// Pans with several pointers or when selection is off. getFixDragTrans drops
					// movement along an axis where the content fits, and fixTrans then clamps the
					// result.
					if (((mode & DRAG) > 0)
							&& (event.getPointerCount() > 1 || !_enableSelection)) {
						_pointSel2.x = -1;
						if (_enableSelection)
							_box = new Rect();
						float deltaX = curr.x - last.x;
						float deltaY = curr.y - last.y;
						float fixTransX = getFixDragTrans(deltaX, viewWidth, origWidth * saveScale);
						float fixTransY = getFixDragTrans(deltaY, viewHeight, origHeight
								* saveScale);
						matrix.postTranslate(fixTransX, fixTransY);
						fixTrans();
						last.set(curr.x, curr.y);
					} else // single touch cursor over text && move
					{
						// Without a drag, swiping toggles words under the finger with the
						// debounce, and the path grows only while the finger is inside the box.
						if ((mode & DRAG) == 0) {
							TessEngine.ResultRange r1 = findRect((int) curr.x, (int) curr.y);
							if (r1 != null)
								clickRange(r1, true);
							Rect displayRect = converRect(_box);
							if (displayRect.contains((int) curr.x, (int) curr.y))
								touch_move(curr.x, curr.y);
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					mode = NONE;
					// Both corners valid: turns them into a box in view coordinates with ordered
					// edges, e.g. corners (200,50) and (80,150) give Rect(80,50,200,150).
					if (-1 != _pointSel1.x && -1 != _pointSel2.x) {
						_box = new Rect(
								(int) (_pointSel1.x < _pointSel2.x ? _pointSel1.x : _pointSel2.x),
								(int) (_pointSel1.y < _pointSel2.y ? _pointSel1.y : _pointSel2.y),
								(int) (_pointSel2.x < _pointSel1.x ? _pointSel1.x : _pointSel2.x),
								(int) (_pointSel2.y < _pointSel1.y ? _pointSel1.y : _pointSel2.y));
					}
					_pointSel1.x = -1;
					_pointSel2.x = -1;

					int xDiff = (int) Math.abs(curr.x - start.x);
					int yDiff = (int) Math.abs(curr.y - start.y);

					// Under 3 px of movement on both axes since start counts as a tap; start is
					// updated only on downs outside the box.
					if (xDiff < 3 && yDiff < 3) {
						performClick();
					}
					touch_up();
					break;

				// Lifting one finger of a multi-touch ends the mode and drops both corners, so a
				// pinch leaves no half-made selection.
				case MotionEvent.ACTION_POINTER_UP:
					mode = NONE;

					_pointSel1.x = -1;
					_pointSel2.x = -1;

					break;
				}

				// Applies the matrix and redraws after every event.
				setImageMatrix(matrix);
				invalidate();
				return true; // indicate event was handled
			}

		});
	}

	/**
	 * Continues the tracked path when the touch moved far enough
	 */
	private void touch_move(float x, float y) {
		// Uses the last point as control and the midpoint as end of a quadratic curve, smoothing
		// the path, and moves the radius 30 circle to the new point.
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);

		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			mX = x;
			mY = y;

			circlePath.reset();
			circlePath.addCircle(mX, mY, 30, Path.Direction.CW);
		}
	}

	/**
	 * Starts a new tracked path
	 */
	private void touch_start(float x, float y) {
		mPath.reset();
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
	}

	/**
	 * Ends the tracked path
	 */
	private void touch_up() {
		// The path is reset right after its closing line, so nothing stays tracked after lift.
		mPath.lineTo(mX, mY);
		circlePath.reset();
		mPath.reset();
	}

	/**
	 * Uses an empty array rather than null, so onDraw draws the mask instead of the error text;
	 * resetBox gives an empty box.
	 */
	public void clearResults(boolean resetBox, boolean noBoxCorrection) {
		_noBoxCorrection = noBoxCorrection;
		if (resetBox)
			_box = new Rect();
		_arr = new TessEngine.ResultRange[0];
		resCorrected = false;
		arrTransText = null;
		invalidate();
	}

	/**
	 * The box is then drawn in view coordinates, and the prompt caption shows until the next
	 * touch.
	 */
	public void clearResults(boolean resetBox) {
		clearResults(resetBox, true);
		_needCaption = true;
	}

	public Rect converRect(Rect rect) {
		return converRect(rect, false, false);
	}

	/**
	 * With both flags false the rect is mapped through a copy of the current matrix. With flags it
	 * uses fit-center geometry: view 1080x1920 and bitmap 2160x2880 give scale 0.5 and dy 240, so
	 * (100,340,300,440) with both flags becomes (100,100,300,200) and then (200,200,600,400). The
	 * flags need a drawable; casts truncate toward zero.
	 */
	public Rect converRect(Rect rect, boolean scaleToImage, boolean shiftToImage) {
		RectF rf = new RectF(rect.left, rect.top, rect.right, rect.bottom);
		Matrix m = new Matrix(matrix);

		if (scaleToImage || shiftToImage) {
			m = new Matrix();
			Drawable drawable = getDrawable();
			int bmWidth = drawable.getIntrinsicWidth();
			int bmHeight = drawable.getIntrinsicHeight();
			float scale = Math.min((float) viewWidth / (float) bmWidth, (float) viewHeight
					/ (float) bmHeight);
			float bmh = viewHeight - bmHeight * scale;
			float bmw = viewWidth - bmWidth * scale;
			float dx = bmw / 2.0f;
			float dy = bmh / 2.0f;
			if (shiftToImage) {
				m.postTranslate(-dx, -dy);
			}
			if (scaleToImage) {
				float newScale = 1.0f / scale;
				m.postScale(newScale, newScale);
			}

		}
		m.mapRect(rf);
		return new Rect((int) rf.left, (int) rf.top, (int) rf.right, (int) rf.bottom);

	}

	/**
	 * Reads the current translation and moves the matrix back into the range allowed by
	 * getFixTrans on each axis.
	 */
	void fixTrans() {
		matrix.getValues(matrixValues);
		float transX = matrixValues[Matrix.MTRANS_X];
		float transY = matrixValues[Matrix.MTRANS_Y];

		float fixTransX = getFixTrans(transX, viewWidth, origWidth * saveScale);
		float fixTransY = getFixTrans(transY, viewHeight, origHeight * saveScale);

		if (fixTransX != 0 || fixTransY != 0)
			matrix.postTranslate(fixTransX, fixTransY);
	}

	/**
	 * Returns a new array of the selected ranges in _arr order; empty when _arr is null.
	 */
	public TessEngine.ResultRange[] getSelectedResultArray() {
		if (_arr == null)
			return new TessEngine.ResultRange[0];
		ArrayList<TessEngine.ResultRange> s = new ArrayList<TessEngine.ResultRange>();
		for (TessEngine.ResultRange r : _arr) {
			if (r.extra != null && ((RangeExtra) (r.extra)).selected) {
				s.add(r);
			}
		}
		return s.toArray(new TessEngine.ResultRange[s.size()]);
	}

	public Rect getSelectionRect() {
		return getSelectionRect(_asIsSelectionRect);
	}

	// Returns the box as is, the rect being dragged, or the box mapped back
	// through the current translation and scale of the image matrix
	public Rect getSelectionRect(boolean asIs) {
		// Returns _box itself, not a copy.
		if (asIs)
			return _box;
		// The in-progress rubber-band rect is in view coordinates and is returned unmapped.
		if (-1 != _pointSel1.x && -1 != _pointSel2.x) {
			return new Rect((int) (_pointSel1.x < _pointSel2.x ? _pointSel1.x : _pointSel2.x),
					(int) (_pointSel1.y < _pointSel2.y ? _pointSel1.y : _pointSel2.y),
					(int) (_pointSel2.x < _pointSel1.x ? _pointSel1.x : _pointSel2.x),
					(int) (_pointSel2.y < _pointSel1.y ? _pointSel1.y : _pointSel2.y));
		}
		// Undoes the translation and then divides by the scale entries; with scale 0.5 and
		// translation (0,240), (100,340,300,440) becomes (200,200,600,400).
		RectF rf = new RectF(_box.left, _box.top, _box.right, _box.bottom);
		Matrix m = new Matrix();
		float[] values = new float[9];
		matrix.getValues(values);
		m.postTranslate(-values[Matrix.MTRANS_X], -values[Matrix.MTRANS_Y]);
		m.mapRect(rf);
		m.reset();
		m.setScale(1.0f / values[Matrix.MSCALE_X], 1.0f / values[Matrix.MSCALE_Y]);
		m.mapRect(rf);
		return new Rect((int) rf.left, (int) rf.top, (int) rf.right, (int) rf.bottom);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Null results mean an error: only the centered error message is drawn.
		if (_arr == null) {
			TextPaint tp = new TextPaint();
			tp.setColor(0xFFFFFFFF);

			int textHeightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18,
					getResources().getDisplayMetrics());
			tp.setTextSize(textHeightPx);

			DrawTextInBox(canvas, tp, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()),
					context.getString(R.string.ocr_res_err));
			return;
		}

		int width = canvas.getWidth();
		int height = canvas.getHeight();

		Rect r = !_noBoxCorrection ? converRect(_box) : _box;
		paint.setStyle(Paint.Style.STROKE);
		for (TessEngine.ResultRange res : _arr) {
			Rect cr = converRect(res.rc);
			boolean selected = res.extra != null && ((RangeExtra) (res.extra)).selected;
			// An unselected rect grows 4 px per side and is outlined. A selected rect keeps its
			// size, is filled white, and gets an outline 4 px further out. Confidence above 70
			// picks normalConfColor, 70 or less lowConfColor.
			if (!selected) {
				cr.left -= 4;
				cr.top -= 4;
				cr.right += 4;
				cr.bottom += 4;
			}
			if (selected) {
				Rect bg = new Rect(cr);
				bg.left -= 4;
				bg.top -= 4;
				bg.right += 4;
				bg.bottom += 4;
				if (res.conf > 70.0f)
					paint.setColor(normalConfColor);
				else
					paint.setColor(lowConfColor);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(4.0f);
				canvas.drawRect(bg, paint);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(0xFFFFFFFF);
				canvas.drawRect(cr, paint);
			} else {
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(4.0f);
				if (res.conf > 70.0f)
					paint.setColor(normalConfColor);
				else
					paint.setColor(lowConfColor);
				canvas.drawRect(cr, paint);
			}

			if (selected) {
				float sh, sw;
				paint.setColor(0xFF000000);
				// The smaller of the height-fit and width-fit sizes makes the text fit both ways;
				// it is drawn with its baseline on cr.bottom.
				sh = getTextSizeForHight(paint, cr.height(), res.text);
				sw = getTextSizeForWidth(paint, cr.width(), res.text);
				paint.setTextSize(sh < sw ? sh : sw);

				canvas.drawText(res.text, cr.left, cr.bottom, paint);
			}
		}
		Rect boxRect = r;

		paint.setColor(maskColor);
		paint.setStyle(Paint.Style.FILL);
		// While a rubber-band is in progress, the mask follows its corners instead of the box.
		if (-1 != _pointSel1.x && -1 != _pointSel2.x) {
			boxRect = new Rect((int) (_pointSel1.x < _pointSel2.x ? _pointSel1.x : _pointSel2.x),
					(int) (_pointSel1.y < _pointSel2.y ? _pointSel1.y : _pointSel2.y),
					(int) (_pointSel2.x < _pointSel1.x ? _pointSel1.x : _pointSel2.x),
					(int) (_pointSel2.y < _pointSel1.y ? _pointSel1.y : _pointSel2.y));
		}
		// Draw mask
		canvas.drawRect(0, 0, width, boxRect.top, paint);
		canvas.drawRect(0, boxRect.top, boxRect.left, boxRect.bottom + 1, paint);
		canvas.drawRect(boxRect.right + 1, boxRect.top, width, boxRect.bottom + 1, paint);
		canvas.drawRect(0, boxRect.bottom + 1, width, height, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(frameColor);
		paint.setAlpha(0);
		// top and left edges
		canvas.drawRect(boxRect.left, boxRect.top, boxRect.right + 1, boxRect.top + 2, paint);
		canvas.drawRect(boxRect.left, boxRect.top + 2, boxRect.left + 2, boxRect.bottom - 1, paint);
		// right and bottom edges
		canvas.drawRect(boxRect.right - 1, boxRect.top, boxRect.right + 1, boxRect.bottom - 1,
				paint);
		canvas.drawRect(boxRect.left, boxRect.bottom - 1, boxRect.right + 1, boxRect.bottom
				+ 1, paint);

		if (_needCaption) {
			TextPaint tp = new TextPaint();
			tp.setColor(0xFFFFFFFF);

			int textHeightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18,
					getResources().getDisplayMetrics());
			tp.setTextSize(textHeightPx);

			DrawTextInBox(canvas, tp, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()),
					context.getString(R.string.ocr_selection_prompt));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);

		if ((oldMeasuredHeight == viewWidth && oldMeasuredHeight == viewHeight) || viewWidth == 0
				|| viewHeight == 0)
			return;

		// Sizes larger than the screen resolution are skipped.
		Point screenResolution = FocusBoxUtils.getScreenResolution(getContext());

		if (viewWidth > screenResolution.x || viewHeight > screenResolution.y)
			return;

		oldMeasuredHeight = viewHeight;
		oldMeasuredWidth = viewWidth;

		// The fit is recomputed only at scale 1. View 1080x1920 and bitmap 2160x2880 with zero
		// offsets give scale 0.5, a 1080x1440 image, a top offset of 240, and origWidth 1080,
		// origHeight 1440.
		if (saveScale == 1) {
			Drawable drawable = getDrawable();

			if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0)
				return;

			int bmWidth = drawable.getIntrinsicWidth();
			int bmHeight = drawable.getIntrinsicHeight();

			Log.d("bmSize", "bmWidth: " + bmWidth + " bmHeight : " + bmHeight);

			float scaleX = (float) viewWidth / (float) bmWidth;
			float scaleY = (float) viewHeight / (float) bmHeight;
			float scale = Math.min(scaleX, scaleY);
			matrix.setScale(scale, scale);

			float horDiff = viewHeight - scale * (float) bmHeight - _dY;
			float verDiff = viewWidth - scale * (float) bmWidth - _dX;
			float redundantYSpace = (float) horDiff;
			float redundantXSpace = (float) verDiff;

			redundantYSpace /= (float) 2;
			redundantXSpace /= (float) 2;

			matrix.postTranslate(redundantXSpace, redundantYSpace);

			origWidth = viewWidth - 2 * redundantXSpace;
			origHeight = viewHeight - 2 * redundantYSpace;
			setImageMatrix(matrix);
		}
		// Clamps the translation for the new size, then converts the results once; converRect
		// needs viewWidth and viewHeight set by this pass.
		fixTrans();
		correctResRect();
	}

	public void setAsIsSelectionRectMode(boolean asIsSelectionRectMode) {
		this._asIsSelectionRect = asIsSelectionRectMode;
	}

	public void setEnableSelection(boolean _enableSelection) {
		this._enableSelection = _enableSelection;
	}

	public void setMaxZoom(float x) {
		maxScale = x;
	}

	public void setNeedCaption(boolean caption) {
		_needCaption = caption;
	}

	public void setResultListener(IResultListener listener) {
		_resultListener = listener;
	}

	public void setResults(TessEngine.ResultRange[] ranges, Rect box, boolean resultRectCorrected,
			int dX, int dY) {
		setResults(ranges, box, resultRectCorrected);
		// The offsets take effect only at the next onMeasure pass that runs at scale 1.
		this._dX = dX;
		this._dY = dY;
	}

	/**
	 * A non-empty box switches getSelectionRect to as-is mode; box must not be null.
	 */
	public void setSelectionRect(Rect box) {
		_box = box;
		_asIsSelectionRect = !box.isEmpty();
	}

	/**
	 * Null ranges set _arr to null, which makes onDraw show the error text. The array clone is
	 * shallow, so the caller's ResultRange objects get new extras and, through correctResRect, new
	 * rects. Every range starts selected, and a null box keeps the previous one.
	 */
	public void setResults(TessEngine.ResultRange[] ranges, Rect box, boolean resultRectCorrected) {
		if (ranges == null) {
			_arr = null;
			_box = new Rect();
			return;
		}
		_noBoxCorrection = false;

		_arr = ranges.clone();
		if (box != null)
			_box = box;
		resCorrected = false;
		arrTransText = null;
		if (resultRectCorrected) {

			RectF rf = new RectF(_box.left, _box.top, _box.right, _box.bottom);
			resCorrected = true;
			_noBoxCorrection = false;
		}
		for (TessEngine.ResultRange res : _arr) {
			res.extra = new RangeExtra();
			((RangeExtra) (res.extra)).selected = true;
		}
		invalidate();
	}

	public void updateTranslation(String[] translated) {
		arrTransText = translated;
		invalidate();
	}

	/**
	 * Pinch zoom: onScale scales the matrix and keeps the cumulative scale within the limits.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mode |= ZOOM;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float mScaleFactor = detector.getScaleFactor();
			float origScale = saveScale;
			// Out of range, the factor is recomputed so the total lands on the limit: saveScale
			// 2.5 with factor 1.5 gives 3.75, so saveScale becomes 3 and the factor 1.2.
			saveScale *= mScaleFactor;
			if (saveScale > maxScale) {
				saveScale = maxScale;
				mScaleFactor = maxScale / origScale;
			} else if (saveScale < minScale) {
				saveScale = minScale;
				mScaleFactor = minScale / origScale;
			}

			// While the content fits in either dimension, the pivot is the view center; otherwise
			// it is the gesture focus.
			if (origWidth * saveScale <= viewWidth || origHeight * saveScale <= viewHeight)
				matrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2, viewHeight / 2);
			else
				matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(),
						detector.getFocusY());

			fixTrans();
			return true;
		}
	}

	/**
	 * Content smaller than the view may sit in [0, view-content]; larger content in [view-content,
	 * 0], so no gap shows at an edge. Returns the correction: view 1080, content 1620, trans 100
	 * gives -100; trans -600 gives 60.
	 */
	float getFixTrans(float trans, float viewSize, float contentSize) {
		float minTrans, maxTrans;

		if (contentSize <= viewSize) {
			minTrans = 0;
			maxTrans = viewSize - contentSize;
		} else {
			minTrans = viewSize - contentSize;
			maxTrans = 0;
		}

		if (trans < minTrans)
			return -trans + minTrans;
		if (trans > maxTrans)
			return -trans + maxTrans;
		return 0;
	}

	/**
	 * Ignores drag along an axis where the content fits in the view.
	 */
	float getFixDragTrans(float delta, float viewSize, float contentSize) {
		if (contentSize <= viewSize) {
			return 0;
		}
		return delta;
	}
}
