/*
 * Draws a mask over the whole view except a rectangular focus box, outlines the box with a thin
 * frame and four corner brackets, and lets the user resize it by dragging near its corners or
 * sides, or move it when _enableMove is set. getBoxRect builds the box lazily from the screen
 * size, which lives in static fields shared with the preview size and rotation that setResolution
 * stores. Touch moves go through updateBoxRect or an in-place offset and then call invalidate so
 * onDraw repaints. reset() drops the box so the next draw recreates the default strip, and
 * freezeMode blocks both touches and reset().
 */
package com.talsafen.ocr;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import com.talsafen.offlinelib.R;

public class FocusBoxView extends View {

  /**
   * Lower bounds in pixels, used both for the default box and for every resize in updateBoxRect.
   */
  private static final int MIN_FOCUS_BOX_WIDTH = 50;
  private static final int MIN_FOCUS_BOX_HEIGHT = 20;
  /**
   * Static, so every instance shares it; null means getBoxRect queries FocusBoxUtils again on its
   * next call.
   */
  private static Point ScrRes;
  /**
   * Set only by setResolution and cleared by reset(); read only for clamping when _enableMove is
   * true.
   */
  private static Point PreviewRes;
  private boolean freezeMode = false;
  private static int Orientation;// display rotation (Surface.ROTATION_*)

  private final Paint paint;
  private OnTouchListener touchListener;
  /**
   * Screen-pixel box; null until the first getBoxRect and again after reset(); offset in place
   * when dragging, replaced by updateBoxRect.
   */
  private Rect box;
  private final int maskColor;
  private final int frameColor;
  private final int cornerColor;
  /**
   * When true, interior drags move the box and resizes keep its position instead of re-centring it
   * on the screen.
   */
  boolean _enableMove = false;

  // This constructor is used when the class is built from an XML resource.
  public FocusBoxView(Context context, AttributeSet attrs) {
    super(context, attrs);
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Resources resources = getResources();
    maskColor = resources.getColor(R.color.focus_box_mask);
    frameColor = resources.getColor(R.color.focus_box_frame);
    cornerColor = resources.getColor(R.color.focus_box_corner);
    setOnTouchListener(getTouchListener());
  }

  /**
   * Returns the cached box or builds a default strip 6/7 of the shorter screen side wide and 1/9
   * of the screen height tall, centred; e.g. 1080x1920 portrait gives width 6480/7 = 925, height
   * 213, left 77, top 853, so Rect(77, 853, 1002, 1066).
   */
  private Rect getBoxRect() {
    if (ScrRes == null) {
      ScrRes = FocusBoxUtils.getScreenResolution(getContext());
    }
    if (box == null) {
      // selects a strip centered on the screen; in landscape the button pane is excluded

      if (ScrRes == null) {
        ScrRes = FocusBoxUtils.getScreenResolution(getContext());
      }

      boolean portraitScreen = ScrRes.y > ScrRes.x;

      // dimensions of the strip
      final int strip_width = 6 * (portraitScreen ? ScrRes.x : ScrRes.y) / 7;
      final int strip_height = ScrRes.y / 9;

      int _box_width = (strip_width == 0 || (strip_width < MIN_FOCUS_BOX_WIDTH)) ? MIN_FOCUS_BOX_WIDTH : strip_width;
      int _box_height = (strip_height == 0 || (strip_height < MIN_FOCUS_BOX_HEIGHT)) ? MIN_FOCUS_BOX_HEIGHT : strip_height;
      // In landscape the pane size is subtracted before halving, so the box is centred in the
      // width left over and the pane sits to its right.
      float f_pss = getContext().getResources().getDimension(R.dimen.button_pane_size);
      int _left = portraitScreen ? (ScrRes.x - _box_width) / 2 : (int) ((float) (ScrRes.x - _box_width) - f_pss) / 2;
      int _top = (ScrRes.y - _box_height) / 2;

      box = new Rect(_left, _top, _left + _box_width, _top + _box_height);
    }
    return box;
  }

  private OnTouchListener getTouchListener() {
    if (touchListener == null) {
      touchListener = new OnTouchListener() {
        // -1 marks that no previous point exists yet for this gesture.
        int last_x = -1;
        int last_y = -1;
        @Override
        public boolean onTouch(View v, MotionEvent event) {

          // Returning false leaves the event unconsumed while the box is frozen.
          if (freezeMode)
            return false;//do not react

          switch (event.getAction()) {
            // DOWN must return true for MOVE events to follow; clearing the last point makes the
            // first MOVE only record a position, so the box never jumps from a stale point.
            case MotionEvent.ACTION_DOWN:
              last_x = -1;
              last_y = -1;
              return true;
            case MotionEvent.ACTION_UP:
              last_x = -1;
              last_y = -1;
              return true;
            case MotionEvent.ACTION_MOVE:
              int x = (int) event.getX();
              int y = (int) event.getY();

              try {
                Rect rect = getBoxRect();

                // Corners use a 60 px zone around both edges; sides use 50 px and also need the
                // point within the box's span on the other axis.
                final int MARGIN = 60;
                final int MARGIN_S= 50; // touch margin for the sides

                // The hit test passes if either the current or the previous point lies in a zone,
                // so a fast drag that leaves the zone still counts; corners are tested first and
                // win over sides. Deltas are doubled because updateBoxRect re-centres: dragging
                // the right edge 10 px right gives +20 width, and each side moves about 10.
                if (last_x >= 0) {
                  if (((x >= rect.left - MARGIN && x <= rect.left + MARGIN) || (last_x >= rect.left - MARGIN && last_x <= rect.left + MARGIN))
                          && ((y <= rect.top + MARGIN && y >= rect.top - MARGIN) || (last_y <= rect.top + MARGIN && last_y >= rect.top - MARGIN))) {
                    // Top-left corner: adjust both top and left
                    updateBoxRect((last_x - x) * 2, (last_y - y) * 2);
                  } else if (((x >= rect.right - MARGIN&& x <= rect.right + MARGIN) || (last_x >= rect.right - MARGIN && last_x <= rect.right + MARGIN))
                          && ((y <= rect.top + MARGIN&& y >= rect.top - MARGIN) || (last_y <= rect.top + MARGIN && last_y >= rect.top - MARGIN))) {
                    // Top-right corner: adjust both top and right
                    updateBoxRect((x - last_x) * 2, (last_y - y) * 2);
                  } else if (((x >= rect.left - MARGIN&& x <= rect.left + MARGIN) || (last_x >= rect.left - MARGIN && last_x <= rect.left + MARGIN))
                          && ((y <= rect.bottom + MARGIN&& y >= rect.bottom - MARGIN) || (last_y <= rect.bottom + MARGIN && last_y >= rect.bottom - MARGIN))) {
                    // Bottom-left corner: adjust both bottom and left
                    updateBoxRect((last_x - x) * 2, (y - last_y) * 2);
                  } else if (((x >= rect.right - MARGIN&& x <= rect.right + MARGIN) || (last_x >= rect.right - MARGIN && last_x <= rect.right + MARGIN))
                          && ((y <= rect.bottom + MARGIN&& y >= rect.bottom - MARGIN) || (last_y <= rect.bottom + MARGIN && last_y >= rect.bottom - MARGIN))) {
                    // Bottom-right corner: adjust both right and bottom
                    updateBoxRect((x - last_x) * 2, (y - last_y) * 2);
                  } else if (((x >= rect.left - MARGIN_S&& x <= rect.left + MARGIN_S) || (last_x >= rect.left - MARGIN_S && last_x <= rect.left + MARGIN_S))
                          && ((y <= rect.bottom  && y >= rect.top) || (last_y <= rect.bottom && last_y >= rect.top ))) {
                    // Adjusting left side
                    updateBoxRect((last_x - x) * 2, 0);
                  } else if (((x >= rect.right - MARGIN_S&& x <= rect.right + MARGIN_S) || (last_x >= rect.right - MARGIN_S && last_x <= rect.right + MARGIN_S))
                          && ((y <= rect.bottom  && y >= rect.top) || (last_y <= rect.bottom && last_y >= rect.top ))) {
                    // Adjusting right side
                    updateBoxRect((x - last_x) * 2, 0);
                  } else if (((y <= rect.top + MARGIN_S&& y >= rect.top - MARGIN_S) || (last_y <= rect.top + MARGIN_S && last_y >= rect.top - MARGIN_S))
                          && ((x <= rect.right  && x >= rect.left) || (last_x <= rect.right && last_x >= rect.left ))) {
                    // Adjusting top side
                    updateBoxRect(0, (last_y - y) * 2);
                  } else if (((y <= rect.bottom+MARGIN_S  && y >= rect.bottom-MARGIN_S ) || (last_y <= rect.bottom + MARGIN_S && last_y >= rect.bottom - MARGIN_S ))
                          && ((x <= rect.right  && x >= rect.left) || (last_x <= rect.right && last_x >= rect.left ))) {
                    // Adjusting bottom side
                    updateBoxRect(0, (y - last_y) * 2);
                  } else if (_enableMove && new Rect(rect.left + 32, rect.top + 32, rect.right - 32, rect.bottom - 32).contains((int) x, (int) y)) {
                    // Dragging inside the bounding box
                    box.offset(x - last_x, y - last_y);
                    // The move clamps to the preview area centred on the screen; for 90 or 270
                    // degree rotation both screen and preview sizes are swapped before computing
                    // the limits.
                    int _w = PreviewRes.x, _h = PreviewRes.y;
                    int ScrW, ScrH;//visible area

                    if (Orientation == Surface.ROTATION_0 || Orientation == Surface.ROTATION_180) {
                      //normal
                      ScrW = ScrRes.x;
                      ScrH = ScrRes.y;

                    } else {
                      ScrW = ScrRes.y;
                      ScrH = ScrRes.x;
                      _w = PreviewRes.y;
                      _h = PreviewRes.x;
                    }

                    // Each edge is pinned on its own, so pushing the box against a limit shrinks
                    // it rather than stopping it.
                    if (box.left < (ScrW - _w) / 2) {
                      box.left = (ScrW - _w) / 2;
                    }
                    if (box.top < (ScrH - _h) / 2) {
                      box.top = (ScrH - _h) / 2;
                    }
                    if (box.right > (ScrW - _w) / 2 + _w) {
                      box.right = (ScrW - _w) / 2 + _w;
                    }
                    if (box.bottom > (ScrH - _h) / 2 + _h) {
                      box.bottom = (ScrH - _h) / 2 + _h;
                    }
                  }
                }
              } catch (NullPointerException npe) {
                // Do nothing
              }

              // Reached even after a NullPointerException was swallowed, such as PreviewRes being
              // null in move mode, so the repaint and last-point update still happen.
              v.invalidate();
              last_x = x;
              last_y = y;
              return true;
          }
          return false;
        }
      };
    }
    return touchListener;
  }

  //_deltaW, _deltaH - changes of the box width and height
  private void updateBoxRect(int _deltaW, int _deltaH) {
    // A new width is taken only if it stays between MIN_FOCUS_BOX_WIDTH and the screen width minus
    // 4 (minus the pane too in landscape), and likewise for height. An out-of-range axis leaves
    // its size at 0, which fails the check below and rejects the whole update, width included.
    boolean portraitScreen = ScrRes.y > ScrRes.x;
    int _w = 0, _h = 0;
    float f_pss = getContext().getResources().getDimension(R.dimen.button_pane_size);

    if (portraitScreen ? ((box.width() + _deltaW <= ScrRes.x - 4) && (box.width() + _deltaW >= MIN_FOCUS_BOX_WIDTH)) : ((box.width() + _deltaW + f_pss <= ScrRes.x - 4) && ((box.width() + _deltaW) >= MIN_FOCUS_BOX_WIDTH))) {
      _w = box.width() + _deltaW;
    }
    if (box.height() + _deltaH <= ScrRes.y - 4 && (box.height() + _deltaH >= MIN_FOCUS_BOX_HEIGHT)) {
      _h = box.height() + _deltaH;
    }

    // Default placement re-centres the box: in 1080x1920 portrait, width 925+20 = 945 gives left
    // (1080-945)/2 = 67.
    int _left = portraitScreen ? (ScrRes.x - _w) / 2 : (ScrRes.x - _w - (int) f_pss) / 2;
    int _top = (ScrRes.y - _h) / 2;
    if (_w >= MIN_FOCUS_BOX_WIDTH && _h >= MIN_FOCUS_BOX_HEIGHT) {
      int _x = _left, _y = _top;
      // In move mode the box grows by half the delta on each side of its current position, then is
      // clamped to the preview area centred on the screen.
      if (_enableMove) {
        _x = box.left - _deltaW / 2;
        _y = box.top - _deltaH / 2;
        // Left and top are pinned first, then width and height are trimmed so the far edges stay
        // inside.
        if (_x < (ScrRes.x - PreviewRes.x) / 2) {
          _x = (ScrRes.x - PreviewRes.x) / 2;
        }
        if (_x + _w > (ScrRes.x - PreviewRes.x) / 2 + PreviewRes.x) {
          _w = (ScrRes.x - PreviewRes.x) / 2 + PreviewRes.x - _x;
        }
        if (_y < (ScrRes.y - PreviewRes.y) / 2) {
          _y = (ScrRes.y - PreviewRes.y) / 2;
        }
        if (_y + _h > (ScrRes.y - PreviewRes.y) / 2 + PreviewRes.y) {
          _h = (ScrRes.y - PreviewRes.y) / 2 + PreviewRes.y - _y;
        }
      }
      box = new Rect(_x, _y, _x + _w, _y + _h);
    }
  }

  /**
   * Returns the live Rect, not a copy, and null before the first draw or after reset().
   */
  public Rect getBox() {
    return box;
  }

  public boolean getFreezeMode() {
    return freezeMode;
  }

  @Override
  public void onDraw(Canvas canvas) {
    // The four mask rectangles cover above, left, right and below; the +1 offsets leave the right
    // and bottom edge pixels unmasked.
    Rect box = getBoxRect();
    int width = canvas.getWidth();
    int height = canvas.getHeight();
    paint.setColor(maskColor);
    canvas.drawRect(0, 0, width, box.top, paint);
    canvas.drawRect(0, box.top, box.left, box.bottom + 1, paint);
    canvas.drawRect(box.right + 1, box.top, width, box.bottom + 1, paint);
    canvas.drawRect(0, box.bottom + 1, width, height, paint);

    paint.setAlpha(0);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(frameColor);

    // Frame edges are 2 px thick, drawn inside the box.
    canvas.drawRect(box.left, box.top, box.right + 1, box.top + 2, paint);
    canvas.drawRect(box.left, box.top + 2, box.left + 2, box.bottom - 1, paint);
    canvas.drawRect(box.right - 1, box.top, box.right + 1, box.bottom - 1, paint);
    canvas.drawRect(box.left, box.bottom - 1, box.right + 1, box.bottom + 1, paint);

    // Offsets for the corner lines
    final int cornerLength = 32;

    // Each bracket's angle sits 32 px outside a box corner with 64 px arms, inside the 60 px
    // corner touch zone.
    paint.setColor(cornerColor);
    canvas.drawLine(box.left - cornerLength, box.top - cornerLength, box.left + cornerLength, box.top - cornerLength, paint);
    canvas.drawLine(box.left - cornerLength, box.top - cornerLength, box.left - cornerLength, box.top + cornerLength, paint);
    canvas.drawLine(box.right + cornerLength, box.top - cornerLength, box.right - cornerLength, box.top - cornerLength, paint);
    canvas.drawLine(box.right + cornerLength, box.top - cornerLength, box.right + cornerLength, box.top + cornerLength, paint);
    canvas.drawLine(box.left - cornerLength, box.bottom + cornerLength, box.left + cornerLength, box.bottom + cornerLength, paint);
    canvas.drawLine(box.left - cornerLength, box.bottom - cornerLength, box.left - cornerLength, box.bottom + cornerLength, paint);
    canvas.drawLine(box.right + cornerLength, box.bottom + cornerLength, box.right - cornerLength, box.bottom + cornerLength, paint);
    canvas.drawLine(box.right + cornerLength, box.bottom - cornerLength, box.right + cornerLength, box.bottom + cornerLength, paint);
  }

  /**
   * Ignored while frozen so the selected box survives; otherwise PreviewRes is cleared too, so in
   * move mode setResolution should follow before clamping needs it.
   */
  public void reset() {
    if (freezeMode) {
      return;
    }
    PreviewRes = null;
    box = null;
    invalidate();
  }

  public void setFreezeMode(boolean m) {
    freezeMode = m;
  }// preserves selected location of FocusBox

  //call invalidate() next
  public void setResolution(int w, int h, int rotation) {
    PreviewRes = new Point(w, h);
    Orientation = rotation;
    ScrRes = null;
  }

}
