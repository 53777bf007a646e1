/*
 * Draws a 3x3 pattern-lock grid and turns touch input into a pattern, on top of BaseBoard, which
 * holds the pattern list, per-cell selected flags, display mode and listener. The constructor
 * picks line colors and cell bitmaps either from a custom theme or from bundled resources, then
 * sizes every cell image to the widest loaded bitmap. draw strokes a line through the selected
 * cells in pattern order, then paints each cell as an inner and an outer bitmap chosen from its
 * flag, the display mode and stealth mode. The touch callbacks pass points to detectCellEvent,
 * keep the last point for the trailing line segment, and switch pattern-in-progress state with
 * matching notifications.
 */
package com.evrarel.framework.board;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;

import com.evrarel.sut.clollipop.R;

import java.util.ArrayList;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class PatternLockView extends BaseBoard {

    public static final Companion companion = new Companion();
    private final Resources resources;
    private final String packageName;
    /**
     * The filter flag smooths bitmaps, because drawCell scales each one into a bitmapWidth square
     * whatever its own size.
     */
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * srcRect and dstRect are reused on every drawCell call, so drawing allocates no new
     * rectangles.
     */
    private final Rect srcRect = new Rect();
    private final Rect dstRect = new Rect();
    private final Path linePath = new Path();
    private int normalColor = -1;
    private int errorColor = Color.parseColor("#E33010");
    private int lineAlpha = 128;
    private Bitmap normalBitmap;
    private Bitmap touchedBitmap;
    private Bitmap pointNormalBitmap;
    private Bitmap pointDownBitmap;
    private Bitmap pointErrorBitmap;
    /**
     * Stays 0 if every bitmap failed to load, and then cells are drawn into an empty rectangle.
     */
    private int bitmapWidth;
    private int bitmapHeight;
    /**
     * When true, draw makes an extra pass that paints all nine cells unselected before the line is
     * stroked.
     */
    private boolean showGrid;
    /**
     * Filled once in the constructor with the five cell bitmaps, including any null ones, and used
     * only to find the widest.
     */
    private final Lazy<ArrayList<Bitmap>> bitmaps = LazyKt.lazy(() -> new ArrayList<>());
    /**
     * Cell hit on touch down, kept only while the finger stays on it; onTouchMove uses it to
     * detect a long hold on the first cell.
     */
    private Cell lastCell;
    /**
     * Last touch point; while a pattern is in progress or in display mode 2, draw extends the path
     * from the last cell to this point.
     */
    private float lastX = -1.0f;
    private float lastY = -1.0f;

    public PatternLockView(final BoardView view, Resources res, String pkg) {
        super(view);

        this.resources = res;
        this.packageName = pkg;
        // Substring test against a comma-joined list, so any package name that appears inside that
        // text turns the grid on.
        this.showGrid = "com.evrarel.aut.ablue,com.evrarel.aut.agreen,com.evrarel.aut.apink".contains(packageName);

        Bitmap normalBitmap;
        // In the custom theme both line colors come from the same color resource, and one bitmap
        // serves as normal, touched and point-normal image.
        if (ThemeResources.INSTANCE.isCustomTheme(getContext())) {
            this.normalColor = ContextCompat.getColor(getContext(), com.evrarel.framework.R.color.bgColorWhite);
            this.errorColor = ContextCompat.getColor(getContext(), com.evrarel.framework.R.color.bgColorWhite);
            this.lineAlpha = 0x80;

            // Looked up by name with id 0 in the app's own package; a second name is tried if the
            // first lookup returns null.
            normalBitmap = ThemeResources.INSTANCE.getBitmap(res, 0, "pattern_button_normal_0", getContext().getPackageName());
            if (normalBitmap == null)
                normalBitmap = ThemeResources.INSTANCE.getBitmap(res, 0, "pattern_button_norm_0", getContext().getPackageName());

            this.normalBitmap = normalBitmap;
            this.touchedBitmap = this.normalBitmap;
            this.pointNormalBitmap = this.touchedBitmap;
            this.pointDownBitmap = ThemeResources.INSTANCE.getBitmap(res, 0, "pattern_button_down_0", getContext().getPackageName());
            this.pointErrorBitmap = ThemeResources.INSTANCE.getBitmap(res, 0, "pattern_button_error_0", getContext().getPackageName());
        } else {
            // Otherwise every color, alpha and bitmap comes from bundled resources by id.
            this.normalColor = ThemeResources.INSTANCE.getColor(res, R.color.pattern_line_default, null, null);
            this.errorColor = ThemeResources.INSTANCE.getColor(res, R.color.pattern_line_error, null, null);
            this.lineAlpha = ThemeResources.INSTANCE.getInteger(res, R.integer.pattern_line_alpha, null, null);

            this.normalBitmap = ThemeResources.INSTANCE.getBitmap(res, R.drawable.btn_code_lock_default_holo, null, null);
            this.touchedBitmap = ThemeResources.INSTANCE.getBitmap(res, R.drawable.btn_code_lock_touched_holo, null, null);
            this.pointNormalBitmap = ThemeResources.INSTANCE.getBitmap(res, R.drawable.indicator_code_lock_point_area_default_holo, null, null);
            this.pointDownBitmap = ThemeResources.INSTANCE.getBitmap(res, R.drawable.indicator_code_lock_point_area_green_holo, null, null);
            this.pointErrorBitmap = ThemeResources.INSTANCE.getBitmap(res, R.drawable.indicator_code_lock_point_area_red_holo, null, null);
        }
        getBitmaps().add(this.normalBitmap);
        getBitmaps().add(this.touchedBitmap);
        getBitmaps().add(this.pointNormalBitmap);
        getBitmaps().add(this.pointDownBitmap);
        getBitmaps().add(this.pointErrorBitmap);

        // Cell size is the widest bitmap, capped at 72dp
        int maxWidth = dpToPx(getContext(), 72);
        // Null bitmaps are skipped; the widest is capped at 72dp, e.g. widths 96 and 120 px at
        // density 2 give min(120, 144) = 120, and the height is set equal, so images are drawn
        // square.
        for (Bitmap bitmap : getBitmaps()) {
            if (bitmap == null) {
                continue;
            }
            bitmapWidth = Math.max(bitmapWidth, bitmap.getWidth());
        }
        bitmapWidth = Math.min(bitmapWidth, maxWidth);
        bitmapHeight = bitmapWidth;

        // Round joins and caps round off the corners where segments meet; the color is set again
        // on every draw.
        linePaint.setAntiAlias(true);
        linePaint.setDither(true);
        linePaint.setColor(normalColor);
        linePaint.setAlpha(lineAlpha);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    private ArrayList<Bitmap> getBitmaps() {
        return bitmaps.getValue();
    }

    /**
     * Any throwable from reset is printed and swallowed, so clearing never throws to the caller.
     */
    @Override
    public void clearPattern() {
        try {
            reset();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        int patternSize = getPattern().size();
        float squareWidth = getViewPatternListener().getSquareWidth();
        float squareHeight = getViewPatternListener().getSquareHeight();
        // Stroke width is 5% of the square width, e.g. 10 px for a 200 px square.
        linePaint.setStrokeWidth(0.1f * squareWidth * 0.5f);
        // rewind empties the path from the previous frame before it is rebuilt.
        linePath.rewind();
        int top = getViewPatternListener().getPaddingTop();
        int left = getViewPatternListener().getPaddingLeft();
        // Draw the circles.
        if (this.showGrid) {
            for (int i = 0; i <= 2; i++) {
                float topY = top + i * squareHeight;
                for (int j = 0; j <= 2; j++) {
                    drawCell(canvas, (int) (left + j * squareWidth), (int) topY, false);
                }
            }
        }
        boolean drawLineFlag = true;
        boolean errorLine = false;
        // display mode 1: wrong pattern
        if (getDisplayMode() == 1) {
            errorLine = true;
        }
        // Stealth mode hides the line unless the pattern is shown as wrong or isDrawLineFastResume
        // is true.
        if (isInStealthMode() && !errorLine && !isDrawLineFastResume()) {
            drawLineFlag = false;
        }
        linePaint.setColor(errorLine ? errorColor : normalColor);

        if (drawLineFlag) {
            for (int i = 0; i < patternSize - 1; i++) {
                Cell next = getPattern().get(i + 1);
                if (!getCells()[next.getRow()][next.getColumn()])
                    break;
            }
        }
        // Draw the path of the pattern
        // and (if the mode is not in
        // stealth mode), or the most
        // recent animated segment.

        if (drawLineFlag) {
            boolean anyCircles = false;
            // The path stops at the first pattern cell whose flag is false, so only the leading
            // run of flagged cells is joined.
            for (int i = 0; i < patternSize; i++) {
                Cell cell = getPattern().get(i);
                // only draw the part of the pattern stored in
                // the lookup table (this is only different in the case
                // of animation).
                if (!getCells()[cell.getRow()][cell.getColumn()]) {
                    break;
                }
                float centerX = getCenterXForColumn(cell.getColumn());
                float centerY = getCenterYForRow(cell.getRow());
                if (i == 0) {
                    linePath.moveTo(centerX, centerY);
                } else {
                    linePath.lineTo(centerX, centerY);
                }
                anyCircles = true;
            }

            // add last in progress section (display mode 2: animating)
            if ((isPatternInProgress() || getDisplayMode() == 2) && anyCircles) {
                // Only added when at least one cell started the path, since lineTo needs a start
                // point set by moveTo.
                linePath.lineTo(lastX, lastY);
            }
            canvas.drawPath(linePath, linePaint);
        }

        // Cells are painted after the line so their bitmaps cover the line ends; row i and column
        // j index getCells.
        for (int i = 0; i <= 2; i++) {
            float topY = top + i * squareHeight;
            for (int j = 0; j <= 2; j++) {
                drawCell(canvas, (int) (left + j * squareWidth), (int) topY, getCells()[i][j]);
            }
        }
    }

    /**
     * Paints the inner bitmap, then the outer one over it, both scaled into the same square
     * centered in the cell. Returns without drawing when either bitmap is null, e.g. a selected
     * cell in a display mode other than 0, 1 or 2, or a theme image that failed to load.
     */
    private void drawCell(Canvas canvas, int leftX, int topY, boolean cellState) {
        Bitmap outerBitmap = null;
        Bitmap innerBitmap = null;

        // A selected cell shown as selected gets down plus touched while in progress, error plus
        // normal in mode 1, down plus normal in modes 0 and 2; unselected or stealth-hidden cells
        // get point-normal plus normal.
        if (cellState && (!isInStealthMode() || getDisplayMode() == 1)) {
            if (isPatternInProgress()) {
                innerBitmap = pointDownBitmap;
                outerBitmap = touchedBitmap;
            } else if (getDisplayMode() == 1) {
                innerBitmap = pointErrorBitmap;
                outerBitmap = normalBitmap;
            } else if (getDisplayMode() != 0 && getDisplayMode() != 2) {
                outerBitmap = null;
            } else {
                innerBitmap = pointDownBitmap;
                outerBitmap = normalBitmap;
            }
        } else {
            innerBitmap = pointNormalBitmap;
            outerBitmap = normalBitmap;
        }

        if (innerBitmap == null || outerBitmap == null) {
            return;
        }

        float squareWidth = getViewPatternListener().getSquareWidth();
        float squareHeight = getViewPatternListener().getSquareHeight();
        // E.g. leftX 0 and a 200 px square give centerX 100; with bitmapWidth 120 the target spans
        // 40 to 160.
        float centerX = leftX + squareWidth * 0.5f;
        float centerY = topY + squareHeight * 0.5f;

        srcRect.set(0, 0, innerBitmap.getWidth(), innerBitmap.getHeight());
        dstRect.left = (int) (centerX - bitmapWidth * 0.5f);
        dstRect.top = (int) (centerY - bitmapHeight * 0.5f);
        dstRect.right = (int) (centerX + bitmapWidth * 0.5f);
        dstRect.bottom = (int) (centerY + bitmapHeight * 0.5f);
        canvas.drawBitmap(innerBitmap, srcRect, dstRect, bitmapPaint);

        srcRect.set(0, 0, outerBitmap.getWidth(), outerBitmap.getHeight());
        canvas.drawBitmap(outerBitmap, srcRect, dstRect, bitmapPaint);
    }

    @Override
    protected boolean onTouchStart(MotionEvent event) {
        // A pattern still in progress is abandoned, reset and reported cleared before the new
        // gesture; every touch callback returns true to keep receiving events.
        lastCell = null;
        if (isPatternInProgress()) {
            setPatternInProgress(false);
            reset();
            notifyPatternCleared();
        }
        return true;
    }

    @Override
    protected boolean onTouchDown(MotionEvent event) {
        // Input stays disabled until the long hold in onTouchMove enables it; reset runs first so
        // detectCellEvent starts from an empty pattern.
        setInputEnabled(false);
        reset();
        float x = event.getX();
        float y = event.getY();
        Cell hitCell = detectCellEvent(x, y);

        if (hitCell != null) {
            lastCell = hitCell;
            setPatternInProgress(true);
            setDisplayMode(0);
            notifyPatternStarted();
        } else if (isPatternInProgress()) {
            setPatternInProgress(false);
            notifyPatternCleared();
        }

        if (hitCell != null) {
            float startX = getCenterXForColumn(hitCell.getColumn());
            float startY = getCenterYForRow(hitCell.getRow());

            /*
             * Prepare a rectangle that covers the area that has been
             * invalidated, and simply invalidate that rectangle (to
             * minimize the number of repaints)
             */
            float widthOffset = getViewPatternListener().getSquareWidth() / 2f;
            float heightOffset = getViewPatternListener().getSquareHeight() / 2f;

            // Repaints only the hit cell's square, e.g. a center at (300, 300) with 200 px squares
            // gives the rectangle 200..400 on both axes.
            getViewPatternListener().invalidate((int) (startX - widthOffset),
                    (int) (startY - heightOffset),
                    (int) (startX + widthOffset), (int) (startY + heightOffset));
        }
        lastX = x;
        lastY = y;
        return true;
    }

    @Override
    protected boolean onTouchMove(MotionEvent event) {
        Cell curCell = findCell(event.getX(), event.getY());
        // Holding the first cell for more than 600 ms
        if (event.getEventTime() - event.getDownTime() > 600 && lastCell != null && lastCell.equals(curCell)) {
            setInputEnabled(true);
            safety(true);
            lastCell = null;
            getViewPatternListener().invalidate();
        } else if (lastCell != null && !lastCell.equals(curCell)) {
            lastCell = null;
        }

        // Batched historical points are replayed in order before the current point (i ==
        // historySize), so a fast swipe cannot skip a cell between events.
        int historySize = event.getHistorySize();
        for (int i = 0; i < event.getHistorySize() + 1; i++) {
            float oldX = i < historySize ? event.getHistoricalX(i) : event.getX();
            float oldY = i < historySize ? event.getHistoricalY(i) : event.getY();
            lastX = oldX;
            lastY = oldY;
            Cell hitCell = detectCellEvent(oldX, oldY);
            getViewPatternListener().invalidate();
            // When a move adds the first cell of the pattern, the gesture is marked in progress
            // and reported started.
            if (hitCell != null && getPattern().size() == 1) {
                setPatternInProgress(true);
                notifyPatternStarted();
            }
        }

        return true;
    }

    @Override
    protected boolean onTouchUp(MotionEvent event) {
        // An empty pattern on lift leaves state unchanged; otherwise progress ends and safeCancel
        // runs before the redraw.
        lastCell = null;
        if (!getPattern().isEmpty()) {
            setPatternInProgress(false);
            safeCancel();
            getViewPatternListener().invalidate();
        }
        return true;
    }

    /**
     * Clears the pattern list and cell flags and returns to display mode 0, then requests a full
     * redraw so the next frame shows an empty grid.
     */
    public void reset() {
        setIdle(true);
        getPattern().clear();
        clearCells();
        setDisplayMode(0);
        getViewPatternListener().invalidate();
    }

    /**
     * Has no members; its private constructor leaves the static companion field as the only
     * instance.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
