/*
 * Keeps the shared state of a 3x3 pattern board: the ordered list of chosen cells and a 3x3 grid
 * of flags that detectCellEvent updates together, plus the display mode, stealth and progress
 * flags and one listener. Dot positions come from the BoardView's padding and square size, so they
 * follow the view's current layout. onTouchEvent sends each masked touch action to a subclass
 * hook. The listener hears of starts, clears and finished patterns through the notify methods and
 * safeCancel.
 */
package com.evrarel.framework.board;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The state and rules a 3x3 pattern board shares; subclasses draw it and handle its touches. */
public abstract class BaseBoard {

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternDetected(List<Cell> pattern);
    }

    private final BoardView view;
    private final ArrayList<Cell> pattern = new ArrayList<>(9);
    /**
     * Starts as nulls; the constructor fills it with FALSE, without which the unboxing check in
     * detectCellEvent would throw.
     */
    private final Boolean[][] cells = new Boolean[3][3];
    private OnPatternListener onPatternListener;
    // 0 correct, 1 wrong, 2 animating
    private int displayMode;
    private boolean inStealthMode;
    private boolean patternInProgress;
    private boolean drawLineFastResume;
    private boolean idle = true;
    private boolean inputEnabled = true;

    protected BaseBoard(BoardView view) {
        this.view = view;
        clearCells();
    }

    public Context getContext() {
        return view.getContext();
    }

    /**
     * Scales by the display density and rounds; e.g. 5 dp at density 1.5 is 7.5, giving 8 px.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public BoardView getViewPatternListener() {
        return view;
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        this.onPatternListener = onPatternListener;
    }

    /**
     * Returns the live list, not a copy, so a change made through it leaves the cell grid out of
     * step.
     */
    public ArrayList<Cell> getPattern() {
        return pattern;
    }

    public Boolean[][] getCells() {
        return cells;
    }

    public void clearCells() {
        for (Boolean[] row : cells) {
            Arrays.fill(row, Boolean.FALSE);
        }
    }

    /**
     * Centre of a column past the left padding; e.g. padding 0 and a square width of 100 put
     * column 1 at 150.
     */
    public float getCenterXForColumn(int column) {
        return view.getPaddingLeft() + (column + 0.5f) * view.getSquareWidth();
    }

    public float getCenterYForRow(int row) {
        return view.getPaddingTop() + (row + 0.5f) * view.getSquareHeight();
    }

    /** The cell whose centre is within 0.3 of a square of (x, y), else null. */
    public Cell findCell(float x, float y) {
        // The 0.3 windows of neighbouring dots never overlap since 0.6 < 1, so at most one cell
        // matches, and the 0.4 of a square between dots finds nothing; with 100 px squares a press
        // must land within 30 px of a centre on both axes.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                if (Math.abs(x - getCenterXForColumn(column)) <= 0.3f * view.getSquareWidth()
                        && Math.abs(y - getCenterYForRow(row)) <= 0.3f * view.getSquareHeight()) {
                    return new Cell(row, column);
                }
            }
        }
        return null;
    }

    /** Adds the cell at (x, y) to the pattern and returns it, unless it is none or already in. */
    public Cell detectCellEvent(float x, float y) {
        Cell cell = findCell(x, y);
        // The grid check keeps a dot from entering the pattern twice, so a repeat and a miss both
        // return null.
        if (cell == null || cells[cell.getRow()][cell.getColumn()]) {
            return null;
        }
        pattern.add(cell);
        cells[cell.getRow()][cell.getColumn()] = Boolean.TRUE;
        return cell;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
        // Redraws at once so the new mode shows.
        view.invalidate();
    }

    public boolean isInStealthMode() {
        return inStealthMode;
    }

    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
    }

    public boolean isPatternInProgress() {
        return patternInProgress;
    }

    public void setPatternInProgress(boolean patternInProgress) {
        this.patternInProgress = patternInProgress;
    }

    public void setIdle(boolean idle) {
        this.idle = idle;
    }

    public void setInputEnabled(boolean inputEnabled) {
        this.inputEnabled = inputEnabled;
    }

    public boolean isDrawLineFastResume() {
        return drawLineFastResume;
    }

    /** While on, a stealth pattern's line shows. */
    public void safety(boolean on) {
        drawLineFastResume = on;
    }

    /** Ends the gesture's safety and hands the finished pattern to the listener. */
    public void safeCancel() {
        safety(false);
        if (onPatternListener != null) {
            // Hands over a copy, so the listener's list stays intact if the board later clears its
            // own.
            onPatternListener.onPatternDetected(new ArrayList<>(pattern));
        }
    }

    protected void notifyPatternStarted() {
        if (onPatternListener != null) {
            onPatternListener.onPatternStart();
        }
    }

    protected void notifyPatternCleared() {
        if (onPatternListener != null) {
            onPatternListener.onPatternCleared();
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        // DOWN runs onTouchStart before onTouchDown, so every press begins with the same step a
        // cancel runs; any other action, such as a second pointer, returns false.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onTouchStart(event);
                return onTouchDown(event);
            case MotionEvent.ACTION_MOVE:
                return onTouchMove(event);
            case MotionEvent.ACTION_UP:
                return onTouchUp(event);
            case MotionEvent.ACTION_CANCEL:
                return onTouchStart(event);
            default:
                return false;
        }
    }

    public abstract void clearPattern();

    public abstract void draw(Canvas canvas);

    protected abstract boolean onTouchStart(MotionEvent event);

    protected abstract boolean onTouchDown(MotionEvent event);

    protected abstract boolean onTouchMove(MotionEvent event);

    protected abstract boolean onTouchUp(MotionEvent event);
}
